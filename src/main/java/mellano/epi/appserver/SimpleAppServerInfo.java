/*
 * Fixed-answer AppServerInfoBase subclass that passes settings up and reports a constant name,
 * version and no active XA transaction.
 */
package mellano.epi.appserver;

import java.util.Map;

public class SimpleAppServerInfo extends AppServerInfoBase {

	/**
	 * Constructor
	 * @param settings
	 */
	public SimpleAppServerInfo(Map settings) {
		super(settings);
	}

	public String getAppServerName() {
		return "Simple";
	}

	public String getAppServerVersion() {
		return "1.0";
	}

	public boolean isXATransactionActive() {
		return false;
	}

}
