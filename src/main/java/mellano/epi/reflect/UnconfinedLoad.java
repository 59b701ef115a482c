/*
 * Empty marker interface, whose only effect comes from a class implementing it.
 */
package mellano.epi.reflect;

public interface UnconfinedLoad
{
}
