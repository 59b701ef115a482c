/*
 * Keeps a pool of reusable objects of one class that implements ResourceObject, built by
 * reflection. The constructor fills the free list up front. getObject then takes a free object,
 * creates one while the cap allows, or otherwise waits on the pool's monitor until releaseObject
 * returns an object and calls notify. getObject, releaseObject and removeObject are synchronized
 * on the pool itself, so the free list and counter change under one lock.
 */
package mellano.epi.lock.util;

import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.lock.Msg;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;

import java.util.ArrayList;
import java.util.List;

public class ObjectPoolCls implements ObjectPool {
    
    private static final Log log = LogManagerFactory.get().find(ObjectPoolCls.class);

    protected short maxObjNumber = 0; // maximum number of objects
    
    protected int waitForObj = 0;  // millisecons to wait for object
    
    /**
     * Counts every object the pool has created, whether free or handed out. Only the constructor
     * and getCachedObject change it.
     */
    protected short objCounter = 0; // number of pool objects, created
    
    protected final List availableObjs = new ArrayList();
    
    protected short initObjNumber = 0;
    
    protected Class objCls = null;
    
    private ObjectPoolCls() { super(); }
    
    /**
     * Public constructor of the class
     * Throws EpiIllegalArgumentException
     */
    public ObjectPoolCls(Class inCls, short initObjNumber, short maxObjNumber, int waitForObj) throws EpiIllegalArgumentException
    {
        super() ;
        if (inCls == null) throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN,"inCls"));
        if (!ResourceObject.class.isAssignableFrom(inCls)) {
         throw new EpiIllegalArgumentException(Msg.def.get(Msg.expBadSubClassCN, inCls.getName(), ResourceObject.class.getName()));
        }
        objCls = inCls;
        this.maxObjNumber = maxObjNumber;
        this.waitForObj = waitForObj;
        this.initObjNumber = initObjNumber;
        // If createObject throws partway through this loop, the constructor fails and no pool is
        // returned.
        for (int i=0; i < initObjNumber; i++)
            availableObjs.add(createObject());  // may throw exception
        objCounter = initObjNumber;
        if (log.canLogDebug())
          log.debug("The pool has been initialized with the "+initObjNumber+" "+objCls.getName() + " objects ( maximum - " + maxObjNumber + ").");
    }
    
    public synchronized ResourceObject getObject() throws EpiIllegalArgumentException
    {
        ResourceObject obj = null;
        try {
            obj = getCachedObject();
            // Waits in 60-second slices until an object is released or the cap allows a new one,
            // or, when a wait time is set, until that time has elapsed.
            // Any failure, including an interrupt, is rethrown as EpiIllegalArgumentException.
            long deadline = System.currentTimeMillis() + waitForObj;
            while (obj == null) {
                // Example: with waitForObj 150000 and nothing released, the waits last 60000,
                // 60000 and 30000 ms, after which left drops to zero or below and the call throws.
                long left = (waitForObj > 0) ? deadline - System.currentTimeMillis() : 60000;
                if (left <= 0) throw new EpiIllegalArgumentException(Msg.def.get(Msg.expEmptyResourcePoolCN, toString()));
                // wait releases the pool's monitor, which lets releaseObject run and call notify
                // while this thread sleeps.
                wait(Math.min(left, 60000));
                obj = getCachedObject();
            }
        } catch (Exception e) {
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.expEmptyResourcePoolCN, toString()), e);
        }
        // Both cached and newly created objects are refreshed before they are handed out.
        obj.refresh();
        return obj;
    }
    
    public Class getObjectClass() { return objCls; }
    
    public void setObjectClass(Class cls) { objCls = cls; }
     
    public short getInitNumber() { return initObjNumber; }
    
    public void setInitNumber(short initNumber) { initObjNumber = initNumber; }

    public short getMaxObjNumber() { return maxObjNumber; }
    
    public void setMaxObjNumber(short maxObj) { maxObjNumber = maxObj; }
    
    public int getWaitTime() { return waitForObj; }

    public void setWaitTime(int msecs) { waitForObj = msecs; }

    protected final ResourceObject getCachedObject() throws EpiIllegalArgumentException {
        if (availableObjs.isEmpty()) {
            ResourceObject obj = null;
            // Example: with initObjNumber 1 and maxObjNumber 2, the first call takes the prefilled
            // object, the second creates one and raises objCounter to 2, and the third gets null,
            // which makes getObject wait.
            if ((maxObjNumber == unlimitedCN) || (objCounter < maxObjNumber)) {
              obj =  createObject();
              // This subclass hook runs only for objects created on demand, not for the ones
              // prefilled by the constructor.
              handleNewObject(obj);
              objCounter++;
              if (log.canLogDebug())
                log.debug("The pool has created the "+objCounter+" " + objCls.getName() + " object.");
            }
            return obj;
        }
        return (ResourceObject) availableObjs.remove(0);
    }
    
    protected void handleNewObject(ResourceObject obj) { 
    }
    
    protected ResourceObject createObject() throws EpiIllegalArgumentException {
        try {
            // newInstance needs a no-argument constructor it can access. Its two checked failures
            // are rethrown as EpiIllegalArgumentException.
            return (ResourceObject) objCls.newInstance();
        } catch (InstantiationException e1) {
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.expResourceCreationCN, toString()), e1);
        } catch (IllegalAccessException e2) {
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.expResourceCreationCN, toString()), e2);
        }
    }
    
    public synchronized boolean releaseObject(ResourceObject obj) {
        availableObjs.add(obj);
        // notify wakes at most one waiter in getObject, which then takes an object through
        // getCachedObject.
        notify();
        return true;
    }
 
    public synchronized boolean removeObject(ResourceObject obj) {
    	// Only free objects are in this list, so removing a handed-out object returns false.
    	// objCounter is not reduced either way.
    	return availableObjs.remove(obj);
    }
}
