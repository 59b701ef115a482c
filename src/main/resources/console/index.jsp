<%@ page import="mellano.epi.management.jsp.*" %>
<%@ include file="check.jspf" %>
<html><head><title>Applications</title></head><body>
<h1>Applications</h1>
<% for (int a = 0; a < helper.getAppCount(); a++) {
     String appId = helper.getAppId(a); %>
<h2><a href="app.jsp?<%= helper.getAppUrl(appId) %>"><%= helper.getAppName(appId) %></a></h2>
<ul>
<%   for (int s = 0; s < helper.getServicesCount(appId); s++) { %>
<li><a href="service.jsp?<%= helper.getServUrl(appId, s) %>"><%= helper.getServDispName(appId, s) %></a></li>
<%   } %>
</ul>
<% } %>
</body></html>
