/*
 * Authenticator based on AsmSecurityAuthenticator that keeps the registry's RegistrySecurity; the
 * constructor only stores it, and authentication comes from the inherited class.
 */
package mellano.epi.management.services;

import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;
import mellano.epi.security.AsmSecurityAuthenticator;
import mellano.epi.security.AuthenticationException;

	public class RegistryAsmSecAuthenticator extends AsmSecurityAuthenticator {
	
		private static final Log log = LogManagerFactory.get().find(RegistryAsmSecAuthenticator.class);
		protected final RegistrySecurity regSecManager;

		public RegistryAsmSecAuthenticator(RegistrySecurity regSecurity) throws AuthenticationException {
			this.regSecManager = regSecurity;
		}

}
