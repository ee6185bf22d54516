package gov.va.med.cds.exception;

/**
 * Error codes of the persistence layer.
 */
public enum ErrorCodeEnum {
  MODEL_ASSEMBLER_EXCEPTION_NOT_ALL_RESULTS_ASSEMBLED,
  SAML_TOKEN_FAILED_VALIDATION
}
