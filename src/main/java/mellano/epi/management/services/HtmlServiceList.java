/*
 * Renders the service list for the current application. It starts with a header showing the
 * version and a logoff link, then a title linking back to the application list. A bullet list
 * follows with one link per service. Each link targets DispService for that application, the
 * service and its first agent. A service with more than one agent shows the count, for example
 * "Cache(3)".
 */
package mellano.epi.management.services;

import mellano.epi.util.Sys;

public class HtmlServiceList implements HtmlBodyCreator {

    /**
     * @param htmlBody body to be build
     */
    public void body(HtmlBody htmlBody, HttpOperation context) {
        ApplicationContext appCtx = context.getApplicationContext();
        ServiceContext[] services = appCtx.getServices();
        HttpOperation outOper = new HttpOperation();

        outOper.set("Page", "LoggedOff");
        htmlBody.append("EPI v" + Sys.getProperty("epi.version") + " - ");
        htmlBody.appendRefFontSize(Msg.def.get(Msg.strLogoffCN), "?" + outOper.toString(), 2);

        outOper = new HttpOperation();
        outOper.set("Page", "ListApps");
        htmlBody.appendHead1HRef(Msg.def.get(Msg.strEPIMgmtCN), "?" + outOper.toString());

        htmlBody.appendHead4(Msg.def.get(Msg.strEpiSvcListCN, appCtx.getAppName()));
        htmlBody.startUl();

        int max = services.length;
        for (int i = 0; i < max; i++) {
            AgentContext agents[] = services[i].getAgents();
            String serviceName = services[i].getServiceName();
            // Each service must have at least one agent, because the link below always uses
            // agents[0].
            if (agents.length > 1) {
                serviceName = serviceName + "(" + agents.length + ")";
            }
            // outOper still holds Page=ListApps from the title link, so it is cleared before each
            // service's fields are set.
            outOper.clear();
            outOper.set("Page", "DispService");
            outOper.set("App", appCtx.getId());
            outOper.set("Agent", agents[0].getId());
            outOper.set("Service", services[i].getId());
            htmlBody.appendLiRef(serviceName, "?" + outOper.toString());
        }

        htmlBody.endUl();
    }
}
