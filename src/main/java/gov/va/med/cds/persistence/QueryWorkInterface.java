package gov.va.med.cds.persistence;

import java.util.List;

import org.dom4j.Element;

/**
 * Work item that runs the query of one association and keeps its results and failures.
 */
public interface QueryWorkInterface extends Runnable {

  void release();

  Element getResults();

  List<Exception> getExceptions();

  void addException(Exception anException, String anApplicationName);

  QueryAssociationInterface getQueryAssociation();

}
