/*
 * Wraps a replaceable SnapObject reference under the Snap type name anyobject; the no-argument
 * constructor leaves value null.
 */
package mellano.epi.ide.reflect;

public class SnapObjectHolder extends Holder {
  public SnapObject value;

  public SnapObjectHolder() {
    value = null;
  }

  public SnapObjectHolder(SnapObject initial) {
    value = initial;
  }

  public String getSnapType() {
    return "anyobject";
  }
}
