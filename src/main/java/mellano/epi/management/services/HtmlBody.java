/*
 * Builds an HTML page as text in a buffer, through small append methods that each write one tag or
 * tag pair. makePage emits the html, title and body wrapper around whatever an HtmlBodyCreator
 * appends, and toString returns the text so far. Text and attribute values are inserted as given,
 * so callers escape them where needed. Besides the buffer, the only state is the list nesting
 * depth shared by startUl and endUl.
 */
package mellano.epi.management.services;

import mellano.epi.management.ManagementException;

public class HtmlBody
{
 /**
  * List nesting depth: 0 outside any list, raised by startUl to at most 2.
  */
 private int ulLevel = 0;
 private StringBuffer hb;

 public HtmlBody()
 {
  hb = new StringBuffer();
 }

 public void appendInput( String name, String value)
 {
  hb.append("<TD><INPUT TYPE=\"SUBMIT\" NAME=\""+name+"\"  VALUE=\""+value+"\"></TD>"+"\n");
 }

 public void append( String text)
 {
  hb.append(text);
 }

 public void appendPre( String text) 
 {
  hb.append("<PRE>"+text+"</PRE>");
 }

 public void startBold()       { hb.append("<b>");}
 public void endBold()       { hb.append("</b>");}
 public void appendBold( String text)  {startBold(); append(text); endBold();}
 
 public void startItalics() {hb.append("<i>");}
 public void endItalics() {hb.append("</i>");}
 public void appendItalics( String text) {startItalics(); append(text); endItalics();}
 
 public void startTD()       {hb.append("<TD>");}
 public void endTD()       {hb.append("</TD>");}

 
 public void appendHl()           {hb.append("<HR>\n");}
 /**
  * The form posts to "/" plus the given name.
  */
 public void startForm(String name)      {hb.append("<FORM ACTION=/"+name+" METHOD=POST>"+"\n");}
 public void endForm()        {hb.append("</FORM>\n");}
 public void startTable()       {hb.append("<TABLE>\n");}
 public void startTR()       {hb.append("<TR>");}
 public void endTR()       {hb.append("</TR>\n");}
 public void endTable()       {hb.append("</TABLE>\n");}
 public void appendTL(String line)      {hb.append("<TD>"+line+"</TD>");}
 public void appendTLV(String name, String value) {hb.append("<TD><INPUT TYPE=\"text\" NAME=\""+name+"\"  VALUE=\""+value+"\"></TD>");}
 
 public void appendTLVPwd(String name, String value) {hb.append("<TD><INPUT TYPE=\"password\" NAME=\""+name+"\"  VALUE=\""+value+"\"></TD>");}
 
 public void appendCheckBox(String name, String value, String text, boolean bchecked) 
 {
     hb.append("<TD><INPUT TYPE=\"CHECKBOX\" NAME=\""+name+"\"  VALUE=\""+value+"\"");
     if (bchecked) hb.append(" CHECKED");
     hb.append("> "+text+"</TD>");
 }
 
 public void appendTitle(String title)    {hb.append("<TITLE>"+title+" </TITLE>"+"\n");}
 /**
  * Links are written with href "/" plus ref, so a ref of "?Page=X" becomes "/?Page=X".
  */
 public void appendLiRef(String title, String ref)  {hb.append("<LI> <A HREF=\"/"+ref+"\">"+title+"</a>"+"\n");}
 public void appendRef(String title, String ref)  {hb.append("<A HREF=\"/"+ref+"\">"+title+"</a>"+"\n");}
 public void appendRefFontSize(String title, String ref, int fontSize)  {hb.append("<A HREF=\"/"+ref+"\"><font size=\""+Integer.toString(fontSize)+"\">"+title+"</font></a>"+"\n");}
 public void appendHead4(String head)     {hb.append("<H4>"+ head + "</H4>" + "\n");}
 public void appendHead4Center(String head)    {hb.append("<H4 align=\"center\">"+ head + "</H4>" + "\n");}
 /**
  * This emits an H2 heading, as does appendHead1Center.
  */
 public void appendHead1(String head)     {hb.append("<H2>"+ head + "</H2>" + "\n");}
 public void appendHead1Center(String head)    {hb.append("<H2 align=\"center\">"+ head + "</H2>" + "\n");}
 public void appendHead1HRef(String head, String ref) {hb.append("<A HREF=\"/"+ref+"\"><H2>"+ head + "</H2></a>" + "\n");}

 /**
  * With bAddPageJump the select calls pagejump on change, which needs appendFunctionPageJump on
  * the same page.
  */
 public void beginSelect(String selectName, boolean bAddPageJump)
 {
  hb.append("<SELECT NAME=\""+selectName+"\" ");
  if (bAddPageJump) 
  {
   hb.append("ONCHANGE=\"pagejump(this.options[this.selectedIndex].value)\"");
  }
  hb.append(">\n");
 }
 /**
  * The first argument is the visible text and the second is the submitted VALUE.
  */
 public void addSelectOption(String value, String name, boolean selected)
 {
    hb.append("<OPTION ");
    if (selected) hb.append("selected ");
    hb.append(" VALUE=\""+name+"\">"+value+"\n");
 }
 public void endSelect()
 {
   hb.append("</SELECT>\n");
 }

 public void appendFunctionPageJump()
 {
   hb.append("<SCRIPT LANGUAGE=\"JavaScript\">\n");
   hb.append("function pagejump(to_url) {\n");
   hb.append("if (to_url != \"\") {\n");
   hb.append("window.location=to_url\n");
   hb.append("        }\n");
   hb.append("}\n");
   hb.append("</SCRIPT>\n");
 }
 
 /**
  * Opens a circle-bulleted list at depth 0 and a disk-bulleted one at depth 1; at depth 2 or more
  * it appends nothing and leaves the depth unchanged.
  */
 public void startUl()
 { 
  switch(ulLevel)
  {
   case 0 : hb.append("<UL type = circle>"); ulLevel++; break;
   case 1 : hb.append("<UL type = disk>\n"); ulLevel++; break;
   default : break;
  }
 }
 
 /**
  * Appends a closing tag and lowers the depth by one on every call.
  */
 public void endUl()
 {
  hb.append("</UL>\n");
  ulLevel--;
 }

 /**
  * Add Redirect html tag to the body so after 'delay' seconds 'url' display will be forced by the browser.
  * Used for forcing to reload whole page by the client side.
  */                                                  
 public void appendRedirect(String url, int delay)
 {
  // For example, url /x with delay 3 gives CONTENT="3;URL=/x".
  hb.append("<META HTTP-EQUIV=\"refresh\" CONTENT=\""+delay+";URL="+url+"\">");

 }

 public void beginHtml()              {hb.append("<HTML>\n");}

 public void endHtml()              {hb.append("</HTML>\n");}

 public void beginBody()              {hb.append("<BODY>\n");}
 
 public void endBody()              {hb.append("</BODY>\n");}
 
 public void appendCloseText(String text, String tag)
 {
  // A null tag means no wrapper; the closing tag comes from HtmlBodyC.tagEnd.
  if (tag == null) tag = HtmlBodyC.TagEmpty;
  hb.append(tag + text +HtmlBodyC.tagEnd(tag)+"\n");
 } 

 /**
  * The creator receives this body and the given operation, which callers may pass as null.
  */
 public void makePage(String title, HtmlBodyCreator function, HttpOperation context) throws ManagementException
 {
  beginHtml();
	    appendTitle(title);
	    beginBody();
	    function.body(this, context);
	    endBody();
  endHtml();
 } 

 public String toString()
 {
  return hb.toString();
 }
}
