<%@ page import="mellano.epi.management.jsp.*" %>
<%@ include file="check.jspf" %>
<%
  DispNode node = new DispNode();
  node.init(helper, request);
%>
<html><head><title><%= node.getNodeName() %></title></head><body>
<h1><%= node.getNodeName() %></h1>
<table>
<tr><td>Application</td><td><%= node.getAppName() %></td></tr>
<tr><td>Server</td><td><%= node.getServerName() %></td></tr>
<tr><td>Application server</td><td><%= node.getAppserver() %></td></tr>
<tr><td>Started</td><td><%= node.getAppStartupTime() %></td></tr>
</table>
<%
  // The node's position in the application's agent list, which the helper's node methods take.
  String appId = request.getParameter("App");
  int position = -1;
  for (int n = 0; n < helper.getAgentsCount(appId); n++) {
    if (helper.getApplication(appId).getAgents()[n].getId().equals(request.getParameter("Agent"))) {
      position = n;
    }
  }
%>
<h2>Services</h2>
<ul>
<% for (int s = 0; position >= 0 && s < helper.getAgentServicesCount(appId, position); s++) { %>
<li><a href="service.jsp?<%= helper.getAgentServUrl(appId, position, s) %>"><%= helper.getAgentServicesName(appId, position, s) %></a></li>
<% } %>
</ul>
<p><a href="index.jsp">Applications</a></p>
</body></html>
