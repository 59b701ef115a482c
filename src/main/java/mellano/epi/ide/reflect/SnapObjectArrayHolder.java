/*
 * Wraps a replaceable SnapObject array under the Snap type name list<anyobject>; the no-argument
 * constructor leaves value null.
 */
package mellano.epi.ide.reflect;

public class SnapObjectArrayHolder extends Holder {
  public SnapObject[] value;

  public SnapObjectArrayHolder() {
    value = null;
  }

  public SnapObjectArrayHolder(SnapObject[] initial) {
    value = initial;
  }

  public String getSnapType() {
    return "list<anyobject>";
  }
}
