package mellano.epi.security;

import java.security.Principal;

/**
 * <P>
 * This interface defines queries on user membership in a user group.<br>
 * Each user group may have other user groups as members.
 * </P>
 */
public interface AuthorizationManager {
	
	/**
	 * <P>This method returns the names of all groups in the security database.</P>
	 * @return String []
	 */
	String[] getAllGroupNames();

	/**
	 * <P>This method returns the names of the groups that contain the specified user as a member.</P>
	 * @param member a user or group
	 * @return The group names that contain the member
	 * @exception AuthorizationException
	 */
	String[]getGroupNames(Principal member);

	/**
	 * <P>This method returns the names of the groups that contain the specified user as a member.</P>
	 * @param member member name
	 * @return The group names that contain the member
	 * @exception AuthorizationException
	 */
	String[]getGroupNames(String member);

	/**
	 * <P>This method returns the names of all groups that are parents of the specified group.</P>
	 * This method returns only the first tier of the ancestors (parents), not all ancestors. 
	 * Therefore, the method is not recursive.
	 * @param child child group
	 * @return names of the parent groups
	 */
	String[]getGroupNamesByGroup(Principal child);

	/**
	 * <P>This method returns the names of all groups that are parents of the specified group.</P>
	 * This method returns only the first tier of the ancestors (parents), not all ancestors. 
	 * Therefore, the method is not recursive.
	 * @param child child group
	 * @return names of the parent groups
	 */
	String[]getGroupNamesByGroup(String child);

	/**
	 * <P>This method checks if a group is a member, or if both principals are identical.</P>
	 * @param member the entity
	 * @param group the group (or user)
	 * @return (member == group) OR (group is a parent of the member)
	 * @exception AuthorizationException
	 */
	boolean isMember(Principal member, Principal group);
	
	/**
	 * <P>This method checks if a group is a member, or if both principals are identical.</P>
	 * @param member the entity
	 * @param group the group (or user)
	 * @return (member == group) OR (group is a parent of the member)
     * @exception AuthorizationException
	 */
	boolean isMember(Principal member, String group);
	
	/**
	 * <P>This method checks if a group is a member, or if both names are identical.</P>
	 * @param member the entity
	 * @param group the group (or user)
	 * @return (member == group) OR (group is a parent of the member)
     * @exception AuthorizationException
	 */
    boolean isMember(String member, String group);

	/**
	 * <P>This method checks if any group is a member, or is identical to the member.</P>
	 * @param member the entity
	 * @param groups list of groups (or users)
	 * @return (member == group) OR can be a member of any group in the list
     * @exception AuthorizationException
     */
    boolean isMember(Principal member, String[] groups);

	/**
	 * <P>This method checks if any group is a member, or is identical to the member.</P>
	 * @param member the entity
	 * @param groups list of groups (or users)
	 * @return (member == group) OR can be a member of any group in the list
     * @exception AuthorizationException
     */
    boolean isMember(Principal member, Principal groups[]);

	/**
	 * <P>This method checks if any group is a member.</P>
	 * @param member the entity
	 * @param groups list of groups (or users)
	 * @exception AuthorizationException
	 * @return (member == group) OR can be a member of any group in the list
	 */
	boolean isMember(String member, String[] groups);
}
