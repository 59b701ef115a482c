package mellano.epi.reflect;

import org.jdom.Element;

import java.util.Map;

/**
 *<pre>
 * Purpose:  Common interface for objects that can dump their content into XML.
 *</pre>
 *
 */
public interface XmlDebugObject extends DebugObject
{
/**
 *<pre>
 *  Dumps the content of an object into XML.
 *</pre>
 * @param  params - to control dumping.
 * @return Element
 */
  public Element dumpObject(Map params) throws Throwable;
}
