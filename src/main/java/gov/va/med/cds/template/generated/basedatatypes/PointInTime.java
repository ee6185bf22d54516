package gov.va.med.cds.template.generated.basedatatypes;

/**
 * A point in time of a template, bound into queries through the point-in-time user type.
 */
public class PointInTime {

}
