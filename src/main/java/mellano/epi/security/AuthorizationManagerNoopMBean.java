/*
 * Empty management interface for the no-op authorization manager; it adds nothing to Configurable.
 */
package mellano.epi.security;

import mellano.epi.management.Configurable;

public interface AuthorizationManagerNoopMBean extends Configurable {
   	    
}
