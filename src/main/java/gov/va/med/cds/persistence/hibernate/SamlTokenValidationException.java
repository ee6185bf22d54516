package gov.va.med.cds.persistence.hibernate;

import gov.va.med.cds.exception.ErrorCodeEnum;

/**
 * Thrown when the database refuses the SAML token of a request.
 */
public class SamlTokenValidationException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public SamlTokenValidationException(ErrorCodeEnum anErrorCode, String aSiteId) {
    super(anErrorCode + ": siteId=" + aSiteId);
  }

}
