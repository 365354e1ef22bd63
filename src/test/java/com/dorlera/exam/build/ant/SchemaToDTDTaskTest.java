/*
 * Converts the order schema with the schematodtd target and checks the DTD line by line, then
 * validates a sample document against it. It also covers a DTD path relative to the working
 * directory and a missing schema. The expected lines show sequences with optional and repeated
 * children, a nested choice, mixed content, an empty element, and ID, enumerated and NMTOKEN
 * attributes.
 */
package com.dorlera.exam.build.ant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class SchemaToDTDTaskTest extends AntJobTest {

    @Test
    public void writesADtdThatValidatesTheSchemasDocuments() throws Exception {
        setProperty("schema", "target/test-classes/schema/order.xsd");
        buildRule.executeTarget("schematodtd");

        File dtd = new File(work.getRoot(), "out.dtd");
        // Each ATTLIST spans lines. Its first line names the element, each attribute follows on
        // its own indented line, and the last attribute's line closes the declaration.
        assertEquals(Arrays.asList(
                "<!ELEMENT order (customer,note?,item+,(pickup|delivery))>",
                "<!ATTLIST order",
                "    id ID #REQUIRED",
                "    priority (normal|rush) \"normal\">",
                "<!ELEMENT customer (#PCDATA)>",
                "<!ELEMENT note (#PCDATA|b)*>",
                "<!ELEMENT b (#PCDATA|i)*>",
                "<!ELEMENT i (#PCDATA)>",
                "<!ELEMENT item EMPTY>",
                "<!ATTLIST item",
                "    sku NMTOKEN #REQUIRED>",
                "<!ELEMENT pickup (#PCDATA)>",
                "<!ELEMENT delivery (#PCDATA)>"), Files.readAllLines(dtd.toPath()));

        // The document names out.dtd, so it is parsed from the folder the DTD was written to.
        File document = new File(work.getRoot(), "order.xml");
        Files.copy(new File("target/test-classes/schema/order.xml").toPath(), document.toPath());
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // With validation on, DTD violations reach the error handler, and DefaultHandler's error
        // ignores them by default. Rethrowing makes any violation fail the test.
        factory.setValidating(true);
        DocumentBuilder builder = factory.newDocumentBuilder();
        builder.setErrorHandler(new DefaultHandler() {
            @Override
            public void error(SAXParseException e) throws SAXParseException {
                throw e;
            }
        });
        builder.parse(document);
    }

    /** A DTD file named alone is written to the working directory. */
    @Test
    public void dtdNamedAloneIsWritten() {
        // A bare relative name resolves against the working directory. The finally block removes
        // the file so later runs start clean.
        File dtd = new File("order-test.dtd");
        setProperty("schema", "target/test-classes/schema/order.xsd");
        setProperty("dtd", dtd.getPath());
        try {
            buildRule.executeTarget("schematodtd");
            assertTrue(dtd.isFile());
        } finally {
            dtd.delete();
        }
    }

    @Test
    public void missingSchemaFails() {
        setProperty("schema", new File(work.getRoot(), "none.xsd").getPath());
        assertTargetFails("schematodtd", "Unable to read schema file");
    }
}
