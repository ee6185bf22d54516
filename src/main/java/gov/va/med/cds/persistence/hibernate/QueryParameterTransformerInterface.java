package gov.va.med.cds.persistence.hibernate;

import java.util.Map;

/**
 * Transforms one parameter value and puts it into the query parameter map.
 */
public interface QueryParameterTransformerInterface {

  void transformAndSetParameter(String aParameterName, Object aParameterValue, Map<String, Object> aQueryParameterMap);

}
