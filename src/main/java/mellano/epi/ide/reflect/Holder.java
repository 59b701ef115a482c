/*
 * Base for by-reference parameter holders, each reporting its native type name.
 */
package mellano.epi.ide.reflect;

public abstract class Holder
{
	public abstract String getSnapType();
}
