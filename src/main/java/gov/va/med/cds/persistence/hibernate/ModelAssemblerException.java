package gov.va.med.cds.persistence.hibernate;

import gov.va.med.cds.exception.ErrorCodeEnum;

/**
 * Thrown when query results could not all be put into the document.
 */
public class ModelAssemblerException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public ModelAssemblerException(ErrorCodeEnum anErrorCode, String aDomainEntryPoint, String anAssociationParent) {
    super(anErrorCode + ": domainEntryPoint=" + aDomainEntryPoint + ", associationParent=" + anAssociationParent);
  }

}
