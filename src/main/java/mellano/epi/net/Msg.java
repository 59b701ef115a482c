/*
 * Holds the message keys for the net package, with one int constant per key naming its position in
 * the values array. Other classes in the package pass one of these constants, plus format
 * arguments, to the shared def instance. A Msg instance built for a locale hands that same array
 * to its superclass through getContents.
 */
package mellano.epi.net;

import mellano.epi.util.DynamicLocalMsg;
import mellano.epi.util.LocalizedStringMap;

import java.util.Locale;

public class Msg extends LocalizedStringMap
{
    //----------------------------------------
	// Constructor
	//----------------------------------------

    public Msg(Locale loc) {
        super(Msg.class, loc);
    }

    //----------------------------------------
	// Attributes
	//----------------------------------------
	public static final DynamicLocalMsg def = new DynamicLocalMsg("mellano.epi.net");
	/**
	 * Holds the same package string that is passed to def.
	 */
	public static final String pkgName = "mellano.epi.net";
	//----------------------------------------
	// Constants
	//----------------------------------------

    public static final int expClosedIOCN = 0;
    public static final int expInitServiceCN = 1;
    public static final int expInterruptedIOCN = 2;
    public static final int expNoDataCN = 3;
    public static final int expNullArgCN = 4;
    public static final int expReadObjectCN = 5;
    public static final int expSocketShutdownCN = 6;
    public static final int infoStartServerSocketCN = 7;
    public static final int infoStopServerSocketCN = 8;
    public static final int msgDefSocketMgrCN = 9;
    public static final int sslHandshakeErrorCN = 10;
    public static final int sslHandshakeInfoCN = 11;
    public static final int strDefSocketMgrCN = 12;
    public static final int unsupportedCN = 13;
    public static final int unsupportedSSLconfigCN = 14;
    public static final int warningInterruptedSocketOperationCN = 15;

    //----------------------------------------
	// LocalizedStringMap methods
	//----------------------------------------

    @Override
    public String[] getContents() {

		// Returns the shared static array itself, so writing into the result changes the keys seen
		// by every Msg instance.
		return values;
	}

    //----------------------------------------
	// Internal
	//----------------------------------------

	public static final String[] values = {
		/* expClosedIOCN */"expClosedIO",
		/* expInitServiceCN */"expInitService",
		/* expInterruptedIOCN */"expInterruptedIO",
		/* expNoDataCN */"expNoData",
		/* expNullArgCN */"expNullArg",
		/* expReadObjectCN */"expReadObject",
		/* expSocketShutdownCN */"expSocketShutdown",
		/* infoStartServerSocketCN */"infoStartServerSocket",
		/* infoStopServerSocketCN */"infoStopServerSocket",
		/* msgDefSocketMgrCN */"msgDefSocketMgr",
		/* sslHandshakeErrorCN */"sslHandshakeError",
		/* sslHandshakeInfoCN */"sslHandshakeInfo",
		/* strDefSocketMgrCN */"strDefSocketMgr",
		/* unsupportedCN */"unsupported",
		/* unsupportedSSLconfigCN */"unsupportedSSLconfig",
		/* warningInterruptedSocketOperationCN */"warningInterruptedSocketOperation"
	};
}
