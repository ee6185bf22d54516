package gov.va.med.cds.template.generated;

import org.dom4j.Element;

/**
 * Marshals template objects to XML.
 */
public interface JaxBMarshallerUnmarshallerInterface {

  Element marshalToXmlElement(Object anObject, Class<?> aClass) throws Exception;

}
