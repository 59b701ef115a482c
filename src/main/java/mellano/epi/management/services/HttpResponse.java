/*
 * Turns one verified operation into a complete HTTP reply. It updates the connection's logon
 * state, picks the page renderer for the page id, wraps the HTML body in a 200 message and keeps
 * the text in bout. toString returns that text, so it is null until run has been called.
 */
package mellano.epi.management.services;

import mellano.epi.management.ManagementException;

class HttpResponse {
    private String bout;

    /**
     * Builds the HTTP reply page for the requested operation.
     */
    void run(HttpContext ctx, HttpOperation op) throws ManagementException {
        HtmlBody b = new HtmlBody();
        Http h = new Http();
        String title;

        int pageId = op.getPageId();

        // Logging off clears the stored credentials first, so the logged-off check below then
        // applies to this same request.
        if ( pageId == HttpOperation.LOGGEDOFF_ID) {
            ctx.setStatus(HttpContext.LOGGED_OFF);
            ctx.setUsername(null);
            ctx.setPassword(null);
        }
        // Balance-target pages are served without logon; with no Username, the logon page replaces
        // whatever page was requested.
        if ( ctx.getStatus() == HttpContext.LOGGED_OFF && pageId != HttpOperation.BALANCETARGET_ID ) {
            String userName = op.get(HttpOperation.USERNAME);
            String password = op.get(HttpOperation.PASSWORD);
            if ( userName == null )
                pageId = HttpOperation.LOGGEDOFF_ID;
            else if (op.getRegistry().logonUser(userName , password))
            	ctx.setStatus(HttpContext.LOGGED_ON);
            else {
            	title = Msg.def.get(Msg.strEPIMgmtCN) + " - " + Msg.def.get(Msg.strLogonFailureCN);
                b.makePage(title, new HtmlExceptionPage(Msg.def.get(Msg.expInvUserPwdCN)), null);
                // -1 matches no case below, so the failure page built above is the one sent.
                pageId = -1;
            }
        }
        title = Msg.def.get(Msg.strEPIMgmtCN) + " - ";
        switch ( pageId )
        {
            case HttpOperation.LOGGEDOFF_ID:
                b.makePage(title + Msg.def.get(Msg.strLogonCN), new HtmlLoggedOffPage(), op);
                break;
            case HttpOperation.LOGGINGON_ID:
                b.makePage(title + Msg.def.get(Msg.strLoggingOnCN), new HtmlLoggingOnPage(), op);
                break;
            case HttpOperation.LISTAPPS_ID:
                b.makePage(title + Msg.def.get(Msg.strAppListCN), new HtmlApplicationList(ctx),op);
                break;
            case HttpOperation.LISTSERVICES_ID:
                b.makePage(title + Msg.def.get(Msg.strSvcListCN), new HtmlServiceList(), op);
                break;
            case HttpOperation.DISPLAYSERVICE_ID:
                b.makePage(title + Msg.def.get(Msg.strSvcPageCN), new HtmlServicePage(), op);
                break;
            // Both apply pages run the update through HtmlServiceApply before makePage renders it.
            case HttpOperation.APPLY_ID:
            case HttpOperation.APPLYALL_ID:
                HtmlServiceApply hsa = new HtmlServiceApply();
                hsa.Apply(op);
                b.makePage(title + Msg.def.get(Msg.strSvcPageCN), hsa, op);
                break;
            case HttpOperation.INVOKE_ID:
                HtmlServicePerform hsp = new HtmlServicePerform();
                hsp.Perform(op);
                b.makePage(title + Msg.def.get(Msg.strSvcPageCN), hsp, op);
                break;
            case HttpOperation.BALANCETARGET_ID:
                b.makePage(title + Msg.def.get(Msg.strBalTrgPageCN), new HtmlBalanceTargetPage(), op);
                break;
                
        }
        // Status 200 is sent for every page, the logon failure page included.
        h.makeHttpMessage(200, ctx.getId(), b.toString());
        bout = h.toString();
    }

    public String toString() {
        return bout;
    }
}
