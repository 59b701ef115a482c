/*
 * Empty management interface implemented by InvisibleServiceCls; it exposes no attributes or
 * operations.
 */
package mellano.epi.management;

public interface InvisibleServiceClsMBean
{

}
