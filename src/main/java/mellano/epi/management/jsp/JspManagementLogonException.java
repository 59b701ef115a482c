/*
 * Signals failed logins: constructors given RegistryLoginData route through the protected parent
 * constructor, which logs the user's IP and name, while the others log only the message.
 */
package mellano.epi.management.jsp;

import mellano.epi.management.services.RegistryLoginData;

public class JspManagementLogonException extends JspManagementException {

	static final long serialVersionUID = -981093721750627453L;

	public JspManagementLogonException(String msg,RegistryLoginData loginInfo)
	{
		// Passes a null cause; the login data still goes into the logged header.
		super(loginInfo,msg, null);
	}
	public JspManagementLogonException(String msg, Throwable cause,RegistryLoginData loginInfo) {
		super(loginInfo,msg, cause);
	}


	public JspManagementLogonException(String msg) {
		super(msg);
	}




	public JspManagementLogonException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
