package mellano.epi.security;

import mellano.epi.error.EpiIllegalArgumentException;

import java.security.Principal;

/**
 * The class defines methods to look up the groups of a principal.
 * {@link mellano.epi.security.ExternalSourceDirectory} extends this class.
 * Found group names are cached in an EntityProfile.
 *
 * The Principal objects used in the method signatures are
 * for future expansion.  We may wish to expand into
 * principals other than User.
 */

public abstract class MembershipDirectory {

	/**
	 * Method to return the group names to which a principal belongs.
	 */

	public String[] getGroupNames(Principal principal) {
		if (principal == null) {
			throw new EpiIllegalArgumentException( Msg.def.get(Msg.expBadParamCN, "principal") );
		}
		return getGroupNames(principal.getName());
	}

	public String[] getGroupNames(String principalName) {
		if (principalName == null) {
			throw new EpiIllegalArgumentException( Msg.def.get(Msg.expBadParamCN, "principalName") );
		}

    	EntityProfile thisProfile = EntityProfile.getSecurityProfile(principalName);

    	if(thisProfile != null) {
        // The cached array itself is returned to every caller until the profile expires.
        return thisProfile.getGroupNames();
		}

		String[] gNames = findGroupNames(principalName);
		// The constructor registers the profile in the cache. If one for this name was cached
		// meanwhile, that one is kept.
		new EntityProfile(principalName, gNames);
		return gNames;
	}
		
	protected abstract String[] findGroupNames(String principalName);
	protected abstract String[] findGroupNames(Principal principal);

}
