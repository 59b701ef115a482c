package mellano.epi.management;

import mellano.epi.session.EpiSessionContext;

import java.util.Date;

/**
 * Default SessionInfo of NodeRegistryCls: the principal and creation date of one session,
 * as the session manager fills them in.
 */
public class SessionInfoCls implements SessionInfo {

	static final long serialVersionUID = 1L;

	private String principalName;
	private Date creationDate;

	public SessionInfoCls() {
	}

	public String getPrincipalName() {
		return principalName;
	}

	public void setPrincipalName(String principalName) {
		this.principalName = principalName;
	}

	public Date getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}

	/**
	 * The principal and creation date are already set; a subclass reads more from the session.
	 */
	public void initialize(EpiSessionContext context) {
	}
}
