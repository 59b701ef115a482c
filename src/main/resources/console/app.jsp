<%@ page import="mellano.epi.management.jsp.*" %>
<%@ include file="check.jspf" %>
<%
  DispApp app = new DispApp();
  app.init(helper, request);
  String message = null;
  // DispApp.shutdown checks the method permission only; the group's shutdown right is checked here.
  boolean mayShutdown = app.canShutdownApplication(ad);
  if ("POST".equals(request.getMethod())) {
    if (!auth.validateCsrfToken(request, "app")) {
      message = "The form has expired";
    } else if (request.getParameter("Logoff") != null) {
      auth.logout(ad);
      response.sendRedirect("logon.jsp");
      return;
    } else if (request.getParameter("shutdownType") != null && !mayShutdown) {
      message = mellano.epi.management.services.Msg.def.get(mellano.epi.management.services.Msg.expNoAccessMethodCN, ad.getLoginData().getUserName(), "Registry",
          "0".equals(request.getParameter("shutdownType")) ? "gracefulShutdown" : "forceShutdown");
    } else {
      try {
        if (request.getParameter("shutdownType") != null) {
          message = app.shutdown(ad);
        } else if (request.getParameter("BalanceSvc") != null) {
          message = helper.getBalancerDestination(request.getParameter("BalanceSvc"));
        } else if (request.getParameter("BpmRefresh") != null) {
          message = helper.invokeBpmRefresh(ad);
        }
      } catch (Exception e) {
        message = e.getLocalizedMessage();
      }
    }
  }
  String token = auth.createCsrfToken(request, "app");
%>
<html><head><title><%= app.getAppName() %></title></head><body>
<h1><%= app.getAppName() %></h1>
<% if (message != null) { %><p id="message"><%= message %></p><% } %>
<h2>Nodes</h2>
<ul>
<% for (int n = 0; n < helper.getAgentsCount(app.getAppId()); n++) { %>
<li><a href="node.jsp?<%= helper.getAgentUrl(app.getAppId(), n) %>"><%= helper.getAgentDispName(app.getAppId(), n) %></a></li>
<% } %>
</ul>
<% if (mayShutdown) { %>
<form method="post" action="app.jsp<%= app.getNodeUrl() %>">
<input type="hidden" name="dummyTime" value="<%= token %>"/>
<select name="shutdownType"><option value="0">Graceful</option><option value="1">Forced</option></select>
timeout (s) <input name="timeout" value="60"/>
<input type="submit" value="Shutdown"/>
</form>
<% } %>
<form method="post" action="app.jsp<%= app.getNodeUrl() %>">
<input type="hidden" name="dummyTime" value="<%= token %>"/>
Balanceable service <input name="BalanceSvc"/>
<input type="submit" value="Balancer target"/>
</form>
<form method="post" action="app.jsp<%= app.getNodeUrl() %>">
<input type="hidden" name="dummyTime" value="<%= token %>"/>
<input type="submit" name="BpmRefresh" value="BPM refresh"/>
</form>
<form method="post" action="app.jsp<%= app.getNodeUrl() %>">
<input type="hidden" name="dummyTime" value="<%= token %>"/>
<input type="submit" name="Logoff" value="Log off"/>
</form>
<p><a href="index.jsp">Applications</a></p>
</body></html>
