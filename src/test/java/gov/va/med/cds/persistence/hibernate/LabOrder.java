/*
 * A JPA entity that marshals by JAXB as a labOrder element whose fields are its children. It also
 * declares the named queries that a query work finds as template plus association name.
 * Lab.default repeats Lab.orders and is used when an association has no query of its own.
 */
package gov.va.med.cds.persistence.hibernate;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A lab order of a patient, the root association of the lab template in the tests and the example.
 */
@Entity
@NamedQueries({
  // :pids must be bound to the patient ids and :status to a status value.
  @NamedQuery(name = "Lab.orders", query = "from LabOrder where patientId in (:pids) and status = :status order by id"),
  @NamedQuery(name = "Lab.default", query = "from LabOrder where patientId in (:pids) and status = :status order by id"),
  @NamedQuery(name = "Lab.secured.samlToken",
      query = "from LabOrder where patientId in (:pids) and length(:samlTokenAsString) > 0 order by id")
})
@XmlRootElement(name = "labOrder")
@XmlAccessorType(XmlAccessType.FIELD)
public class LabOrder {

  // Primary key, and the value that a result's orderId must match for the assembler to place it
  // under this order.
  @Id
  private String id;

  private String patientId;

  private String status;

  public LabOrder() {
  }

  public LabOrder(String anId, String aPatientId, String aStatus) {
    this.id = anId;
    this.patientId = aPatientId;
    this.status = aStatus;
  }

}
