package mellano.epi.ide.reflect;

/**
 * A holder of &quot;any&quot; object, to be used for
 *             <code>@inout</code> or <code>@out</code>
 *             arguments of type <code>anyobject</code>.
 *
 */
public class ObjectHolder extends Holder
{

  /**
   * Constructs an <code>ObjectHolder</code> object with <code>value</code>
   * set to <code>null</code>.
   *
   */
  public ObjectHolder()
  {
    // Leaves value null; an inout call through ObjTP rejects a null value.
    this.value = null;
  }

  /**
   * Constructs an <code>ObjectHolder</code> object and assigns the value
   * of <code>initial</code> to this holder's <code>value</code>.
   *
   * @param initial value for the <code>value</code>
   */
  public ObjectHolder(Object initial)
  {
    this.value = initial;
  }

  /**
   * The object contained in this holder.
   */
  public Object value;


  /**
   * Gets string representation of the SnapType of this holder
   * @return string with the Snap Type
   */
  public String getSnapType()
  {
    // Matches the anyobject Snap type. ObjTP rewrites value in place: to a Long object reference
    // before the call, then to the returned Java object.
    return "anyobject"; //$NON-NLS-1$
  }

}
