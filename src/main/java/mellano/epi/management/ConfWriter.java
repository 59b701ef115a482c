/*
 * Serializes an application's service settings into an XML management document: write emits the
 * root and application elements, then turns each settings map into one service element through
 * writeService. writeService first fetches and type-checks the attributes that the map's type
 * (Configurable, Serviceable or Schedulable) requires, prints them as service attributes, and
 * passes the remaining keys to writeAddlFields. writeAddlFields skips the keys in the matching
 * static prune map and writes one additional-field element per other key. Service names, class
 * names and additional-field names and values pass through escapeXml. All output goes to one
 * PrintStream, and write reports failures only through checkError at its end.
 */
package mellano.epi.management;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import mellano.epi.appserver.AppServerInfoFactory;

/**
 * Compile the MBeans into the XML format defined in EpiManagement.dtd.
 */
public class ConfWriter
{
    /**
     * A bare line feed, used whatever the platform's line separator is.
     */
    static final String NL = "\n";
    /**
     * The root element opens here, write ends its start tag with the appserver attribute, and it
     * stays open until FileFooter closes it, after the application element.
     */
    static final String FileHeader = "<?xml version=\"1.0\" standalone=\"no\" ?>" + NL + NL + "<epimgmt:epi-mgmt" + NL + "xmlns:epimgmt=\"(EPI Distribution)/lib/comp/base.jar!/mellano/epi/management/EpiManagement.dtd";
    static final String AppServerAttr = "\" appserver=\"";
    static final String FileFooter = "</epimgmt:epi-mgmt>" + NL;
    static final String AppHeader1 = "   <application name=\"";
    static final String AppHeader2 = "\">" + NL;
    static final String AppFooter = "   </application>" + NL;
    static final String DescElem1 = "      <description>";
    static final String DescElem2 = "</description>" + NL;
    /**
     * Only the keys matter: writeAddlFields tests them with containsKey, because every stored
     * value is null.
     */
    static final HashMap ConfPruneMap = new HashMap();
    static final HashMap ServPruneMap = new HashMap();
    static final HashMap SchedPruneMap = new HashMap();

    /**
     * The constructors fill these static maps on every construction. Putting the same keys again
     * leaves their contents unchanged, and all instances share them.
     */
    private PrintStream printStream;

    /**
     * Writes MBean definitions to the named file. In this
     * mode, errors are thrown as exceptions.
     *
     * @param fileName
     *            Name of the output file to receive the MBean definitions
     */
    public ConfWriter(String fileName) throws FileNotFoundException
    {
        ConfPruneMap.put("name",      null);
        ConfPruneMap.put("class",     null);
        ConfPruneMap.put("type",      null);
        ConfPruneMap.put("verbose",   null);

        ServPruneMap.put("name",      null);
        ServPruneMap.put("class",     null);
        ServPruneMap.put("type",      null);
        ServPruneMap.put("verbose",   null);
        ServPruneMap.put("auto-start", null);

        SchedPruneMap.put("name",       null);
        SchedPruneMap.put("class",      null);
        SchedPruneMap.put("type",       null);
        SchedPruneMap.put("verbose",    null);
        SchedPruneMap.put("auto-start", null);
        SchedPruneMap.put("delay",      null);
        SchedPruneMap.put("iterations", null);
        SchedPruneMap.put("period",     null);

        // FileOutputStream creates or truncates the named file, and throws FileNotFoundException
        // when it cannot be opened.
        printStream = new PrintStream(new FileOutputStream(fileName));
    }

    /**
     * Writes MBean definitions to printStream. In this
     * mode, errors are thrown as exceptions.
     *
     * @param printStream
     *            The stream to receive the MBean definitions
     */
    public ConfWriter(PrintStream printStream)
    {
        ConfPruneMap.put("name",      null);
        ConfPruneMap.put("class",     null);
        ConfPruneMap.put("type",      null);
        ConfPruneMap.put("verbose",   null);

        ServPruneMap.put("name",      null);
        ServPruneMap.put("class",     null);
        ServPruneMap.put("type",      null);
        ServPruneMap.put("verbose",   null);
        ServPruneMap.put("auto-start", null);

        SchedPruneMap.put("name",       null);
        SchedPruneMap.put("class",      null);
        SchedPruneMap.put("type",       null);
        SchedPruneMap.put("verbose",    null);
        SchedPruneMap.put("auto-start", null);
        SchedPruneMap.put("delay",      null);
        SchedPruneMap.put("iterations", null);
        SchedPruneMap.put("period",     null);

        // The caller keeps ownership of the stream. Nothing in this class closes it; write flushes
        // it when it checks for errors.
        this.printStream = printStream;
    }

    /**
     * Write the application with all its service definitions.
     */
    public void write(
                ArrayList appServices,
                String appName,
                String appDescription)
            throws ManagementException
    {
        // Header. ConfReader_1_0 builds and registers the appserver class named on the root and on
        // the application element, so both name the class of the registered AppServerInfo.
        String appServer = AppServerInfoFactory.get().getClass().getName();
        // AppHeader2 closes the root start tag that FileHeader leaves open, giving
        // appserver="<class>"> followed by a newline.
        printStream.print(FileHeader + AppServerAttr + appServer + AppHeader2);

        // Application name and description
        printStream.print(AppHeader1 + escapeXml(appName) + AppServerAttr + appServer + AppHeader2);
        // A null description omits the description element entirely, but an empty string still
        // writes an empty one.
        if(appDescription != null) {
            printStream.print(DescElem1 + escapeXml(appDescription) + DescElem2);
        }

        // MBean specs
        for(int i = 0; i < appServices.size(); i++) {
            // Every list entry must be a HashMap; any other type fails this cast with
            // ClassCastException.
            HashMap hashMap = (HashMap) appServices.get(i);
            writeService(hashMap);
        }

        // Footer.
        printStream.print(AppFooter);
        printStream.print(FileFooter);
        // PrintStream never throws IOException from print, so this flush-and-check is the only
        // point where a failure in any earlier write becomes visible.
        if(printStream.checkError()) {
            throw new ManagementException("Error writing the MBean definitions");
        }
    }

    /**
     * Returns the Boolean stored under hashKeyStr, or throws a ManagementException built from
     * expMsgNum, the service name and the key when it is absent. A value of another type fails the
     * cast with ClassCastException.
     */
    private Boolean mapGetBool(
                    String    svcNameStr,
                    int       expMsgNum,
                    HashMap   hashMap,
                    String    hashKeyStr)
            throws ManagementException
    {
        Boolean retval = (Boolean)hashMap.get(hashKeyStr);
        if(retval == null) {
            String msg = Msg.def.get(expMsgNum, svcNameStr, hashKeyStr);
            throw new ManagementException(msg);
        }
        return retval;
    }

    /**
     * Same contract as mapGetBool, for Long values.
     */
    private Long mapGetLong(
                    String    svcNameStr,
                    int       expMsgNum,
                    HashMap   hashMap,
                    String    hashKeyStr)
            throws ManagementException
    {
        Long retval = (Long)hashMap.get(hashKeyStr);
        if(retval == null) {
            String msg = Msg.def.get(expMsgNum, svcNameStr, hashKeyStr);
            throw new ManagementException(msg);
        }
        return retval;
    }

    /**
     * Same contract as mapGetBool, for String values.
     */
    private String mapGetStr(
                    String    svcNameStr,
                    int       expMsgNum,
                    HashMap   hashMap,
                    String    hashKeyStr)
            throws ManagementException
    {
        String retval = (String)hashMap.get(hashKeyStr);
        if(retval == null) {
            String msg = Msg.def.get(expMsgNum, svcNameStr, hashKeyStr);
            throw new ManagementException(msg);
        }
        return retval;
    }

    private void writeService(HashMap hashMap)
        throws ManagementException
    {
        HashMap pruneMap=null;
        Object[] arguments=null;
        String fmtStr1, fmtStr2;
        // The service name is not yet known at this point, so "unknown" stands in its place in the
        // message if "name" itself is missing.
        String svcNameStr = mapGetStr("unknown", Msg.expConfMissingAtrCN, hashMap, "name");
        String clsNameStr = mapGetStr(svcNameStr, Msg.expConfMissingAtrCN, hashMap, "class");
        String typeStr =    mapGetStr(svcNameStr, Msg.expConfMissingAtrCN, hashMap, "type");
        Boolean verboseBool = mapGetBool(svcNameStr, Msg.expConfMissingAtrCN, hashMap, "verbose");
        Boolean autoStartBool = null;
        // compareTo(...) == 0 is a case-sensitive equality test. auto-start is required only for
        // the Schedulable and Serviceable types.
        if(typeStr.compareTo("Schedulable") == 0 || typeStr.compareTo("Serviceable") == 0) {
            autoStartBool = mapGetBool(svcNameStr, Msg.expServMissingAtrCN, hashMap, "auto-start");
        }

        Long delayLong = null;
        Long itersLong = null;
        Long periodLong = null;
        // All lookups finish before anything is printed for this service, so a missing attribute
        // throws before any part of its element is written.
        if(typeStr.compareTo("Schedulable") == 0) {
            delayLong = mapGetLong(svcNameStr, Msg.expSchedMissingAtrCN, hashMap, "delay");
            itersLong = mapGetLong(svcNameStr, Msg.expSchedMissingAtrCN, hashMap, "iterations");
            periodLong = mapGetLong(svcNameStr, Msg.expSchedMissingAtrCN, hashMap, "period");
        }

        // Escaping comes after validation. typeStr is not escaped, but only one of the three
        // literal type names can reach the output.
        svcNameStr = escapeXml(svcNameStr);
        clsNameStr = escapeXml(clsNameStr);
        if(typeStr.compareTo("Configurable") == 0) {
            pruneMap = ConfPruneMap;
            fmtStr1=
                    "      <service enabled=\"true\" {0}=\"{1}\" {2}=\"{3}\"" + NL +
                    "               {4}=\"{5}\" {6}=\"{7}\">" + NL;
            arguments =
                new Object[] {"name", svcNameStr,
                              "class", clsNameStr,
                              "type", typeStr,
                              "verbose", verboseBool,
                             };
            // For name Log, class a.B and verbose true this prints <service enabled="true"
            // name="Log" class="a.B", then a line with type="Configurable" verbose="true">. None
            // of the patterns contains a single quote, which MessageFormat would treat as quoting.
            printStream.print(MessageFormat.format(fmtStr1, arguments));
        }
        else if(typeStr.compareTo("Serviceable") == 0) {
            pruneMap = ServPruneMap;
            fmtStr1=
                    "      <service enabled=\"true\" {0}=\"{1}\" {2}=\"{3}\"" + NL +
                    "               {4}=\"{5}\" {6}=\"{7}\"" + NL +
                    "               {8}=\"{9}\">" + NL;
            arguments =
                new Object[] {"name", svcNameStr,
                              "class", clsNameStr,
                              "type", typeStr,
                              "verbose", verboseBool,
                              "auto-start", autoStartBool,
                             };
            printStream.print(MessageFormat.format(fmtStr1, arguments));
        }
        else if(typeStr.compareTo("Schedulable") == 0) {
            pruneMap = SchedPruneMap;
            // The Schedulable pattern leaves the start tag open, without a closing >, and fmtStr2
            // adds the numeric attributes and closes it. The two prints below must stay in this
            // order.
            fmtStr1=
                    "      <service enabled=\"true\" {0}=\"{1}\" {2}=\"{3}\"" + NL +
                    "               {4}=\"{5}\" {6}=\"{7}\"" + NL +
                    "               {8}=\"{9}\"" + NL;
            fmtStr2=
                    "               {0}=\"{1,number,#}\" {2}=\"{3,number,#}\"" + NL +
                    "               {4}=\"{5,number,#}\">" + NL;
            arguments =
                new Object[] {"name", svcNameStr,
                              "class", clsNameStr,
                              "type", typeStr,
                              "verbose", verboseBool,
                              "auto-start", autoStartBool,
                             };
            printStream.print(MessageFormat.format(fmtStr1, arguments));
            // The number,# format writes these Longs without digit grouping, so 60000 stays 60000.
            arguments =
                new Object[] {"delay", delayLong,
                              "iterations", itersLong,
                              "period", periodLong,
                             };
            printStream.print(MessageFormat.format(fmtStr2, arguments));
        }
        else {
            // Any type other than the three handled above is rejected here. When that happens, no
            // service element has been started.
            throw new ManagementException(Msg.def.get(Msg.expConfMissingAtrCN, svcNameStr, "type"));
        }

        // The additional fields are written while the service start tag is still open, so they
        // become children of this element.
        writeAddlFields(hashMap, pruneMap);
        printStream.print("      </service>" + NL);
    }

    private void writeAddlFields(
                        HashMap hashMap,
                        HashMap pruneMap)
            throws ManagementException
    {
        Object valueObj;
        Set keySet = hashMap.keySet();
        Iterator iter = keySet.iterator();
        while(iter.hasNext()) {
            String keyStr = (String)iter.next();
            // HashMap iteration order is unspecified, so additional-field elements come out in
            // hash order. A Configurable map's auto-start key, if present, is not pruned and is
            // written as an additional field.
            if(!pruneMap.containsKey(keyStr)) {
                valueObj = hashMap.get(keyStr);
                writeAddlField(keyStr, valueObj);
            }
        }
    }

    /**
     * A ComplexObj yields its elements' toString values joined by commas, so elements "a" and 5
     * give "a,5". An empty ComplexObj gives null. Any other non-null value yields its own
     * toString.
     */
    private String getValInfo(Object obj)
    {
        String info=null;
        if(obj instanceof ComplexObj) {
            ComplexObj complexObj = (ComplexObj)obj;
            Object[] objAr = complexObj.getObjAr();
            if(objAr.length > 0) {
                info = objAr[0].toString();
            }
            for(int i = 1; i < objAr.length; i++) {
                info = info + "," + objAr[i].toString();
            }
        }
        else {
            info = obj.toString();
        }
        return info;
    }

    /**
     * Parallel to getValInfo, but with class names instead of values: a ComplexObj holding "a" and
     * 5 gives "java.lang.String,java.lang.Integer".
     */
    private String getTypeInfo(Object obj)
    {
        String info=null;
        if(obj instanceof ComplexObj) {
            ComplexObj complexObj = (ComplexObj)obj;
            Object[] objAr = complexObj.getObjAr();
            if(objAr.length > 0) {
                info = objAr[0].getClass().getName();
            }
            for(int i = 1; i < objAr.length; i++) {
                info = info + "," + objAr[i].getClass().getName();
            }
        }
        else {
            info = obj.getClass().getName();
        }
        return info;
    }

    /**
     * An Object[] value becomes one value element per row, with isArray true. Any other value
     * becomes a single value element, with isArray false.
     */
    private void writeAddlField(
                        String nameStr,
                        Object obj)
    {
        String typeStr=null;
        String valStrAr[]=null;
        boolean isArray=false;
        if(obj instanceof Object[]) {
            isArray = true;
            Object objAr[] = (Object[])obj;
            valStrAr = new String[objAr.length];
            for (int rowIter=0; rowIter < objAr.length; rowIter++) {
                Object rowObj = objAr[rowIter];
                // The type attribute comes only from row 0. For example, {Integer 1, Integer 2}
                // gives type java.lang.Integer and two value elements.
                if (rowIter == 0)
                    typeStr = getTypeInfo(rowObj);
                valStrAr[rowIter]= getValInfo(rowObj);
            }
        } else {
            isArray = false;
            typeStr = getTypeInfo(obj);
            valStrAr = new String[1];
            valStrAr[0] = getValInfo(obj);
        }

        String addlFieldStr1=
                "         <additional-field {0}=\"{1}\" {2}=\"{3}\" {4}=\"{5}\">" + NL;
        String addlFieldStr2=
                "         </additional-field>" + NL;
        String addlValueStr=
                "            <value>{0}</value>" + NL;
        // The isArray Boolean is formatted as true or false.
        Object[] arguments =
            new Object[] {"name", escapeXml(nameStr),
                            "type", typeStr,
                            "isArray", isArray ? Boolean.TRUE : Boolean.FALSE,
                            };
        printStream.print(MessageFormat.format(addlFieldStr1, arguments));
        for (int i=0; i < valStrAr.length; i++){
            arguments =
                new Object[] {escapeXml(valStrAr[i]),
                             };
            printStream.print(MessageFormat.format(addlValueStr, arguments));
        }
        // The closing pattern has no placeholders, so the leftover arguments are ignored.
        printStream.print(MessageFormat.format(addlFieldStr2, arguments));
    }

    /**
     * Replaces &, <, > and " with entities, so Tom & "Jerry" becomes Tom &amp; &quot;Jerry&quot;.
     * Apostrophes pass through, and every attribute here is delimited by double quotes. Null input
     * returns null.
     */
    private static String escapeXml(String s)
    {
        if(s == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer(s.length());
        for(int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch(c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
