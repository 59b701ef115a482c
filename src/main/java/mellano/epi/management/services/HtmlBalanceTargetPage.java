/*
 * Renders a plain page showing the service name from the BalanceSvc parameter and the registry's
 * balancer destination for that service.
 */
package mellano.epi.management.services;

import mellano.epi.management.ManagementException;

public class HtmlBalanceTargetPage implements HtmlBodyCreator
{
 public HtmlBalanceTargetPage()
 {
 }
 
 public void body(HtmlBody htmlBody, HttpOperation operation) throws ManagementException
 {
	 String balSvc = operation.get("BalanceSvc");
	 // A missing parameter aborts the page with ManagementException instead of rendering partial
	 // output.
	 if (balSvc == null) throw new ManagementException(Msg.def.get(Msg.expHttpParamNotSetCN, "BalanceSvc"));
	 htmlBody.append("balanceSvc = "+escapeHtml(balSvc));
	 String targetStr = "\ntarget = ";
	 targetStr += operation.getRegistry().getBalancerDestination(balSvc);
	 htmlBody.append(targetStr+"\n");
 }

 /**
  * Replaces the five HTML-special characters with entities; for example a<b becomes a&lt;b.
  */
 private static String escapeHtml(String text)
 {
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
