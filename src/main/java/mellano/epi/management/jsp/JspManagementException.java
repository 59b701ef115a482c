/*
 * Carries management errors up to JSP pages and, whenever error logging is enabled, logs each one
 * through RegistrySecurity as a side effect of construction. Constructors taking
 * AuthenticationData pass it to RegistrySecurity.logError. The two-message constructors expose
 * clientMsg as the exception message, while they log serverMsg and keep it in internalMsg.
 */
package mellano.epi.management.jsp;

import mellano.epi.management.ManagementException;
import mellano.epi.management.services.Msg;
import mellano.epi.management.services.RegistryLoginData;
import mellano.epi.management.services.RegistrySecurity;
import mellano.epi.security.AuthenticationData;

public class JspManagementException extends ManagementException {

	static final long serialVersionUID = -4361430205079439272L;


	/**
	 * Transient, so it is dropped on serialization; only the constructors taking both clientMsg
	 * and serverMsg set it.
	 */
	protected transient String internalMsg=null;




	public JspManagementException(String msg,AuthenticationData ad) {
		super(msg);

		if(RegistrySecurity.log.canLogError())
			RegistrySecurity.logError(msg,ad);

	}

	public JspManagementException(String clientMsg,String serverMsg,AuthenticationData ad) {
		super(clientMsg);

		if(RegistrySecurity.log.canLogError())
			RegistrySecurity.logError(serverMsg,ad);
		this.internalMsg=serverMsg;
	}

	public JspManagementException(String msg, Throwable cause,AuthenticationData ad) {
		super(msg, cause);


		if(RegistrySecurity.log.canLogError())
			RegistrySecurity.logError(msg,ad);

	}

	public JspManagementException(String clientMsg, String serverMsg,Throwable cause,AuthenticationData ad) {
		super(clientMsg, cause);


		if(RegistrySecurity.log.canLogError())
			RegistrySecurity.logError(serverMsg,ad);
		this.internalMsg=serverMsg;
	}

	


	public JspManagementException(String msg) {

		super(msg);

		if(RegistrySecurity.log.canLogError())
			RegistrySecurity.logError(msg,null);

	}

	/** for derived classes */
	protected JspManagementException(RegistryLoginData loginInfo,String msg,Throwable cause)
	{
		super(msg, cause);
		if(RegistrySecurity.log.canLogError())
		{
			// loginInfo is dereferenced only when error logging is on. Its IP and user name form a
			// header, which is wrapped in expApmMgmtLogCN and logged directly instead of through
			// logError.
			String header=Msg.def.get(Msg.messageHeaderCN,loginInfo.getUserIP(),loginInfo.getUserName());
			RegistrySecurity.log.error(Msg.def.get(Msg.expApmMgmtLogCN,header,msg));
		}

	}
	public JspManagementException(String msg, Throwable cause) {

		super(msg, cause);

		if(RegistrySecurity.log.canLogError())
			RegistrySecurity.logError(msg,null);

	}
}
