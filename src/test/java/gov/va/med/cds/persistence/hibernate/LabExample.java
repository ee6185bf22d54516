package gov.va.med.cds.persistence.hibernate;

import gov.va.med.cds.persistence.QueryWorkInterface;
import gov.va.med.cds.persistence.hibernate.LabSupport.LabFilter;

import java.util.Arrays;
import java.util.List;

import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.hibernate.SessionFactory;

/**
 * Example of how a caller uses the library: for the patient ids given as arguments, it runs one query
 * work per lab association on the H2 stand-in with a few lab rows, assembles the document and prints it.
 */
public class LabExample {

  public static void main(String[] args) throws Exception {
    SessionFactory aSessionFactory = LabSupport.openSessionFactory("example",
            new LabOrder("O1", "1", "complete"), new LabOrder("O2", "2", "complete"),
            new LabOrder("O3", "2", "pending"), new LabResult("R1", "O1", "1", "hemoglobin 14.2 g/dL"),
            new LabResult("R2", "O2", "2", "glucose 5.4 mmol/L"), new LabResult("R3", "O2", "2", "sodium 140 mmol/L"));
    try {
      LabFilter anEntryFilter = new LabFilter().with("status", "complete");
      List<QueryWorkInterface> someWorks = LabSupport.runQueryWorks(aSessionFactory, anEntryFilter,
              Arrays.asList(args), LabSupport.ORDERS, LabSupport.RESULTS);
      HibernateDomModelAssembler anAssembler = LabSupport.wire(new HibernateDomModelAssembler());

      XMLWriter aWriter = new XMLWriter(System.out, OutputFormat.createPrettyPrint());
      aWriter.write(anAssembler.assembleModel(anEntryFilter, someWorks));
      aWriter.flush();
      for (QueryWorkInterface aWork : someWorks) {
        for (Exception anException : aWork.getExceptions()) {
          System.out.println(aWork.getQueryAssociation().getAssociationName() + " failed: " + anException);
        }
      }
    } finally {
      aSessionFactory.close();
    }
  }

}
