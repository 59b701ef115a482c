package mellano.epi.xml.internal;

import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;
import mellano.epi.xml.ChainableSaxException;
import mellano.epi.xml.DatFormatException;
import mellano.epi.xml.DatXmlReader;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
  This class implements the ContentHandler interface and is used
  internally by DatXmlReader.  It is not designed to be called directly.
  This class simply makes the proper callbacks to DatXmlReader for each XML event
 */


public class DatContentHandler extends DefaultHandler
{

  // vars
  private DatXmlReader handler = null;  // callback object
  /**
   * The object on top is passed as the parent to the next handleElement call.
   */
  private Stack        stack   = new Stack();    // callback stack
  /**
   * The stack's size when each open element started, so its end pops only what its start pushed.
   */
  private Stack        depths  = new Stack();
  /**
   * Holds the last name attribute seen on a non-item element; item elements reuse it.
   */
  private String       lastTag = null;  // tag's attribute name

  private StringBuffer buffer = new StringBuffer ();  // string buffer
  private boolean catchInvalidValues = false;

  /**
   * The text of up to 10 recent start tags, used only in error messages.
   */
  private ArrayList    window = new ArrayList(); // 10 prev objs

  private static final Log log = LogManagerFactory.get().find(DatContentHandler.class);


  public DatContentHandler(DatXmlReader cbhandler, boolean handleInvalidValue)
  {
    handler = cbhandler;
    catchInvalidValues = handleInvalidValue;
  }

  private String getStack()
  {
    StringBuffer buf = new StringBuffer();
    if (!stack.empty())
    {
      buf.append(Msg.def.get(Msg.msgCurrObjectCN));
      buf.append(stack.peek().getClass().getName());
      buf.append("\n");
    }
    Iterator it = window.iterator();
    while(it.hasNext())
    {
      buf.append((String)it.next());
      buf.append("\n");
    }
    buf.append("\n");
    return buf.toString();
  }

  private void addToWindow(String qName, Attributes atts, String text)
  {
    // Drops the oldest entry so the window never holds more than 10.
    if(window.size() + 1> 10)
    {
      window.remove(0);
    }

    StringBuffer buf = new StringBuffer();
    buf.append("<");
    buf.append(qName);
    buf.append(" ");

    if(atts != null)
    {
      for(int ndx = 0; ndx < atts.getLength(); ndx++)
        {
          buf.append(atts.getLocalName(ndx));
          buf.append("=\"");
          buf.append(atts.getValue(ndx));
          buf.append("\"");
          buf.append(" ");
        }
    }

    buf.append(">");

      // Text is supplied only for a failing item, so the tag is closed here.
      if(text != null)
    {
      buf.append(text);
      buf.append("</");
      buf.append(qName);
      buf.append(">");
    }
    if(log.canLogDebug() && qName.equals("object"))
    {
      log.debug(buf.toString());
    }
      window.add(buf.toString());
  }

  // CONTENT HANDLER METHODS ///////////////////////////////

  public void characters (char ch[], int start, int length)
  throws SAXException
  {
    // append to string buffer
    for (int ndx = start; ndx < (start + length); ndx++)
      buffer.append(ch[ndx]);
    return;
  }

  public void endElement(String nameSpaceURI,
             String localName,
             String qname)
             throws SAXException
  {
    try
    {
      //  get all content

      if (buffer.length() > 0)
      {
        // Text may arrive over several characters calls and is trimmed once here; whitespace-only
        // text is not passed on but still clears the buffer.
        String str = buffer.toString().trim();
        if (!stack.empty() && str.length()>0)
          handler.handleTextData(str, stack.peek(), lastTag);
        buffer.delete(0, buffer.length());
      }
      else if (!stack.empty())
      {
        //Takes care of empty tags.
       handler.handleEmptyTextData(stack.peek(), lastTag, qname);
        }
      handler.endElement(localName);
      if (stack.size() > ((Integer)depths.pop()).intValue())
        stack.pop();
    }
    catch (DatFormatException e)
    {
      // The buffer still holds the failing text, because clearing it is skipped when
      // handleTextData throws.
      if (localName.equals("item"))
        addToWindow(localName, null, buffer.toString());
      // With catchInvalidValues set, a DatFormatException is logged and the element still ends
      // as on the normal path; other exceptions always abort.
      if(!catchInvalidValues)
        throw new ChainableSaxException(getStack(), e);
      else
      {
        log.error(getStack(), e);
        buffer.delete(0, buffer.length());
        handler.endElement(localName);
        if (stack.size() > ((Integer)depths.pop()).intValue())
          stack.pop();
      }
    }
    catch (Exception e)
    {
      if (localName.equals("item"))
        addToWindow(localName, null, buffer.toString());
      throw new ChainableSaxException(getStack(), e);
    }
  }

  public void startElement (String namespaceURI,
                String localName,
                String qName,
                Attributes atts)
                throws SAXException
  {
    //attr name for gprim PCDATA element must be set with the
    //tag(this is used for error messages)
    //This is done because when GPrim does a getTagName it
    //will check for this value.
    //lastTag is used for all other elements.
    if(!localName.equals("item"))
    {
      // An element without a name attribute keeps the previous lastTag.
      String ntag = handler.getAttributeValue(atts,"name");
      if (ntag != null)
              lastTag = ntag;

    }

    // Any text read before this child tag is discarded.
    buffer.delete(0, buffer.length());  // clear buffer
    depths.push(Integer.valueOf(stack.size()));
    //add to window of 10 objects if not a list of items
    try
    {

      // Items enter the window only when they fail, in endElement.
      if (!localName.equals("item"))
      {
        addToWindow(qName, atts, null);
      }

      Object obj = null;
      if (stack.empty())
      {
        obj = handler.handleElement(localName, null, lastTag, atts);
      }
      else
        obj = handler.handleElement(localName, stack.peek(), lastTag, atts);

      // A null result is not pushed, so the parent stays on top.
      if (obj != null)
        stack.push(obj);

    }
    catch (DatFormatException e)
    {
      if(!catchInvalidValues)
        throw new ChainableSaxException(getStack(), e);
      else
        log.error(getStack(), e);
    }
    catch (ClassNotFoundException e)
    {
      // errors
      throw new ChainableSaxException(getStack(), e);
    }
    catch (Exception e)
    {
      // better give stack-trace if this is unexpected!
      throw new ChainableSaxException(getStack(), e);
    }

    // always return

    return;
  }

}
