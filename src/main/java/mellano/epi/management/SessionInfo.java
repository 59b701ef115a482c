package mellano.epi.management;

import mellano.epi.session.EpiSessionContext;

import java.io.Serializable;
import java.util.Date;

/**
 * Implement this interface to give extra information on sessions. It can then
 * be displayed in management consoles.<p>
 * Note: it is serializable so no special information about HttpSession etc.
 * shall be stored here - just data items.
 */
public interface SessionInfo extends Serializable {
	/**
	 * Implementations are serialized, so only plain data such as these String and Date values
	 * belong here.
	 */
	String getPrincipalName();
	void setPrincipalName(String principalName);
	Date getCreationDate();
	void setCreationDate(Date creationDate);
	/**
	 * In some cases, e.g. for JMX,  the implementation has to have
	 * knowledge about current {@link EpiSessionContext} in order to get the date from it.
	 * @param context EPI session context.
	 *
	 */
	void initialize(EpiSessionContext context);
}
