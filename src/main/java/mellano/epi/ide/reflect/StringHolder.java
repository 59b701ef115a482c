/*
 * Wraps a replaceable string under the Snap type name str; the no-argument constructor starts it
 * empty, not null.
 */
package mellano.epi.ide.reflect;

public class StringHolder extends Holder {
  public String value;

  public StringHolder() {
    value = "";
  }

  public StringHolder(String initial) {
    value = initial;
  }

  public String getSnapType() {
    return "str";
  }
}
