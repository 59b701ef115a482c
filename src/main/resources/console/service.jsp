<%@ page import="mellano.epi.management.jsp.*" %>
<%@ include file="check.jspf" %>
<%
  DispService svc = new DispService();
  svc.init(helper, request);
  String error = null;
  String[] result = null;
  // The group's "attributes" permission: without it the values are shown, not offered for change.
  boolean mayApply = svc.checkAttributePermissions(ad, svc.getServiceName());
  // An operation's form posts its Method; issueInvoke checks the group's right to call it.
  boolean invoke = request.getParameter("Method") != null;
  if ("POST".equals(request.getMethod())) {
    if (!invoke && !mayApply) {
      error = mellano.epi.management.services.Msg.def.get(mellano.epi.management.services.Msg.expNoAccessMethodCN, ad.getLoginData().getUserName(), svc.getServiceName(), "attributes");
    } else if (auth.validateCsrfToken(request, "service")) {
      try {
        if (invoke) {
          result = svc.issueInvoke(ad);
        } else {
          svc.issueApplyAttrib(ad);
        }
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
<% if (result != null) { %><pre id="result"><% for (int r = 0; r < result.length; r++) { %><%= result[r] %>
<% } %></pre><% } %>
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
<% if (svc.isShowMethods()) { %>
<h2>Operations</h2>
<% for (int m = 0; m < svc.getMethodCount(); m++) { %>
<form method="post" action="service.jsp<%= svc.getSvcUrl() %>">
<input type="hidden" name="dummyTime" value="<%= token %>"/>
<input type="hidden" name="Method" value="<%= svc.getMethodName(m) %>"/>
<input type="hidden" name="ReturnType" value="<%= svc.getReturnType(m) %>"/>
<input type="hidden" name="ParamCount" value="<%= svc.getParamCount(m) %>"/>
<%= svc.getTypeDisplayName(svc.getReturnType(m)) %> <%= svc.getMethodName(m) %>(
<%   for (int p = 0; p < svc.getParamCount(m); p++) {
       String value = svc.getParamValue(m, p) == null ? "" : svc.getParamValue(m, p); %>
<input type="hidden" name="ParamType<%= p %>" value="<%= svc.getParamType(m, p) %>"/>
<%     if (svc.isParamBoolean(m, p)) { %>
<select name="ParamValue<%= p %>"><option>true</option><option>false</option></select>
<%     } else { %>
<input name="ParamValue<%= p %>" value="<%= value %>"/> <%= svc.getTypeDisplayName(svc.getParamType(m, p)) %>
<%     } %>
<%   } %>)
<input type="submit" value="Invoke"/>
</form>
<% } %>
<p><a href="service.jsp<%= svc.getSvcUrlNoMethod() %>">Hide operations</a></p>
<% } else { %>
<p><a href="service.jsp<%= svc.getSvcUrl() %>&ShowMethods=1">Operations</a></p>
<% } %>
<h2>Nodes</h2>
<ul>
<% for (int n = 0; n < svc.getNumAgents(); n++) { %>
<li><a href="service.jsp<%= svc.getSvcUrl(n) %>"><%= svc.getAgentName(n) %></a><% if (svc.isAgentSelected(n)) { %> (shown)<% } %></li>
<% } %>
</ul>
<p><a href="index.jsp">Applications</a></p>
</body></html>
