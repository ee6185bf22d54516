/*
 * Tests the parameter binder on an in-memory H2 database that holds two lab orders. The first test
 * expects a map-valued parameter to be spread into named parameters by its own keys. The second
 * expects point-in-time values of either PointInTime class to be bound through the given user
 * type, which receives a "numericOnly" setting. Both tests share one session factory, which is
 * opened once per class and closed after.
 */
package gov.va.med.cds.persistence.hibernate;

import static org.junit.Assert.assertEquals;

import gov.va.med.cds.persistence.hibernate.common.PointInTime;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.engine.spi.SharedSessionContractImplementor;
import org.hibernate.usertype.ParameterizedType;
import org.hibernate.usertype.UserType;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class DefaultQueryParameterBinderTest {

  private static SessionFactory sessionFactory;

  @BeforeClass
  public static void openDatabase() {
    // O1 belongs to patient 1 and is complete; O2 belongs to patient 2 and is pending. The first
    // test singles out O2 by these values.
    sessionFactory = LabSupport.openSessionFactory("binder",
            new LabOrder("O1", "1", "complete"), new LabOrder("O2", "2", "pending"));
  }

  @AfterClass
  public static void closeDatabase() {
    sessionFactory.close();
  }

  @Test
  public void nestedMapEntriesAreBoundUnderTheirOwnKeys() {
    Map<String, Object> someParameters = new HashMap<String, Object>();
    someParameters.put("pids", Arrays.asList("1", "2"));
    // "criteria" is not a query parameter. The test expects its entry "status" to be bound as
    // :status. With pids 1 and 2 and status pending, only O2 matches.
    someParameters.put("criteria", Collections.singletonMap("status", "pending"));
    try (Session aSession = sessionFactory.openSession()) {
      // The point-in-time user type is null because no point-in-time value is in the map.
      assertEquals(Collections.singletonList("O2"), new DefaultQueryParameterBinder().bindQueryParameters(
              aSession.createQuery("select id from LabOrder where patientId in (:pids) and status = :status"),
              someParameters, null).list());
    }
  }

  @Test
  public void pointInTimeOfEitherClassIsBoundThroughTheUserType() {
    Map<String, Object> someParameters = new HashMap<String, Object>();
    PointInTime aStart = new PointInTime();
    // The two classes share a simple name, so this one is written fully qualified.
    Object anEnd = new gov.va.med.cds.template.generated.basedatatypes.PointInTime();
    someParameters.put("start", aStart);
    someParameters.put("end", anEnd);
    // BOUND is static and shared, so it is emptied first to keep earlier entries out of the
    // comparison.
    RecordingUserType.BOUND.clear();
    try (Session aSession = sessionFactory.openSession()) {
      // Hibernate calls nullSafeSet only when list() runs the statement, so without list() BOUND
      // would stay empty.
      new DefaultQueryParameterBinder().bindQueryParameters(
              aSession.createQuery("select id from LabOrder where status <> :start and status <> :end"),
              someParameters, RecordingUserType.class).list();
    }
    // Both values must be recorded with "numericOnly", which the binder has to pass to the user
    // type as its "setValues" property.
    Map<Object, String> expected = new HashMap<Object, String>();
    expected.put(aStart, "numericOnly");
    expected.put(anEnd, "numericOnly");
    assertEquals(expected, RecordingUserType.BOUND);
  }

  /**
   * Records each value that it binds, with the "setValues" property that it was given, and binds that property's text.
   */
  public static class RecordingUserType implements UserType, ParameterizedType {

    /**
     * Maps each bound value to the setValues text of the instance that bound it. Neither
     * PointInTime class overrides equals, so the keys compare by identity and start and end make
     * two entries.
     */
    static final Map<Object, String> BOUND = new HashMap<Object, String>();

    /**
     * Stays null until setParameterValues runs; without that property BOUND would record null.
     */
    private String setValues;

    @Override
    public void setParameterValues(Properties someParameters) {
      setValues = someParameters.getProperty("setValues");
    }

    @Override
    public void nullSafeSet(PreparedStatement aStatement, Object aValue, int anIndex,
            SharedSessionContractImplementor aSession) throws java.sql.SQLException {
      BOUND.put(aValue, setValues);
      // Binds the property text, not the value, which is why sqlTypes reports one VARCHAR column.
      aStatement.setString(anIndex, setValues);
    }

    @Override
    public int[] sqlTypes() {
      return new int[] { Types.VARCHAR };
    }

    @Override
    public Class<?> returnedClass() {
      return Object.class;
    }

    @Override
    public boolean equals(Object x, Object y) {
      // Identity comparison, consistent with the identity hash below and the identity keys of
      // BOUND.
      return x == y;
    }

    @Override
    public int hashCode(Object x) {
      return System.identityHashCode(x);
    }

    @Override
    public Object nullSafeGet(ResultSet aResultSet, String[] someNames, SharedSessionContractImplementor aSession,
            Object anOwner) {
      // Returns null because this type only binds parameters; the query selects plain ids and
      // never reads a column through it.
      return null;
    }

    @Override
    public Object deepCopy(Object aValue) {
      // The value is returned as is, in line with isMutable returning false.
      return aValue;
    }

    @Override
    public boolean isMutable() {
      return false;
    }

    @Override
    public Serializable disassemble(Object aValue) {
      return null;
    }

    @Override
    public Object assemble(Serializable aCached, Object anOwner) {
      return null;
    }

    @Override
    public Object replace(Object anOriginal, Object aTarget, Object anOwner) {
      return anOriginal;
    }
  }

}
