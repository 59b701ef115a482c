// Stand-in (configuration-tree library): reads and writes the XML .conf files of a config tree.
//
// Form of a .conf file (the plainest form this replacement reads and writes):
//   <?xml version="1.0" encoding="UTF-8"?>
//   <MellanoConfig xmlns:md="mellano.com" version="1.1">  file root; md:effectiveroot names the
//     <root>                                             child that is the tree's root node "/"
//       <Title type="4">Demo</Title>                     element = node, text = value, type = value type
//       <Services>                                       (1 boolean, 2 int, 3 double, 4 string, 5 char,
//         <Log_Manager ID="12">                           6 date in ms, 7 password, 8 byte, 10 float,
//           <md:inherit>../../Types/Service</md:inherit>  11 long, 12 short, 0 or absent: no value)
//           <IsEnabled type="1">true</IsEnabled>
//           <connections array="template">             array="template": the columns of an array
//             <name type="4"/>
//           </connections>
//           <connections array="item"><name>a</name></connections>   array="item": one row
//           <Limits group="true">...</Limits>            group="true": a group parameter
//           <Port type="2" readonly="true">80</Port>     readonly="true": not to be changed by hand
//         </Log_Manager>
//         <Big><md:include>big.conf</md:include></Big>   the node's children are in big.conf (relative
//       </Services>                                      to this file; its root element is the node)
//     </root>
//     <md:effectiveroot>root</md:effectiveroot>
//   </MellanoConfig>
// Without md:effectiveroot the file's root element is the root node. Absolute paths start below
// the root node (/Services/Log_Manager). A node without an element of its own is reflected from
// its super node: the node its md:inherit, md:instanceof or md:customize names (a path relative to
// the node), the template of an array row, or the same-named child of its parent's super node; it
// shows the super node's children and value where it has none of its own. A node inherits its super
// node's array rows one by one: an own row with md:customize (a path to an inherited row, e.g.
// ../../../Services/X/connections[2]) takes that row's place and shows its cells where it has none,
// with removed="true" it hides that row; the other own rows follow the inherited ones.
// Elements in the md namespace are the metadata of their parent: the three links above,
// md:include, md:comment, md:description, md:display, md:ishidden, md:ismandatory, md:range (min,
// max), md:expression (value from an expression, e.g. exit-point('cls','arg')), md:enum (an array
// of rows with val and desc), md:reference, md:selectfrom ...
package com.mellano.config.core.model;

import com.mellano.config.core.exception.ConfigException;

import org.jdom.Attribute;
import org.jdom.Comment;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.Text;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Set;

final class ConfXml
{
    static final Namespace MD = Namespace.getNamespace("md", "mellano.com");
    static final String TYPE = "type";
    static final String ARRAY = "array";
    static final String GROUP = "group";
    static final String CLOSEST = "closestInheritance";
    static final String READONLY = "readonly";
    static final String REMOVED = "removed";

    private ConfXml() { }

    static String nodeName(Element el)
    {
        return "md".equals(el.getNamespacePrefix()) ? "md:" + el.getName() : el.getName();
    }

    static Element newElement(String name)
    {
        return name.startsWith("md:") ? new Element(name.substring(3), MD) : new Element(name);
    }

    static void rename(Element el, String name)
    {
        el.setNamespace(name.startsWith("md:") ? MD : Namespace.NO_NAMESPACE);
        el.setName(name.startsWith("md:") ? name.substring(3) : name);
    }

    static Element child(Element el, String name)
    {
        for (Object o : el.getChildren())
        {
            if (nodeName((Element) o).equals(name)) return (Element) o;
        }
        return null;
    }

    /** Reads the file, puts the content of every md:include file into its node, and gives the
     *  element of the root node. */
    static Element read(XMLToResource resource, TreeContext ctx, Set<XMLToResource> included) throws ConfigException
    {
        Document doc = parse(resource);
        resolveIncludes(doc.getRootElement(), resource, ctx, included);
        Element effectiveRoot = child(doc.getRootElement(), "md:effectiveroot");
        Element root = effectiveRoot == null ? null : doc.getRootElement().getChild(effectiveRoot.getTextTrim());
        root = root == null ? doc.getRootElement() : root;
        ctx.m_reading = true; // notes the text of each file as read; write leaves the files that keep it
        try
        {
            write(root, resource, ctx, false);
        }
        finally
        {
            ctx.m_reading = false;
        }
        return root;
    }

    private static Document parse(XMLToResource resource) throws ConfigException
    {
        InputStream in = resource.getXMLInputStream();
        try
        {
            return new SAXBuilder().build(in);
        }
        catch (Exception e)
        {
            throw new ConfigException("Unable to read " + resource.getXMLLocation() + ": " + e.getMessage(), e);
        }
        finally
        {
            try { in.close(); } catch (Exception e) { }
        }
    }

    private static void resolveIncludes(Element el, XMLToResource resource, TreeContext ctx, Set<XMLToResource> included)
        throws ConfigException
    {
        Element include = child(el, NodeImpl.INCLUDE);
        if (include != null && include.getTextTrim().length() > 0)
        {
            resource = resource.createResource(include.getTextTrim());
            Document segment = parse(resource);
            included.add(resource);
            ctx.m_segments.put(el, resource);
            for (Object o : segment.getContent()) if (o instanceof Comment) el.addContent((Comment) ((Comment) o).clone());
            el.addContent(segment.getRootElement().removeContent());
        }
        for (Object o : new ArrayList(el.getChildren()))
        {
            resolveIncludes((Element) o, resource, ctx, included);
        }
    }

    /** Writes the tree under root to resource, and every segment to its own resource (or, when
     *  relocated, to the file its md:include names beside resource); a file whose text would be
     *  the same as when it was read or last written is left as it is. */
    static void write(Element root, XMLToResource resource, TreeContext ctx, boolean relocated) throws ConfigException
    {
        Document doc = root.getDocument();
        Element copy = export(doc.getRootElement(), ctx, false, relocated ? resource : null);
        copy.addNamespaceDeclaration(MD);
        Document out = new Document();
        for (Object o : doc.getContent())
        {
            if (o instanceof Comment) out.addContent((Comment) ((Comment) o).clone());
            else if (o instanceof Element) out.addContent(copy);
        }
        save(out, resource, ctx);
    }

    private static Element export(Element src, TreeContext ctx, boolean segmentRoot, XMLToResource base) throws ConfigException
    {
        Element copy = new Element(src.getName(), src.getNamespace());
        for (Object a : src.getAttributes()) copy.setAttribute((Attribute) ((Attribute) a).clone());
        XMLToResource segment = segmentRoot ? null : ctx.m_segments.get(src);
        if (segment != null && src.getParentElement() != null)
        {
            if (base != null) segment = base.createResource(child(src, NodeImpl.INCLUDE).getTextTrim());
            copy.addContent((Element) child(src, NodeImpl.INCLUDE).clone());
            Element segmentCopy = export(src, ctx, true, base);
            segmentCopy.removeChild(NodeImpl.INCLUDE.substring(3), MD);
            segmentCopy.addNamespaceDeclaration(MD);
            save(new Document(segmentCopy), segment, ctx);
            return copy;
        }
        for (Object o : src.getContent())
        {
            if (o instanceof Element) copy.addContent(export((Element) o, ctx, false, base));
            else if (o instanceof Text && ((Text) o).getTextTrim().length() > 0) copy.addContent(((Text) o).getTextTrim());
            else if (o instanceof Comment) copy.addContent((Comment) ((Comment) o).clone());
        }
        return copy;
    }

    private static void save(Document doc, XMLToResource resource, TreeContext ctx) throws ConfigException
    {
        String xml = new XMLOutputter(Format.getPrettyFormat()).outputString(doc);
        if (!xml.equals(ctx.m_written.put(resource.getXMLLocation(), xml)) && !ctx.m_reading) resource.saveXML(xml);
    }
}
