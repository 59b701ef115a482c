package mellano.epi.reflect;

import mellano.epi.lock.Lockable;

import java.io.Serializable;

/**
 * This interface defines general purpose methods for business objects.
 * Business Object developers may need to implement this interface,
 * or just use the {@link mellano.epi.reflect.BusinessObjectBase BusinessObjectBase} helper
 * class when implementing their business objects.
 *
 * <p>
 * The {@link mellano.epi.reflect.Mold Mold} utility class
 * generates business objects based on this interface. Non-persistent 
 * business objects may need to implement this interface manually.
 *
 * <p>
 * Non-persistent business objects are beans that do not require serviceability,
 * such as transient fields.
 *
 * @see mellano.epi.reflect.BusinessObjectBase
 * @see mellano.epi.reflect.ReflectionUtil
 * @see mellano.epi.lock.Lockable
 */
public interface BusinessObject extends Lockable {

  /**
   * The key is declared Serializable, so every implementation must return a Serializable value;
   * nothing here forbids null.
   */
  public Serializable getPrimaryKey() ;
}
