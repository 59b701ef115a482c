/*
 * Records a per-thread XML trace of data-map, pagination and value-map work. Each thread gets its
 * own MapTracer in a ThreadLocal between startTrace() and endTrace(). The static trace(...) entry
 * points do nothing until some thread has started tracing and the calling thread holds a tracer.
 * Paired start/end calls open a TraceNode from the shared factory, append XML lines to its buffer,
 * then move currNode back to the node returned by getRootNode(). complete() closes any nodes still
 * open and returns the XML header plus the content of the last node reached.
 */
package mellano.epi.datamanager;

import mellano.epi.reflect.Attribute;
import mellano.epi.reflect.AttributeAccessor;
import mellano.epi.xml.internal.XmlLayout;

import java.util.Arrays;
import java.util.Comparator;

/**
 * One instance per traced thread; instances are only reached through the ThreadLocal, so currNode
 * is touched by one thread.
 */
public class MapTracer
{
    /**
     * Orders attributes by name, with null entries first, so source and target lists print in a
     * stable order.
     */
    private static final Comparator attributeComparatorCN = new AttributeComparator();
    /**
     * Holds the current thread's MapTracer, or null when that thread is not tracing.
     */
    private static final ThreadLocal traceTLS = new ThreadLocal();
    private final static String startTraceTagCN = "<Trace>";
    private final static String endTraceTagCN = "</Trace>";
    private final static String xmlHeader = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>";
    /**
     * Shared by all threads; setTraceNodeCreator swaps it, and only nodes created after that use
     * the new factory.
     */
    private static TraceNodeCreator nodeFactory = new TraceNodeCreator();
    /**
     * Node that receives appended lines; nested start calls create a node under it, and end calls
     * move it back.
     */
    private TraceNode currNode = null;
    /**
     * Fast global check for the static trace methods; once set it is never cleared, so later calls
     * fall through to the ThreadLocal lookup.
     */
    private volatile static boolean isTracingInitiated = false;


    /**
     * Returns the MapTracer of the current thread, or null if tracing has not been started on it.
     * @return the MapTracer of the current thread.   
     */
    protected static MapTracer getMapTracer()
    {
        return (MapTracer)traceTLS.get();
    }

    /**
     * Starts a fresh trace on the calling thread; a trace already in progress is finished and its
     * XML printed to standard output, not returned.
     */
    public static void startTrace()
    {

        MapTracer trace = getMapTracer();
        if(trace != null)
        {
            String oldTrace = endTrace();
            System.out.println("Old tracer: " + oldTrace);
        }

        traceTLS.set(new MapTracer());
        if(!isTracingInitiated)
            isTracingInitiated = true;
    }
    

    /**
     * Detaches the tracer before completing it, so later trace calls on this thread are ignored;
     * returns null if tracing was never started here.
     */
    public static String endTrace()
    {
        MapTracer trace = getMapTracer();
        traceTLS.set(null);
        if(trace != null)
            return trace.complete();
        return null;
    }

    /**
     * With done false, opens a DataMap element; with done true, closes the one most recently
     * opened, so each call must be paired in nesting order.
     */
    public static void trace(DataMap map, Class srcCls, Class trgCls, boolean done)
    {
        if(!isTracingInitiated)
            return;
        MapTracer trace = getMapTracer();
        if(trace == null)
            return;
        if (done) trace.endTrace(map);
        else trace.startTrace(map,srcCls,trgCls);
    }

    /**
     * Same pairing rule for a Pagination element; input must be non-null when opening, since its
     * length is recorded.
     */
    public static void trace(DataMap map,Object[] input,int pageSize, int pageNumber, boolean done)
    {
        if(!isTracingInitiated)
            return;
        MapTracer trace = getMapTracer();
        if(trace == null)
            return;
        if (done) trace.endTrace(map,input);
        else trace.startTrace(map,input,pageSize,pageNumber);
    }


    /**
     * Package-private entry for value-map tracing; pairs startTrace(vm, src, dir) with
     * endTrace(vm, trg, dir).
     */
    static void trace(ValueMap vm,Object obj,Direction dir,boolean done)
    {
        if(!isTracingInitiated)
            return;
        MapTracer trace = getMapTracer();
        if(trace == null)
            return;
        if (done) trace.endTrace(vm,obj,dir);
        else trace.startTrace(vm,obj,dir);
    }

    public static void trace(String userInfo)
    {
        if(!isTracingInitiated)
            return;
        // A null message is dropped before the thread lookup.
        if(userInfo == null)
            return;
        MapTracer trace = getMapTracer();
        if(trace == null)
            return;
        trace.addInfo(userInfo);
    }


    public static void trace(Object input, int index, boolean value)
    {
        if (!isTracingInitiated)
            return;
        MapTracer trace = getMapTracer();
        if(trace != null)
            trace.addInfo(input,index,value);
    }

    /**
     * Writes a PageCondition line only while a node is open; with no open node the call is
     * silently dropped.
     */
    protected void addInfo(Object input, int index, boolean value)
    {
        if(currNode != null)
        {
            StringBuffer buf = currNode.getContent();
            currNode.addLine();buf.append("   ");
            buf.append("<PageCondition");
            buf.append(" arrayIndex=\"").append(index);
            buf.append("\" value=\"").append(value);
            buf.append("\" />");
        }
    }

    protected void addInfo(String info)
    {
        if(currNode != null)
        {
            StringBuffer buf = currNode.getContent();
            currNode.addLine();buf.append("   ").append(startTraceTagCN);
            // The text is XML-filtered before being wrapped in Trace tags.
            buf.append(convertToSupportedData(info)).append(endTraceTagCN);
        }
    } 


    protected void startTrace(DataMap map, Class srcCls, Class trgCls)
    {
        // The node is labelled with the map name and created under the current node, which may be
        // null for the first element.
        currNode = nodeFactory.create(currNode,map.getName());
        StringBuffer buf = currNode.getContent();
        currNode.addLine();
        buf.append("<DataMap name=\"").append(map.getName());
        buf.append("\" sourceClass=\"").append(srcCls.getName());
        buf.append("\" targetClass=\"").append(trgCls.getName()).append("\">");
    }

    /**
     * Needs a node opened by a matching startTrace on this tracer; currNode is not null-checked.
     */
    protected void endTrace(DataMap map)
    {
        // Marks the node done before appending the closing tag, so complete() will not try to
        // close it again.
        currNode.done();   
        currNode.addLine();
        currNode.getContent().append("</DataMap>");
        // Steps back out to the enclosing node; if none is returned, currNode stays on this node.
        TraceNode rootNode = currNode.getRootNode();
        if(rootNode != null) currNode = rootNode;
    }

    protected void startTrace(DataMap map,Object[] input, int pageSize, int pageNumber)
    {
        currNode = nodeFactory.create(currNode,map.getName());
        StringBuffer buf = currNode.getContent();
        currNode.addLine();
        buf.append("<Pagination dataMap=\"").append(map.getName());
        buf.append("\" arrayLength=\"").append(input.length);
        buf.append("\" pageSize=\"").append(pageSize);
        buf.append("\" pageNumber=\"").append(pageNumber).append("\">");
    }

    protected void endTrace(DataMap map,Object[] input)
    {
        currNode.done();   
        currNode.addLine();
        currNode.getContent().append("</Pagination>");
        TraceNode rootNode = currNode.getRootNode();
        if(rootNode != null) currNode = rootNode;
    }

    protected void startTrace(ValueMap vm,Object src, Direction dir)
    {
        // Builds the node label as applier, the two method indexes, then the source class and hex
        // hash code; for example applier "A", indexes 2 and 5, and hashCode 255 give "A[2][5] -
        // pkg.Cls@ff".
        StringBuffer vmId = new StringBuffer(String.valueOf(vm.getValueMapApplier()));
        vmId.append('[').append(vm.getToBizMethodIndex());
        vmId.append("][").append(vm.getToIntermediateMethodIndex()).append("] - ");
        vmId.append(src.getClass().getName()).append('@');
        vmId.append(Integer.toHexString(src.hashCode()));

        currNode = nodeFactory.create(currNode,vmId.toString());
        StringBuffer buf = currNode.getContent();
        currNode.addLine();
        buf.append("<ValueMap direction=\"").append(dir).append("\">");

        currNode.addLine();
        buf.append("   ").append("<SourceAttributes>");

        Attribute[] srcAtrs;
        // Going intermediate-to-business reads the intermediate attributes from the source; any
        // other direction reads the business ones.
        if(dir == Direction.intermediateToBizCN)
            srcAtrs = vm.getAllIntermediateAtrs();
        else
            srcAtrs = vm.getAllBizAtrs();
        int n = srcAtrs.length;
        // Sorts the array returned by the value map itself, in place.
        if(n > 1)
            Arrays.sort(srcAtrs,attributeComparatorCN);
        for(int i = 0; i < n; i++)
        {
            currNode.addLine();
            buf.append("   ").append("   ");
            Attribute atr = srcAtrs[i];
            // A null attribute entry is still written, with name NULL and no value.
            if(atr == null)
                buf.append("<Attribute name=\"NULL\" />");
            else
            {
                AttributeAccessor aa = atr.getAccessor();
                if(aa == null)
                {
                    buf.append("<Attribute name=\"").append(atr.getName());
                    buf.append("\" value=\"NULL\" />");
                }
                else
                {
                    // Reads the live value from the source object through the accessor, then makes
                    // it XML-printable.
                    Object val = aa.get(src);
                    val = convertToSupportedData(val);
                    buf.append("<Attribute name=\"").append(atr.getName());
                    buf.append("\" value=\"").append(val).append("\" />");
                }
            }
        }
        currNode.addLine();
        buf.append("   ").append("</SourceAttributes>");
    }

    protected void endTrace(ValueMap vm,Object trg, Direction dir)
    {
        currNode.done();   
        Attribute[] trgAtrs;
        // Targets are the opposite side from the one startTrace read: business attributes when
        // going intermediate-to-business.
        if(dir == Direction.intermediateToBizCN)
            trgAtrs = vm.getAllBizAtrs();
        else
            trgAtrs = vm.getAllIntermediateAtrs();

        StringBuffer buf = currNode.getContent();
        currNode.addLine();
        buf.append("   ").append("<TargetAttributes>");
        int n = trgAtrs.length;
        if(n > 1)
            Arrays.sort(trgAtrs,attributeComparatorCN);
        for(int i = 0; i < n; i++)
        {
            currNode.addLine();
            buf.append("   ").append("   ");
            Attribute atr = trgAtrs[i];
            if(atr == null)
                buf.append("<Attribute name=\"NULL\" />");
            else
            {
                AttributeAccessor aa = atr.getAccessor();
                if(aa == null)
                {
                    buf.append("<Attribute name=\"").append(atr.getName());
                    buf.append("\" value=\"NULL\" />");
                }
                else
                {
                    Object val = aa.get(trg);
                    val = convertToSupportedData(val);
                    buf.append("<Attribute name=\"").append(atr.getName());
                    buf.append("\" value=\"").append(val).append("\" />");
                }
            }
        }
        currNode.addLine();
        buf.append("   ").append("</TargetAttributes>");
        currNode.addLine();
        buf.append("</ValueMap>");

        TraceNode rootNode = currNode.getRootNode();
        if(rootNode != null) currNode = rootNode;
    }

    /**
     * Walks outward from currNode, marking each unfinished node done, until it meets a finished
     * node or the chain ends. The content of the node where the walk stops is returned with the
     * XML header prepended.
     */
    protected String complete()
    {
        if(currNode != null)
        {
            while(!currNode.isDone())
            {
                currNode.done();
                TraceNode rootNode = currNode.getRootNode();	
                if(rootNode == null)
                    break;
                else			 
                    currNode = rootNode;
            }
            return xmlHeader + currNode.getContent().toString();
        }
        else
            return null;
    }


    /**
     * Makes a value printable in XML. Non-primitive arrays become Lists so they print as [a, b];
     * for String[] each non-null element is filtered first, but elements of other object arrays
     * are not. Primitive arrays are returned unchanged, and any other non-null value is turned
     * into a String and filtered. Null stays null.
     */
    protected static Object convertToSupportedData(Object data)
    {
        if(data != null)
        {
            Class cls = data.getClass();
            if(cls.isArray())
            {
                Class compType = cls.getComponentType();
                if(!compType.isPrimitive())
                {
                    if(compType == String.class)
                    {
                        String[] strList = new String[((String[])data).length];
                        for(int i =0; i < strList.length; i++)
                        {
                            String strElem = ((String[])data)[i];
                            strList[i] = strElem != null ? XmlLayout.filter(strElem) : null; 
                        }
                        data = Arrays.asList(strList);
                    }
                    else
                    {
                        // Elements are left as they are; only the List's string form is printed
                        // later.
                        data = Arrays.asList((Object[])data);
                    }
                }
            }
            else if(cls == String.class)
                data = XmlLayout.filter((String)data);
            else
                data = XmlLayout.filter(String.valueOf(data));
        }
        return data;
    }



    private static class AttributeComparator implements Comparator
    {
        public int compare(Object o1, Object o2)
        {
            // Nulls sort first: (null, a) gives -1, (a, null) gives 1, and (null, null) gives 0.
            if(o1 == null || o2 == null)
                return o1 == null ? (o2 == null ? 0 : -1) : 1;
            return ((Attribute)o1).getName().compareTo(((Attribute)o2).getName());
        }

        /**
         * All instances compare equal, matching the constant hashCode below.
         */
        public boolean equals(Object obj)
        {
            if(obj instanceof AttributeComparator)
                return true;
            return false;
        }

        public int hashCode()
        {
            return 0;
        }

    }

    /**
     * Replaces the factory for every thread.
     */
    public static void setTraceNodeCreator(TraceNodeCreator factory)
    {
        nodeFactory = factory;
    }

}
