/*
 * Loads an XML schema with the Xerces XS loader and gathers every element declaration reachable
 * from global elements and from global types into one name-keyed map that keeps insertion order.
 * It then writes a DTD from that map. Gathering walks each element's content depth-first, so a
 * parent's children follow it in the output, for example order, customer, note, b, i, item. Each
 * element name appears once, taken from the first declaration met; later declarations of that name
 * are skipped, even when their types differ. Content models come from a complex type's particle
 * tree. Attribute lists come from its attribute uses, and the first built-in ancestor type decides
 * each attribute's DTD type.
 */
package com.dorlera.exam.build.xml;

import com.dorlera.exam.build.ant.TaskLogger;
import com.dorlera.exam.build.ant.TaskLoggingLevel;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.XMLConstants;

import org.apache.xerces.dom.DOMXSImplementationSourceImpl;
import org.apache.xerces.xs.StringList;
import org.apache.xerces.xs.XSAttributeUse;
import org.apache.xerces.xs.XSComplexTypeDefinition;
import org.apache.xerces.xs.XSConstants;
import org.apache.xerces.xs.XSElementDeclaration;
import org.apache.xerces.xs.XSImplementation;
import org.apache.xerces.xs.XSLoader;
import org.apache.xerces.xs.XSModel;
import org.apache.xerces.xs.XSModelGroup;
import org.apache.xerces.xs.XSNamedMap;
import org.apache.xerces.xs.XSObjectList;
import org.apache.xerces.xs.XSParticle;
import org.apache.xerces.xs.XSSimpleTypeDefinition;
import org.apache.xerces.xs.XSTerm;
import org.apache.xerces.xs.XSTypeDefinition;
import org.apache.xerces.xs.XSWildcard;

/**
 * Converts an XML schema to a DTD: one ELEMENT declaration, and an ATTLIST where there are
 * attributes, for each element name the schema declares, globally or locally.
 */
public final class SchemaToDTDConverter {

    /** Built-in schema types that keep their name as a DTD attribute type. */
    private static final Set<String> DTD_ATTRIBUTE_TYPES = new HashSet<String>(Arrays.asList(
            "ID", "IDREF", "IDREFS", "NMTOKEN", "NMTOKENS", "ENTITY", "ENTITIES"));

    /**
     * Receives progress messages: one DEBUG line per element written and one INFO line with the
     * total.
     */
    private final TaskLogger logger;

    public SchemaToDTDConverter(TaskLogger logger) {
        this.logger = logger;
    }

    public void convert(String schemaFile, String dtdFile) throws IOException {
        XSImplementation implementation = (XSImplementation) new DOMXSImplementationSourceImpl()
                .getDOMImplementation("XS-Loader");
        XSLoader loader = implementation.createXSLoader(null);
        // A relative schema path becomes an absolute file URI resolved against the working
        // directory.
        XSModel model = loader.loadURI(new File(schemaFile).toURI().toString());
        // A null model means no schema was built, and the caller gets an IOException naming the
        // file.
        if (model == null) {
            throw new IOException("Unable to load schema " + schemaFile);
        }

        // Global elements first, then the local ones of global types that no element uses.
        Map<String, XSElementDeclaration> elements = new LinkedHashMap<String, XSElementDeclaration>();
        XSNamedMap globalElements = model.getComponents(XSConstants.ELEMENT_DECLARATION);
        for (int i = 0; i < globalElements.getLength(); i++) {
            // Each global element is added together with its local descendants, in the order the
            // model lists its components.
            collect((XSElementDeclaration) globalElements.item(i), elements);
        }
        XSNamedMap globalTypes = model.getComponents(XSConstants.TYPE_DEFINITION);
        // Picks up local elements reachable only through a global type that no collected element
        // uses; names already collected are left as they are.
        for (int i = 0; i < globalTypes.getLength(); i++) {
            collectChildren((XSTypeDefinition) globalTypes.item(i), elements);
        }

        // The DTD is written as UTF-8, and an existing file is replaced. Closing in finally
        // releases the file even when writing fails.
        PrintWriter writer = new PrintWriter(dtdFile, "UTF-8");
        try {
            for (XSElementDeclaration element : elements.values()) {
                logger.log("         Writing element " + element.getName(), TaskLoggingLevel.DEBUG);
                writer.println("<!ELEMENT " + element.getName() + " " + contentModel(element.getTypeDefinition()) + ">");
                String attributes = attributeList(element.getTypeDefinition());
                // An empty string means the type has no attribute uses, so no ATTLIST is written
                // for the element.
                if (attributes.length() > 0) {
                    writer.println("<!ATTLIST " + element.getName() + attributes + ">");
                }
            }
        } finally {
            writer.close();
        }
        logger.log("         Wrote " + elements.size() + " elements", TaskLoggingLevel.INFO);
    }

    /**
     * The name is recorded before descending. A type that contains its own element, directly or
     * through others, therefore stops at the second visit instead of recursing forever.
     */
    private void collect(XSElementDeclaration element, Map<String, XSElementDeclaration> elements) {
        if (!elements.containsKey(element.getName())) {
            elements.put(element.getName(), element);
            collectChildren(element.getTypeDefinition(), elements);
        }
    }

    /**
     * Simple types and complex types without a particle (empty or simple content) have no child
     * elements to gather; wildcards among the leaves are passed over.
     */
    private void collectChildren(XSTypeDefinition type, Map<String, XSElementDeclaration> elements) {
        if (type instanceof XSComplexTypeDefinition && ((XSComplexTypeDefinition) type).getParticle() != null) {
            for (XSTerm term : leafTerms(((XSComplexTypeDefinition) type).getParticle().getTerm())) {
                if (term instanceof XSElementDeclaration) {
                    collect((XSElementDeclaration) term, elements);
                }
            }
        }
    }

    /**
     * The element declarations and wildcards of a term, through nested model groups but not into
     * the elements' own types.
     */
    private List<XSTerm> leafTerms(XSTerm term) {
        List<XSTerm> leaves = new ArrayList<XSTerm>();
        // Choice, sequence and all groups are flattened alike, so a particle like (a,(b|c)) yields
        // a, b, c in order, and occurrence counts are dropped.
        if (term instanceof XSModelGroup) {
            XSObjectList particles = ((XSModelGroup) term).getParticles();
            for (int i = 0; i < particles.getLength(); i++) {
                leaves.addAll(leafTerms(((XSParticle) particles.item(i)).getTerm()));
            }
        } else {
            leaves.add(term);
        }
        return leaves;
    }

    private String contentModel(XSTypeDefinition type) {
        // The checks run in this order: a simple type or simple content gives (#PCDATA), empty
        // content gives EMPTY, and any wildcard among the leaves gives ANY. Mixed content lists
        // the child names, and element-only content is rendered from the particle tree.
        if (type.getTypeCategory() == XSTypeDefinition.SIMPLE_TYPE) {
            return "(#PCDATA)";
        }
        XSComplexTypeDefinition complexType = (XSComplexTypeDefinition) type;
        if (complexType.getContentType() == XSComplexTypeDefinition.CONTENTTYPE_EMPTY) {
            return "EMPTY";
        }
        if (complexType.getContentType() == XSComplexTypeDefinition.CONTENTTYPE_SIMPLE) {
            return "(#PCDATA)";
        }
        XSParticle particle = complexType.getParticle();
        // A LinkedHashSet keeps first-seen order and drops repeats, so mixed content that uses b
        // twice lists it once.
        Set<String> children = new LinkedHashSet<String>();
        for (XSTerm term : leafTerms(particle.getTerm())) {
            // A single wildcard anywhere makes the whole element ANY, and the named siblings are
            // ignored.
            if (term instanceof XSWildcard) {
                return "ANY";
            }
            children.add(term.getName());
        }
        if (complexType.getContentType() == XSComplexTypeDefinition.CONTENTTYPE_MIXED) {
            // Mixed content with no child elements, such as text only, is plain (#PCDATA).
            // Otherwise it becomes a repeatable choice, for example (#PCDATA|b)*, which drops
            // group structure and counts.
            if (children.isEmpty()) {
                return "(#PCDATA)";
            }
            return "(#PCDATA|" + String.join("|", children) + ")*";
        }
        return particle(particle);
    }

    /**
     * Renders a particle recursively. An element gives its name. A group gives its members'
     * renderings in parentheses, joined by | for a choice or by , for a sequence or all. A suffix
     * from the particle's occurrence range is then appended.
     */
    private String particle(XSParticle particle) {
        XSTerm term = particle.getTerm();
        String content;
        if (term instanceof XSElementDeclaration) {
            content = term.getName();
        } else {
            XSModelGroup group = (XSModelGroup) term;
            String separator = group.getCompositor() == XSModelGroup.COMPOSITOR_CHOICE ? "|" : ",";
            List<String> parts = new ArrayList<String>();
            XSObjectList particles = group.getParticles();
            for (int i = 0; i < particles.getLength(); i++) {
                parts.add(particle((XSParticle) particles.item(i)));
            }
            content = "(" + String.join(separator, parts) + ")";
        }
        // The occurrence range maps to a DTD suffix: 0..1 gives ?, 1..1 gives none, 0..n gives *,
        // and 1..n gives +. For example, minOccurs 1 with maxOccurs unbounded turns item into
        // item+. A range such as 2..5 also becomes +.
        if (particle.getMaxOccursUnbounded() || particle.getMaxOccurs() > 1) {
            return content + (particle.getMinOccurs() == 0 ? "*" : "+");
        }
        return content + (particle.getMinOccurs() == 0 ? "?" : "");
    }

    /**
     * Only complex types carry attribute uses. For a simple type, or a complex type with no
     * attribute uses, the result is empty.
     */
    private String attributeList(XSTypeDefinition type) {
        if (!(type instanceof XSComplexTypeDefinition)) {
            return "";
        }
        StringBuilder list = new StringBuilder();
        XSObjectList uses = ((XSComplexTypeDefinition) type).getAttributeUses();
        for (int i = 0; i < uses.getLength(); i++) {
            XSAttributeUse use = (XSAttributeUse) uses.item(i);
            // Each attribute starts on a new indented line, so the ATTLIST spans several lines of
            // name, type and default.
            list.append("\n    ").append(use.getAttrDeclaration().getName()).append(' ')
                    .append(attributeType(use.getAttrDeclaration().getTypeDefinition())).append(' ');
            // The checks run in order. Required wins over any fixed or default value, then a fixed
            // value gives #FIXED, then a default gives the quoted value, for example "normal".
            // #IMPLIED is used when none of these applies.
            if (use.getRequired()) {
                list.append("#REQUIRED");
            } else if (use.getConstraintType() == XSConstants.VC_FIXED) {
                list.append("#FIXED \"").append(use.getConstraintValue()).append('"');
            } else if (use.getConstraintType() == XSConstants.VC_DEFAULT) {
                list.append('"').append(use.getConstraintValue()).append('"');
            } else {
                list.append("#IMPLIED");
            }
        }
        return list.toString();
    }

    private String attributeType(XSTypeDefinition type) {
        // An attribute's type is a simple type. A non-empty enumeration becomes a DTD enumerated
        // type, for example normal and rush give (normal|rush).
        StringList enumeration = ((XSSimpleTypeDefinition) type).getLexicalEnumeration();
        if (enumeration.getLength() > 0) {
            List<String> values = new ArrayList<String>();
            for (int i = 0; i < enumeration.getLength(); i++) {
                values.add(enumeration.item(i));
            }
            return "(" + String.join("|", values) + ")";
        }
        // The first built-in type up the derivation chain decides.
        XSTypeDefinition builtIn = type;
        // Walks base types until one lies in the XML Schema namespace. A type restricting
        // xs:NMTOKEN yields NMTOKEN, while one based on xs:string or xs:int falls back to CDATA,
        // because only the listed types keep their names.
        while (!XMLConstants.W3C_XML_SCHEMA_NS_URI.equals(builtIn.getNamespace())) {
            builtIn = builtIn.getBaseType();
        }
        return DTD_ATTRIBUTE_TYPES.contains(builtIn.getName()) ? builtIn.getName() : "CDATA";
    }
}
