package gov.va.med.cds.persistence.hibernate.common;

/**
 * A point in time, bound into queries through the point-in-time user type.
 */
public class PointInTime {

}
