package gov.va.med.cds.persistence.hibernate;

import gov.va.med.cds.filter.EntryFilterInterface;

/**
 * Builds the name of the named query for a filter and an association.
 */
public interface QueryNameBuilderInterface {

  String buildQueryName(EntryFilterInterface anEntryFilter, String anAssociationName);

}
