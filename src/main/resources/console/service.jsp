<%@ page import="mellano.epi.management.jsp.*" %>
<%@ include file="check.jspf" %>
<%
  DispService svc = new DispService();
  svc.init(helper, request);
  String error = null;
  // The group's "attributes" permission: without it the values are shown, not offered for change.
  boolean mayApply = svc.checkAttributePermissions(ad, svc.getServiceName());
  if ("POST".equals(request.getMethod())) {
    if (!mayApply) {
      error = mellano.epi.management.services.Msg.def.get(39, ad.getLoginData().getUserName(), svc.getServiceName(), "attributes");
    } else if (auth.validateCsrfToken(request, "service")) {
      try {
        svc.issueApplyAttrib(ad);
      } catch (JspManagementException e) {
        error = e.getLocalizedMessage();
      }
    } else {
      error = "The form has expired";
    }
  }
  svc.issueGetSvcInfo(ad);
  String token = auth.createCsrfToken(request, "service");
%>
<html><head><title><%= svc.getServiceName() %></title></head><body>
<h1><%= svc.getServiceName() %></h1>
<p>Application <%= svc.getAppName() %>, node <%= svc.getAgentName() %></p>
<% if (error != null) { %><p id="error"><%= error %></p><% } %>
<form method="post" action="service.jsp<%= svc.getSvcUrl() %>">
<input type="hidden" name="dummyTime" value="<%= token %>"/>
<table>
<% int w = 0;
   for (int i = 0; i < svc.getAttribCount(); i++) {
     String value = svc.getAttribValue(i) == null || svc.getAttribValue(i).length == 0 ? "" : svc.getAttribValue(i)[0]; %>
<tr><td><%= svc.getAttribName(i) %></td><td><%= svc.getAttribType(i) %></td>
<% if (mayApply && svc.isAttribWritable(i)) { %>
<td><input type="hidden" name="AttribName<%= w %>" value="<%= svc.getAttribName(i) %>"/>
<input type="hidden" name="AttribType<%= w %>" value="<%= svc.getAttribType(i) %>"/>
<input name="AttribValue<%= w %>" value="<%= value %>"/></td>
<%   w++;
   } else { %>
<td id="<%= svc.getAttribName(i) %>"><%= value %></td>
<% } %>
</tr>
<% } %>
</table>
<input type="hidden" name="AttribCount" value="<%= w %>"/>
<input type="submit" value="Apply"/>
</form>
<p><a href="index.jsp">Applications</a></p>
</body></html>
