/*
 * Renders the application list page: a version line with a logoff link, two headings, then one
 * linked list item per application that the registry returns for the session's user name.
 */
package mellano.epi.management.services;

import mellano.epi.util.Sys;

public class HtmlApplicationList implements HtmlBodyCreator
{
 private HttpContext context;

 public HtmlApplicationList(HttpContext context)
 { this.context = context; }

 public void body(HtmlBody htmlBody, HttpOperation operation)
 {
    HttpOperation outOper = new HttpOperation();
    outOper.set("Page", "LoggedOff");
    
    htmlBody.append("EPI v"+Sys.getProperty("epi.version")+" - ");
    htmlBody.appendRefFontSize(Msg.def.get(Msg.strLogoffCN),"?"+outOper.toString(), 2);

    htmlBody.appendHead1(Msg.def.get(Msg.strEPIMgmtCN));
    htmlBody.appendHead4(Msg.def.get(Msg.strEPIAppListCN));
    htmlBody.startUl();
    ApplicationContext[] applications = operation.getRegistry().getApplications(context.getUsername());
    if (applications.length >= 0) 								
    {
      int max = applications.length;
      for (int i = 0;i < max; i++)
      {
        outOper = new HttpOperation();
        outOper.set("Page", "ListServices");
        // Each link opens the ListServices page for that application's id.
        outOper.set("App", applications[i].getId());
        htmlBody.appendLiRef(applications[i].getAppName(), "?"+outOper.toString());
        // The description follows the name after a dash only when one is set.
        if (applications[i].getAppDescription() != null)
        {
         htmlBody.append("-"+applications[i].getAppDescription());
        }
      }
    }
    htmlBody.endUl();
 }
}
