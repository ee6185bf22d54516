package gov.va.med.cds.persistence.hibernate;

import gov.va.med.cds.persistence.hibernate.common.PointInTime;

import java.util.Collection;
import java.util.Map;
import java.util.Properties;

import org.hibernate.TypeHelper;
import org.hibernate.internal.TypeLocatorImpl;
import org.hibernate.query.Query;
import org.hibernate.type.TypeResolver;

/**
 * Binds external arguments to base Query object.
 *
 */
public class DefaultQueryParameterBinder implements QueryParameterBinderInterface {

		/**
	 * Binds parameter inputs to query
	 * @param aQuery SQL query to bind with
	 * @param aQueryParametersMap map of the parameter bind parameter names to be filled with  the corresponding values
	 * @param aPointInTimeUserType
	 * @return
	 */
  @Override
  public Query bindQueryParameters(Query aQuery, Map<String, Object> aQueryParametersMap, Class<?> aPointInTimeUserType) {
    // Binds every entry into the same query and returns that query. A nested Map value is bound
    // recursively under its own keys, and its outer key is never used as a parameter name.
    for (String parameterName : aQueryParametersMap.keySet()) {
      Object parameterValue = aQueryParametersMap.get(parameterName);

      // Both PointInTime classes are bound through the custom user type, with "setValues" set to
      // "numericOnly".
      if (parameterValue instanceof PointInTime || parameterValue instanceof gov.va.med.cds.template.generated.basedatatypes.PointInTime) {
        Properties userTypeProperties = new Properties();
        userTypeProperties.setProperty("setValues", "numericOnly");
        		
        TypeHelper typeHelper = new TypeLocatorImpl(new TypeResolver());
        
        aQuery.setParameter(parameterName, parameterValue,
            typeHelper.custom(aPointInTimeUserType, userTypeProperties));
      } 
      
			else if (parameterValue instanceof Map) {
				Map<String, Object> complexParam = (Map) parameterValue;
				bindQueryParameters(aQuery, complexParam, aPointInTimeUserType);
			} 
      
			else if (parameterValue instanceof Collection){
				// Collections are bound as list parameters, which is what an IN (:name) clause
				// needs.
				aQuery.setParameterList(parameterName, (Collection) parameterValue);
			} else {
				aQuery.setParameter(parameterName, parameterValue);
			}
    }
    return aQuery;
  }

}
