/*
 * Base for serializable messages whose text each subclass builds for a given locale; localize()
 * with no argument falls back to the JVM default locale.
 */
package mellano.epi.util;

import java.io.Serializable;
import java.util.Locale;

public abstract class AbstractMessage implements Serializable
{
	//=======================================
	// PUBLIC
	//=======================================
	public String localize()
	{
		// The default locale is read on every call, so changing it affects later calls.
		return localize(Locale.getDefault());
	}

	public abstract String localize(Locale locale);

	//=======================================
	// PRIVATE
	//=======================================

	private static final long serialVersionUID = -5611902110096944114L;

	//=======================================
	// PROTECTED
	//=======================================

	protected AbstractMessage()
	{
	}
}
