/*
 * Holds the message keys of the mellano.epi.security.jboss package, with def as the shared lookup
 * that ClientLogin calls with these index constants.
 */
package mellano.epi.security.jboss;

import mellano.epi.util.DynamicLocalMsg;
import mellano.epi.util.LocalizedStringMap;

import java.util.Locale;

public class Msg extends LocalizedStringMap
{
	public static final DynamicLocalMsg def = 
		new DynamicLocalMsg("mellano.epi.security.jboss");

	public static final String pkgName = "mellano.epi.security.jboss";
	/**
	 * Each index constant equals the position of its key in values, so a new key needs both an
	 * appended entry and a matching constant.
	 */
	public static final int expBadParamCN= 0;
	public static final int strUnrecCallbackCN= 1;

	public static final String[] values = {
		"expBadParam",
		"strUnrecCallback",
	};


	public Msg(Locale locale)
	{
		super(Msg.class, locale);
	}

	public String[] getContents()
	{
		return values;
	}
}
