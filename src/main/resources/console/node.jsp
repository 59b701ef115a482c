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
<p><a href="index.jsp">Applications</a></p>
</body></html>
