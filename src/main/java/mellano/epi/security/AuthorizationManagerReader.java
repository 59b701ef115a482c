/*
 * Abstract authorization manager configuration that declares how user-to-group and group-to-group
 * memberships are fed into builders; subclasses supply the data source.
 */
package mellano.epi.security;

import mellano.epi.management.ManagementException;

import java.util.HashMap;

public abstract class AuthorizationManagerReader extends AuthorizationManagerCls {

	public AuthorizationManagerReader(HashMap initialSettings) throws ManagementException {
		super(initialSettings);
	}

	protected abstract void loadUserMemberships(BuilderUser assembler);
   
	protected abstract void loadGroupToGroupMemberships(BuilderGroup thisBuilder);

}
