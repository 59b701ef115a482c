package mellano.epi.datamanager;

import mellano.epi.session.EpiSession;

import java.util.Collection;

/**
 * Hook that takes a session, its commit notification holder and a collection of added items.
 */
public interface CommitCallback
{

	void invalidate(EpiSession session, CommitNotificationHolder changes, Collection added);

}
