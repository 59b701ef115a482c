package mellano.epi.lock.util;

import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.lock.Lockable;
import mellano.epi.lock.Msg;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * This implementation of the object pool creates objects in advance. The only
 * their instantiation is postponed until the first usage. Therefore some
 * of the initial parameters are tracked and used, like max, min and waiting.
 * 
 */
public class CachedObjectPool extends ObjectPoolCls {
  private static final Log log =
      LogManagerFactory.get().find(CachedObjectPool.class);

  private final Map objCache = new HashMap();

  /**
   * Create a new instance of the pool. At the pool creation all "availableObjs"
   * are cached in the "objCache".
   * @param objCls Lockable
   * @param initObjNumber short
   * @param maxObjNumber short
   * @param waitForObj int
   * @throws EpiIllegalArgumentException
   */
  public CachedObjectPool(Class objCls, short initObjNumber,
                          short maxObjNumber, int waitForObj)
      throws EpiIllegalArgumentException {
    super(objCls, initObjNumber, maxObjNumber, waitForObj);

    // The class is checked right after the super constructor, before handleNewObject casts any
    // object to Lockable.
    if (!Lockable.class.isAssignableFrom(objCls)) {
      throw new EpiIllegalArgumentException(Msg.def.get(Msg.expBadSubClassCN,
                                                        objCls.getName(),
                                                        Lockable.class.
                                                        getName()));
    }
    if (maxObjNumber == -1) {
      maxObjNumber = Short.MAX_VALUE;
    }
    // add the available objects to the cache
    for (Iterator i = availableObjs.iterator(); i.hasNext(); ) {
      // Objects created by the super constructor are cached here by their marshalled key.
      handleNewObject(i.next());
    }
  }

  /**
   * Each new object created is cached by the objCache.
   * @param obj Object - a new object.
   */
  protected void handleNewObject(Object obj) {
    Lockable cachedObj = (Lockable)obj;
    objCache.put(cacheKey(cachedObj.getMarshalledKey()), cachedObj);
  }

  /**
   * Find an object in the cache by its marshalled key
   * @param objuestId byte[]
   * @return Object
   */
  public Object findObject(byte[] objuestId) {
    // The byte array is wrapped as the HashMap key, so lookup uses the content of the array.
    return objCache.get(cacheKey(objuestId));
  }

  private static Object cacheKey(byte[] key) {
    return key == null ? null : ByteBuffer.wrap(key);
  }
}
