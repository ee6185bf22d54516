package gov.va.med.cds.filter;

/**
 * Filter of the data that a request asks for.
 */
public interface EntryFilterInterface {

  String getTemplateId();

  String getRequestId();

  String getDomainEntryPoint();

  boolean isPatientCentricFilter();

  /**
   * @return the request's SAML token, or an empty string when none came with it
   */
  String getSamlTokenAsString();

}
