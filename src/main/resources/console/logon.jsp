<%@ page import="mellano.epi.management.jsp.*" %>
<jsp:useBean id="auth" class="mellano.epi.management.jsp.UserAuth" scope="session"/>
<jsp:setProperty name="auth" property="username"/>
<jsp:setProperty name="auth" property="password"/>
<%
  String error = null;
  if ("POST".equals(request.getMethod())) {
    if (auth.validateCsrfToken(request, "logon")) {
      try {
        session.setAttribute("ad", auth.validateLogin(request.getRemoteAddr()));
        response.sendRedirect("index.jsp");
        return;
      } catch (JspManagementException e) {
        error = e.getLocalizedMessage();
      }
    } else {
      error = "The form has expired";
    }
  }
  String token = auth.init(request, "logon");
%>
<html><head><title>Logon</title></head><body>
<h1>Logon</h1>
<% if (error != null) { %><p id="error"><%= error %></p><% } %>
<form method="post" action="logon.jsp">
<input type="hidden" name="dummyTime" value="<%= token %>"/>
User <input name="username"/> Password <input type="password" name="password"/>
<input type="submit" value="Logon"/>
</form>
</body></html>
