/*
 * A JPA entity that marshals by JAXB as a labResult element, one per result of a lab order. Its
 * named query joins each result to its order, so only results of the requested patients whose
 * order has the requested status come back.
 */
package gov.va.med.cds.persistence.hibernate;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQuery;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A result of a lab order, assembled under its order by the order's id.
 */
@Entity
@NamedQuery(name = "Lab.results", query = "select r from LabResult r, LabOrder o where r.orderId = o.id"
    + " and r.patientId in (:pids) and o.status = :status order by r.id")
@XmlRootElement(name = "labResult")
@XmlAccessorType(XmlAccessType.FIELD)
public class LabResult {

  @Id
  private String id;

  /**
   * Id of the owning LabOrder, marshalled as the orderId element that the results association uses
   * as its parent key.
   */
  private String orderId;

  private String patientId;

  private String observation;

  public LabResult() {
  }

  public LabResult(String anId, String anOrderId, String aPatientId, String anObservation) {
    this.id = anId;
    this.orderId = anOrderId;
    this.patientId = aPatientId;
    this.observation = anObservation;
  }

}
