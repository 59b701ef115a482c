package mellano.epi.ide.reflect;

public class LongHolder extends Holder {

  // Value as native 'long' or C 'pointer'.
  public long value = 0L;
  public LongHolder() {}
  /**
   * The value is 0 unless an initial one is given.
   */
  public LongHolder(long initial) { value = initial; }
  /**
   * Reported to the native side as a pointer.
   */
  public String getSnapType() { return "pointer"; }
}
