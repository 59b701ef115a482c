package mellano.epi.ide.reflect;

/**
 * Holder class for <code>Object</code> arrays, to support <code>@inout</code>
 * or <code>@out</code> arguments.
 * 
 */
public class ObjectArrayHolder extends Holder
{

  /**
   * Constructs an <code>ObjectArrayHolder</code> object with <code>value</code>
   * set to <code>null</code>.
   *
   */
  public ObjectArrayHolder()
  {
    this.value = null;
  }

  /**
   * Constructs an <code>ObjectArrayHolder</code> object and assigns the value
   * of <code>initial</code> to this holder's <code>value</code>.
   *
   * @param initial value for the <code>value</code>
   */
  public ObjectArrayHolder(Object[] initial)
  {
    // The array reference is stored as given, not copied, so changes made through either reference
    // show in both.
    this.value = initial;
  }

  /**
   * The value contained in this holder.
   */
  public Object[] value;

  /**
   * Gets string representation of the SnapType of this holder
   * @return string with the Snap Type
   */
  public String getSnapType()
  {
    // Snap type string for an inout or out list of anyobject; value may be null.
    return "list<anyobject>"; //$NON-NLS-1$
  }

}
