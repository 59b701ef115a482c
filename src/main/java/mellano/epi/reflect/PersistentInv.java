package mellano.epi.reflect;

import mellano.epi.session.EpiSessionContext;

/**
 * An interface defining a common method for Persistent BusinessObjects indicating an ability to do simulated invalidations, 
 * get clean and raw refresh times, ...
 */

public interface	PersistentInv
	extends				PersistentQuery, Transactional
{
    public String getRawLastModifierId_();

    /**
     * Takes the session context used for locking.
     */
    public String getSafeRawLastModifierId_( EpiSessionContext lockContext_ );

    public String getPreviousLastModifierId_();

    public PersistentInv getMacroLock_();

    public PersistentInv getRawMacroLock_();

    public long getRefreshTm_();

    /**
     * Takes the refresh time to simulate, as a long like the one getRefreshTm_ returns.
     */
    public void simInvalidate_( long simulatedRefreshTm_ );
}
