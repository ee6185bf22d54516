-- Stand-in, for H2 only, of the clinical database's SAML check function VISTA.HDSREPSAML_SAMLtest,
-- whose database and sign-in check can't be had here. It checks no signature: it answers text
-- starting with "1" when the token is an XML document whose root element is a SAML Assertion,
-- and "0" for anything else. Run through the H2 URL's INIT=RUNSCRIPT FROM 'stubs/vista.sql'.
CREATE SCHEMA IF NOT EXISTS VISTA;
CREATE ALIAS IF NOT EXISTS VISTA.HDSREPSAML_SAMLtest AS $$
String samlTest(String aSamlToken) {
    try {
        javax.xml.parsers.DocumentBuilderFactory aFactory = javax.xml.parsers.DocumentBuilderFactory.newInstance();
        aFactory.setNamespaceAware(true);
        org.w3c.dom.Element aRoot = aFactory.newDocumentBuilder()
                .parse(new org.xml.sax.InputSource(new java.io.StringReader(aSamlToken))).getDocumentElement();
        boolean isAssertion = "Assertion".equals(aRoot.getLocalName())
                && String.valueOf(aRoot.getNamespaceURI()).startsWith("urn:oasis:names:tc:SAML:");
        return isAssertion ? "1" : "0";
    } catch (Exception e) {
        return "0";
    }
}
$$;
