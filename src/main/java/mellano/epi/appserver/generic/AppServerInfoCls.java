package mellano.epi.appserver.generic;

import mellano.epi.appserver.AsyncLocal;
import mellano.epi.appserver.AsyncLocalHome;
import mellano.epi.appserver.Msg;
import mellano.epi.appserver.WorkManagerAppServer;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;
import mellano.epi.session.EpiRunnable;

import commonj.work.WorkEvent;

import java.util.Map;

/**
 * The generic application server with commonj work managers, the InfoClass
 * mellano.epi.appserver.generic.AppServerInfoCls: the thread pools are the work managers found
 * under each pool's jndiName, and each job runs in the AsyncLocal bean, created from its local
 * home, looked up by the JNDI name that WorkManagerAppServer passes
 * (/mellano/epi/appserver/AsyncLocal).
 */
public class AppServerInfoCls extends WorkManagerAppServer {

	private static final Log log = LogManagerFactory.get().find(AppServerInfoCls.class);

	public AppServerInfoCls(Map settings) {
		super(settings);
	}

	public String getAppServerName() {
		return "Generic";
	}

	public String getAppServerVersion() {
		return "1.0";
	}

	public boolean isXATransactionActive() {
		return false;
	}

	protected AsyncLocal createAsyncLocal(String jndiName) throws Exception {
		return ((AsyncLocalHome) lookupLocalEjbHome(jndiName)).create();
	}

	/** The rejected job does not run: it is reported with its pool. */
	protected void onWorkRejected(WorkEvent event, EpiRunnable command, String pool) {
		if (log.canLogError()) log.error(Msg.def.get(Msg.expWorkRejectedCN, pool, String.valueOf(command)));
	}
}
