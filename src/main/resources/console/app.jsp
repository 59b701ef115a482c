<%@ page import="mellano.epi.management.jsp.*" %>
<%@ include file="check.jspf" %>
<%
  DispApp app = new DispApp();
  app.init(helper, request);
%>
<html><head><title><%= app.getAppName() %></title></head><body>
<h1><%= app.getAppName() %></h1>
<h2>Nodes</h2>
<ul>
<% for (int n = 0; n < helper.getAgentsCount(app.getAppId()); n++) { %>
<li><a href="node.jsp?<%= helper.getAgentUrl(app.getAppId(), n) %>"><%= helper.getAgentDispName(app.getAppId(), n) %></a></li>
<% } %>
</ul>
<p><a href="index.jsp">Applications</a></p>
</body></html>
