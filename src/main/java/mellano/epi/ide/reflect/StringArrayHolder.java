/*
 * Carries string-list in/out and out arguments: StringLstTP sends value (null becomes empty) into
 * the call and writes the result back.
 */
package mellano.epi.ide.reflect;

public class StringArrayHolder extends Holder {
  public String[] value;

  public StringArrayHolder() {
    value = null;
  }

  public StringArrayHolder(String[] initial) {
    value = initial;
  }

  public String getSnapType() {
    return "list<str>";
  }
}
