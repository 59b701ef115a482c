/*
 * Renders an error page: a heading that links back to the application list, then the exception
 * text with HTML-special characters escaped.
 */
package mellano.epi.management.services;

public class HtmlExceptionPage implements HtmlBodyCreator
{
 private String exception;

 public HtmlExceptionPage(String exception)
 {
  this.exception = exception;
 }

 public void body(HtmlBody htmlBody, HttpOperation context)
 {
  HttpOperation outOper = new HttpOperation();
  outOper.set("Page", "ListApps");
  htmlBody.appendHead1HRef(Msg.def.get(Msg.strEPIMgmtCN), "?"+outOper.toString());
  htmlBody.append(escapeHtml(exception));
 }

 /**
  * Uses the same entity mapping as HtmlBalanceTargetPage, but a null input returns null.
  */
 static String escapeHtml(String text)
 {
  if (text == null) return null;
  StringBuffer sb = new StringBuffer(text.length());
  for (int i = 0; i < text.length(); i++)
  {
   char c = text.charAt(i);
   switch (c)
   {
    case '<': sb.append("&lt;"); break;
    case '>': sb.append("&gt;"); break;
    case '&': sb.append("&amp;"); break;
    case '"': sb.append("&quot;"); break;
    case '\'': sb.append("&#39;"); break;
    default: sb.append(c);
   }
  }
  return sb.toString();
 }
}
