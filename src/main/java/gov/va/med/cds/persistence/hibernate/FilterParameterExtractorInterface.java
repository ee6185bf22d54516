package gov.va.med.cds.persistence.hibernate;

import gov.va.med.cds.filter.EntryFilterInterface;

import java.util.Map;

/**
 * Pulls the named query parameters out of a filter.
 */
public interface FilterParameterExtractorInterface {

  Map<String, Object> extractNamedParameters(Map<String, QueryParameterTransformerInterface> aParameterTransformerMap,
          EntryFilterInterface anEntryFilter);

}
