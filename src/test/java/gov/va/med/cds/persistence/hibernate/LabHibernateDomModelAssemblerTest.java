/*
 * Tests LabHibernateDomModelAssembler, mostly on rows handed in directly. It must assemble orders
 * with their results as the base assembler does, and copy a child row under every parent with a
 * matching key. Rows without a parent must be skipped, where the base assembler throws. Empty
 * leaves named by XPath must be removed, and an ancestor chosen by a depth from a map.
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
import org.junit.Test;

public class LabHibernateDomModelAssemblerTest {

  /**
   * O1 has an empty specimen type and an empty comment; O2 has text in both.
   */
  private static final String ORDER_ROWS = "<labOrder><id>O1</id><specimen><type/></specimen><comment/></labOrder>"
          + "<labOrder><id>O2</id><specimen><type>blood</type></specimen><comment>ok</comment></labOrder>";

  @Test
  public void assemblesTheLabQueryWorksOfThePatientsIntoOneDocument() {
    // A database name of its own keeps this run apart from the base test's in-memory database.
    HibernateDomModelAssemblerTest.assertAssemblesOrdersWithTheirResults(new LabHibernateDomModelAssembler(), "labAssembler");
  }

  @Test
  public void eachMatchingParentGetsItsOwnCopyOfTheRow() throws Exception {
    Document aDocument = wire(new LabHibernateDomModelAssembler()).assembleModel(new LabFilter(), Arrays.asList(
            filledQueryWork(LabSupport.ORDERS, "<labOrder><id>O1</id></labOrder><labOrder><id>O1</id></labOrder>"),
            filledQueryWork(LabSupport.RESULTS, "<labResult><id>R1</id><orderId>O1</orderId></labResult>")));

    // The single R1 row appears twice, once under each order with id O1.
    assertEquals(Arrays.asList("R1", "R1"), texts(aDocument, "//labOrder/labResult/id"));

    // The results association is now collapsable, and each O1 order already holds a labResult, A
    // or B.
    aDocument = wire(new LabHibernateDomModelAssembler()).assembleModel(new LabFilter(), Arrays.asList(
            filledQueryWork(LabSupport.ORDERS, "<labOrder><id>O1</id><labResult><id>A</id></labResult></labOrder>"
                    + "<labOrder><id>O1</id><labResult><id>B</id></labResult></labOrder>"),
            filledQueryWork(new LabAssociation("results", "orderId", "labOrder", "id", true),
                    "<labResult><id>R1</id><orderId>O1</orderId></labResult>")));
    // Each order keeps its own result and gets its own copy of R1 after it.
    assertEquals(Arrays.asList("A", "R1", "B", "R1"), texts(aDocument, "//labOrder/labResult/id"));
  }

  @Test
  public void rowsWithoutTheirParentAreSkipped() throws Exception {
    Document aDocument = wire(new LabHibernateDomModelAssembler()).assembleModel(new LabFilter(), Arrays.asList(
            filledQueryWork(LabSupport.ORDERS, "<labOrder><id>O1</id></labOrder>"),
            filledQueryWork(LabSupport.RESULTS, "<labResult><id>R9</id><orderId>O9</orderId></labResult>"
                    + "<labResult><id>R1</id><orderId>O1</orderId></labResult>")));

    // R9 names the absent O9 and is dropped without an exception, while R1 still lands under O1.
    assertEquals(Arrays.asList("R1"), texts(aDocument, "//labResult/id"));
    assertEquals(Arrays.asList("O1"), texts(aDocument, "//labOrder/id"));
  }

  @Test
  public void emptyLeafIsRemovedAndOneWithTextStays() throws Exception {
    LabHibernateDomModelAssembler anAssembler = wire(new LabHibernateDomModelAssembler());
    // Only the empty comment of O1 goes; O2's comment "ok" stays.
    anAssembler.setEmptyLeafElementList(Collections.singletonList("//comment"));
    Document aDocument = anAssembler.assembleModel(new LabFilter(),
            Arrays.asList(filledQueryWork(LabSupport.ORDERS, ORDER_ROWS)));

    assertEquals(Arrays.asList("ok"), texts(aDocument, "//comment"));
  }

  @Test
  public void depthOfAnEmptyMatchSelectsTheAncestorToRemove() throws Exception {
    LabHibernateDomModelAssembler anAssembler = wire(new LabHibernateDomModelAssembler());
    // Depth 2 from O1's empty type climbs type, then specimen, then labOrder, so order O1 is
    // removed. O2's type holds "blood", so O2 stays.
    anAssembler.setEmptyElementsToBeRemovedMap(Collections.singletonMap("//specimen/type", "2"));
    Document aDocument = anAssembler.assembleModel(new LabFilter(),
            Arrays.asList(filledQueryWork(LabSupport.ORDERS, ORDER_ROWS)));
    assertEquals(Arrays.asList("O2"), texts(aDocument, "//labOrder/id"));

    // The depth is parsed as a number during assembly, so "two" throws NumberFormatException
    // instead of being skipped.
    anAssembler.setEmptyElementsToBeRemovedMap(Collections.singletonMap("//specimen/type", "two"));
    assertThrows(NumberFormatException.class, () -> anAssembler.assembleModel(new LabFilter(),
            Arrays.asList(filledQueryWork(LabSupport.ORDERS, ORDER_ROWS))));
  }

}
