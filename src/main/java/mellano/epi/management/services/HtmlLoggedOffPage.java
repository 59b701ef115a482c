/*
 * Renders the login form: a centered heading above a table holding a form with a username text
 * field and a password field. The form's own target is empty; the next step travels with the
 * submit input, which is given the serialized operation Page=LoggingOn.
 */
package mellano.epi.management.services;

public class HtmlLoggedOffPage implements HtmlBodyCreator {


    public void body(HtmlBody htmlBody, HttpOperation context) {
        htmlBody.appendHead1Center(Msg.def.get(Msg.strEPIMgmtCN));
        htmlBody.appendHead4Center(Msg.def.get(Msg.strLoginUserCN));
        htmlBody.append("<div align=\"center\">");
        htmlBody.append("<center>");
        htmlBody.startTable();
        htmlBody.startForm("");
        htmlBody.startTR();
        htmlBody.appendTL(Msg.def.get(Msg.strUsernameCN) + ":");
        htmlBody.appendTLV("Username", "");
        htmlBody.endTR();
        htmlBody.startTR();
        htmlBody.startTR();
        htmlBody.appendTL(Msg.def.get(Msg.strPasswordCN) + ":");
        htmlBody.appendTLVPwd("Password", "");
        htmlBody.endTR();
        htmlBody.startTR();
        htmlBody.startTD();
        // Page=LoggingOn is attached to the submit input rather than to the form, since startForm
        // was called with an empty target.
        HttpOperation outOper = new HttpOperation();
        outOper.set("Page", "LoggingOn");
        htmlBody.appendInput(outOper.toString(), Msg.def.get(Msg.strLoginCN));
        htmlBody.endTD();
        htmlBody.endTR();
        htmlBody.endForm();
        htmlBody.endTable();
        htmlBody.append("</center>");
        htmlBody.append("</div>");
    }

}
