package gov.va.med.cds.persistence.hibernate;

import java.util.Map;

import org.hibernate.query.Query;

/**
 * Binds parameter values into a query.
 */
public interface QueryParameterBinderInterface {

  Query bindQueryParameters(Query aQuery, Map<String, Object> aQueryParametersMap, Class<?> aPointInTimeUserType);

}
