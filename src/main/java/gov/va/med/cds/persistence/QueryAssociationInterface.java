package gov.va.med.cds.persistence;

/**
 * One association of a patient's data: its query name and where its rows go in the document.
 */
public interface QueryAssociationInterface {

  String getAssociationName();

  /**
   * @return name of the row element that holds the parent's key value, or null for a root row
   */
  String getParentKey();

  String getAssociationParent();

  /**
   * @return name of the parent element's key element
   */
  String getKey();

  boolean isCollapsable();

}
