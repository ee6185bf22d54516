/*
 * Tests HibernateDomModelAssembler on four cases. Real query works of orders and their results for
 * two patients must land in one document. A collapsable association must merge into a single
 * element. Configured XPaths must be removed, along with the grandparent of an empty element. A
 * row whose parent is absent must stop the assembly. The shared check is static so that the lab
 * assembler's test can reuse it with its own database name.
 */
package gov.va.med.cds.persistence.hibernate;

import static gov.va.med.cds.persistence.hibernate.LabSupport.filledQueryWork;
import static gov.va.med.cds.persistence.hibernate.LabSupport.texts;
import static gov.va.med.cds.persistence.hibernate.LabSupport.wire;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import gov.va.med.cds.persistence.hibernate.LabSupport.LabAssociation;
import gov.va.med.cds.persistence.hibernate.LabSupport.LabFilter;

import java.util.Arrays;
import java.util.Collections;

import org.dom4j.Document;
import org.hibernate.SessionFactory;
import org.junit.Test;

public class HibernateDomModelAssemblerTest {

  @Test
  public void assemblesTheQueryWorksOfThePatientsIntoOneDocument() {
    assertAssemblesOrdersWithTheirResults(new HibernateDomModelAssembler(), "assembler");
  }

  /**
   * Runs the query works of orders and results of patients 1 and 2 on H2, and checks the assembled document.
   */
  static void assertAssemblesOrdersWithTheirResults(HibernateDomModelAssembler anAssembler, String aDatabaseName) {
    // Holds orders O1 to O3 of patients 1 to 3 and results R1 to R4.
    SessionFactory aSessionFactory = LabSupport.openSessionFactory(aDatabaseName, LabSupport.labRows());
    try {
      LabFilter aFilter = new LabFilter().with("status", "complete");
      // RESULTS has parent labOrder, key id and parent key orderId, so each result goes under the
      // order whose id equals its orderId.
      Document aDocument = wire(anAssembler).assembleModel(aFilter, LabSupport.runQueryWorks(
              aSessionFactory, aFilter, Arrays.asList("1", "2"), LabSupport.ORDERS, LabSupport.RESULTS));

      // O3 is absent because patient 3 is not requested. Root rows go under clinicalData/patient,
      // the element that getClinicalRoot returns.
      assertEquals(Arrays.asList("O1", "O2"), texts(aDocument, "/clinicalData/patient/labOrder/id"));
      // R1 and R2 carry orderId O1; R3 carries O2.
      assertEquals(Arrays.asList("R1", "R2"), texts(aDocument, "//labOrder[id='O1']/labResult/id"));
      assertEquals(Arrays.asList("R3"), texts(aDocument, "//labOrder[id='O2']/labResult/id"));
    } finally {
      aSessionFactory.close();
    }
  }

  @Test
  public void collapsableAssociationMergesRowsIntoTheExistingElement() throws Exception {
    // Both notes rows name O1, and the notes association is collapsable with parent labOrder keyed
    // by id.
    Document aDocument = wire(new HibernateDomModelAssembler()).assembleModel(new LabFilter(), Arrays.asList(
            filledQueryWork(LabSupport.ORDERS, "<labOrder><id>O1</id></labOrder>"),
            filledQueryWork(new LabAssociation("notes", "orderId", "labOrder", "id", true),
                    "<notes><orderId>O1</orderId><note>a</note></notes><notes><orderId>O1</orderId><note>b</note></notes>")));

    // Exactly one notes element sits under O1 despite two rows, and it holds both note children in
    // row order.
    assertEquals(1, aDocument.selectNodes("//labOrder/notes").size());
    assertEquals(Arrays.asList("a", "b"), texts(aDocument, "//labOrder/notes/note"));
  }

  @Test
  public void removesXPathsAndTheGrandparentOfAnEmptyElement() throws Exception {
    HibernateDomModelAssembler anAssembler = wire(new HibernateDomModelAssembler(), "//secret");
    // The empty code of O2 removes its grandparent: code, then status, then labOrder O2. O1's code
    // holds "c", so O1 stays.
    anAssembler.setEmptyElementList(Collections.singletonList("//status/code"));
    Document aDocument = anAssembler.assembleModel(new LabFilter(), Arrays.asList(filledQueryWork(LabSupport.ORDERS,
            "<labOrder><id>O1</id><secret>x</secret><status><code>c</code></status></labOrder>"
            + "<labOrder><id>O2</id><status><code/></status></labOrder>")));

    assertEquals(Arrays.asList("O1"), texts(aDocument, "//labOrder/id"));
    assertEquals(0, aDocument.selectNodes("//secret").size());
  }

  @Test
  public void rowWithoutItsParentStopsTheAssembly() throws Exception {
    HibernateDomModelAssembler anAssembler = wire(new HibernateDomModelAssembler());
    // R9 names order O9, which no work supplies. This assembler throws rather than drop the row.
    assertThrows(ModelAssemblerException.class, () -> anAssembler.assembleModel(new LabFilter(), Arrays.asList(
            filledQueryWork(LabSupport.RESULTS, "<labResult><id>R9</id><orderId>O9</orderId></labResult>"))));
  }

}
