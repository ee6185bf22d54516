package gov.va.med.cds.clinicaldata.vhim400;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Builds the clinical document that query results are assembled into.
 */
public interface ClinicalDataResponseInterface {

  Document buildEmptyClinicalDocumentWithPatient(String aTemplateId, String aRequestId);

  /**
   * @return the element under which root rows go
   */
  Element getClinicalRoot(Document aClinicalDocument);

}
