package gov.va.med.cds.persistence.hibernate;

import gov.va.med.cds.clinicaldata.vhim400.ClinicalDataResponseInterface;
import gov.va.med.cds.filter.EntryFilterInterface;
import gov.va.med.cds.persistence.QueryAssociationInterface;
import gov.va.med.cds.persistence.QueryWorkInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.DocumentResult;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

/**
 * Test support shared by the tests and the example: the H2 stand-in of the clinical database with
 * lab rows, and the pieces that a caller of the library hands in, written as plainly as a caller would.
 */
public class LabSupport {

  public static final String TEMPLATE_ID = "Lab";

  public static final QueryAssociationInterface ORDERS = new LabAssociation("orders", null, null, null, false);

  public static final QueryAssociationInterface RESULTS = new LabAssociation("results", "orderId", "labOrder", "id", false);

  /**
   * Opens an H2 database of that name with the SAML function stand-in of stubs/vista.sql, and saves the rows.
   */
  public static SessionFactory openSessionFactory(String aDatabaseName, Object... someRows) {
    SessionFactory aSessionFactory = new Configuration()
            .addAnnotatedClass(LabOrder.class)
            .addAnnotatedClass(LabResult.class)
            .setProperty("hibernate.dialect", "org.hibernate.dialect.H2Dialect")
            .setProperty("hibernate.connection.driver_class", "org.h2.Driver")
            .setProperty("hibernate.connection.url", "jdbc:h2:mem:" + aDatabaseName
                    + ";DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'stubs/vista.sql'")
            .setProperty("hibernate.hbm2ddl.auto", "create-drop")
            .buildSessionFactory();
    try (Session aSession = aSessionFactory.openSession()) {
      aSession.beginTransaction();
      for (Object aRow : someRows) {
        aSession.persist(aRow);
      }
      aSession.getTransaction().commit();
    }
    return aSessionFactory;
  }

  /**
   * A query work wired as the caller wires it: query names are templateId.associationName, and the
   * filter's values are the query's parameters.
   */
  public static DefaultQueryWork newQueryWork(Session aSession, QueryAssociationInterface aQueryAssociation,
          LabFilter anEntryFilter, List<String> aPersonIdentifiers) {
    return new DefaultQueryWork(aSession, aQueryAssociation, anEntryFilter,
            (aFilter, anAssociationName) -> aFilter.getTemplateId() + "." + anAssociationName,
            (aTransformerMap, aFilter) -> new HashMap<String, Object>(((LabFilter) aFilter).values),
            new HashMap<String, QueryParameterTransformerInterface>(), new DefaultQueryParameterBinder(),
            aPersonIdentifiers, null, "labApplication", "site1", LabSupport::marshalToXmlElement);
  }

  /**
   * Runs and releases one query work per association, as the caller does before it assembles them.
   */
  public static List<QueryWorkInterface> runQueryWorks(SessionFactory aSessionFactory, LabFilter anEntryFilter,
          List<String> aPersonIdentifiers, QueryAssociationInterface... someAssociations) {
    List<QueryWorkInterface> someWorks = new ArrayList<QueryWorkInterface>();
    for (QueryAssociationInterface anAssociation : someAssociations) {
      QueryWorkInterface aWork = newQueryWork(aSessionFactory.openSession(), anAssociation, anEntryFilter, aPersonIdentifiers);
      aWork.run();
      aWork.release();
      someWorks.add(aWork);
    }
    return someWorks;
  }

  /**
   * A query work whose results are the given rows, without a query.
   */
  public static QueryWorkInterface filledQueryWork(QueryAssociationInterface aQueryAssociation, String someRows)
          throws Exception {
    DefaultQueryWork aWork = new DefaultQueryWork(null, aQueryAssociation, new LabFilter(), null, null, null, null,
            null, null, null, null);
    aWork.getResults().appendContent(DocumentHelper.parseText("<results>" + someRows + "</results>").getRootElement());
    return aWork;
  }

  /**
   * Wires an assembler with the clinical data response and the given XPaths to remove.
   */
  public static <T extends HibernateDomModelAssembler> T wire(T anAssembler, String... someRemoves) {
    anAssembler.setClinicalDataResponse(CLINICAL_DATA_RESPONSE);
    anAssembler.setRemoves(Arrays.asList(someRemoves));
    return anAssembler;
  }

  /**
   * The lab rows that the assembler tests read: orders of patients 1 to 3, and their results.
   */
  public static Object[] labRows() {
    return new Object[] { new LabOrder("O1", "1", "complete"), new LabOrder("O2", "2", "complete"),
        new LabOrder("O3", "3", "complete"), new LabResult("R1", "O1", "1", "glucose 5.4"),
        new LabResult("R2", "O1", "1", "sodium 140"), new LabResult("R3", "O2", "2", "potassium 4.1"),
        new LabResult("R4", "O3", "3", "glucose 6.0") };
  }

  /**
   * The text of each node that the XPath selects.
   */
  public static List<String> texts(Node aNode, String anXPath) {
    List<String> someTexts = new ArrayList<String>();
    for (Object aSelected : aNode.selectNodes(anXPath)) {
      someTexts.add(((Node) aSelected).getText());
    }
    return someTexts;
  }

  static Element marshalToXmlElement(Object anObject, Class<?> aClass) throws Exception {
    DocumentResult aResult = new DocumentResult();
    JAXBContext.newInstance(aClass).createMarshaller().marshal(anObject, aResult);
    return (Element) aResult.getDocument().getRootElement().detach();
  }

  /**
   * An empty clinical document with a patient element, under which root rows go.
   */
  public static final ClinicalDataResponseInterface CLINICAL_DATA_RESPONSE = new ClinicalDataResponseInterface() {
    @Override
    public Document buildEmptyClinicalDocumentWithPatient(String aTemplateId, String aRequestId) {
      Document aDocument = DocumentHelper.createDocument();
      aDocument.addElement("clinicalData").addAttribute("templateId", aTemplateId)
              .addAttribute("requestId", aRequestId).addElement("patient");
      return aDocument;
    }

    @Override
    public Element getClinicalRoot(Document aClinicalDocument) {
      return aClinicalDocument.getRootElement().element("patient");
    }
  };

  public static class LabFilter implements EntryFilterInterface {

    String templateId = TEMPLATE_ID;

    String samlToken = "";

    final Map<String, Object> values = new HashMap<String, Object>();

    LabFilter with(String aName, Object aValue) {
      values.put(aName, aValue);
      return this;
    }

    @Override
    public String getTemplateId() {
      return templateId;
    }

    @Override
    public String getRequestId() {
      return "request1";
    }

    @Override
    public String getDomainEntryPoint() {
      return "LabDomain";
    }

    @Override
    public boolean isPatientCentricFilter() {
      return true;
    }

    @Override
    public String getSamlTokenAsString() {
      return samlToken;
    }
  }

  public static class LabAssociation implements QueryAssociationInterface {

    private final String associationName;

    private final String parentKey;

    private final String associationParent;

    private final String key;

    private final boolean collapsable;

    public LabAssociation(String anAssociationName, String aParentKey, String anAssociationParent, String aKey,
            boolean isCollapsable) {
      this.associationName = anAssociationName;
      this.parentKey = aParentKey;
      this.associationParent = anAssociationParent;
      this.key = aKey;
      this.collapsable = isCollapsable;
    }

    @Override
    public String getAssociationName() {
      return associationName;
    }

    @Override
    public String getParentKey() {
      return parentKey;
    }

    @Override
    public String getAssociationParent() {
      return associationParent;
    }

    @Override
    public String getKey() {
      return key;
    }

    @Override
    public boolean isCollapsable() {
      return collapsable;
    }
  }

}
