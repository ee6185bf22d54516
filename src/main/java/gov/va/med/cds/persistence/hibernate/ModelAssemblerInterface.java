package gov.va.med.cds.persistence.hibernate;

import gov.va.med.cds.filter.EntryFilterInterface;
import gov.va.med.cds.persistence.QueryWorkInterface;

import java.util.List;

import org.dom4j.Document;

/**
 * Assembles the results of query works into one document.
 */
public interface ModelAssemblerInterface {

  Document assembleModel(EntryFilterInterface entryFilter, List<QueryWorkInterface> queryWork);

}
