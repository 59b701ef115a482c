/*
 * Marker type: SnapClass looks up wrapper constructors taking (ProxyConstructorMarker, long).
 */
package mellano.epi.ide.reflect;

public class ProxyConstructorMarker
{

  public ProxyConstructorMarker()
  {
  }
}
