/*
 * Runs DefaultQueryWork on an in-memory H2 database that holds four lab orders, and checks what
 * each work keeps. It covers one marshalled child per matching row and the fall-back to the
 * template's default query. It also covers empty results without person ids, a separate query when
 * a SAML token is present, failures recorded instead of thrown, and the session being closed on
 * release.
 */
package gov.va.med.cds.persistence.hibernate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import gov.va.med.cds.persistence.QueryWorkInterface;
import gov.va.med.cds.persistence.hibernate.LabSupport.LabAssociation;
import gov.va.med.cds.persistence.hibernate.LabSupport.LabFilter;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class DefaultQueryWorkTest {

  /**
   * A minimal SAML assertion element. The database's token check accepts it, while
   * "<notAnAssertion/>" is refused further down.
   */
  private static final String ASSERTION = "<saml:Assertion xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\"/>";

  private static SessionFactory sessionFactory;

  @BeforeClass
  public static void openDatabase() {
    // O1 to O3 are complete orders of patients 1 to 3. O4 is a pending order of patient 1.
    sessionFactory = LabSupport.openSessionFactory("queryWork",
            new LabOrder("O1", "1", "complete"), new LabOrder("O2", "2", "complete"),
            new LabOrder("O3", "3", "complete"), new LabOrder("O4", "1", "pending"));
  }

  @AfterClass
  public static void closeDatabase() {
    sessionFactory.close();
  }

  /**
   * Each call opens its own session. The association has no parent, so its rows are root rows.
   */
  private static QueryWorkInterface run(String anAssociationName, LabFilter anEntryFilter, String... somePersonIds) {
    return LabSupport.runQueryWorks(sessionFactory, anEntryFilter, Arrays.asList(somePersonIds),
            new LabAssociation(anAssociationName, null, null, null, false)).get(0);
  }

  private static List<String> ids(QueryWorkInterface aWork) {
    return LabSupport.texts(aWork.getResults(), "labOrder/id");
  }

  @Test
  public void runMarshalsOneChildPerMatchingRowOfThePatients() {
    // Built directly rather than through run() so that a 30-second timeout for template "Lab" can
    // be set before run.
    DefaultQueryWork aWork = LabSupport.newQueryWork(sessionFactory.openSession(), LabSupport.ORDERS,
            new LabFilter().with("status", "complete"), Arrays.asList("1", "2"));
    aWork.setTemplateTimeoutMap(Collections.singletonMap(LabSupport.TEMPLATE_ID, "30"));
    aWork.run();
    aWork.release();

    // Patients 1 and 2 with status complete give O1 and O2. O3 belongs to patient 3 and O4 is
    // pending.
    assertEquals(Arrays.asList("O1", "O2"), ids(aWork));
    assertEquals(2, aWork.getResults().elements().size());
    assertTrue(aWork.getExceptions().isEmpty());
  }

  @Test
  public void missingAssociationQueryFallsBackToTheTemplateDefault() {
    // No "Lab.unknown" query exists, but "Lab.default" has the same text, so the expected rows are
    // those of the orders query.
    QueryWorkInterface aWork = run("unknown", new LabFilter().with("status", "complete"), "1", "2");
    assertEquals(Arrays.asList("O1", "O2"), ids(aWork));
    assertTrue(aWork.getExceptions().isEmpty());
  }

  @Test
  public void patientCentricFilterWithoutPersonIdsQueriesNothing() {
    // No person ids are given, though the filter is patient-centric, so the results must be empty
    // without any error.
    QueryWorkInterface aWork = run("orders", new LabFilter().with("status", "complete"));
    assertFalse(aWork.getResults().hasContent());
    assertTrue(aWork.getExceptions().isEmpty());
  }

  @Test
  public void samlTokenRunsItsOwnQueryAndAnEmptyResultChecksTheToken() {
    LabFilter aFilter = new LabFilter();
    aFilter.samlToken = ASSERTION;
    // "Lab.secured.samlToken" ignores status and only needs a non-empty token, so patient 1 yields
    // the pending O4 as well.
    QueryWorkInterface aWork = run("secured", aFilter, "1");
    assertEquals(Arrays.asList("O1", "O4"), ids(aWork));
    assertTrue(aWork.getExceptions().isEmpty());

    // Patient 9 has no orders. An empty result with an accepted token records no exception.
    assertTrue(run("secured", aFilter, "9").getExceptions().isEmpty());

    aFilter.samlToken = "<notAnAssertion/>";
    // The result is the same empty one, but the token is refused, so exactly one
    // SamlTokenValidationException is recorded.
    QueryWorkInterface aRefusedWork = run("secured", aFilter, "9");
    assertEquals(1, aRefusedWork.getExceptions().size());
    assertTrue(aRefusedWork.getExceptions().get(0) instanceof SamlTokenValidationException);
  }

  @Test
  public void missingNamedQueryIsRecordedNotThrown() {
    LabFilter aFilter = new LabFilter().with("status", "complete");
    // "NoSuchTemplate.orders" names no query. run must not throw, and the results stay empty.
    aFilter.templateId = "NoSuchTemplate";
    QueryWorkInterface aWork = run("orders", aFilter, "1");
    assertEquals(1, aWork.getExceptions().size());
    assertFalse(aWork.getResults().hasContent());
  }

  @Test
  public void releaseClosesTheSession() {
    Session aSession = sessionFactory.openSession();
    // No person ids and no run; release alone must close the session it was given.
    LabSupport.newQueryWork(aSession, LabSupport.ORDERS, new LabFilter(), null).release();
    assertFalse(aSession.isOpen());
  }

}
