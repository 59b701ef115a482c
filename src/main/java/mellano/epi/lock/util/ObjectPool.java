package mellano.epi.lock.util;

import mellano.epi.error.EpiIllegalArgumentException;

public interface ObjectPool  {
	/**
	 * A maximum object count of -1 lets the pool create objects without a cap.
	 */
	public static final short unlimitedCN = -1;  
	public ResourceObject getObject() throws EpiIllegalArgumentException;
	
	/**
	 * Returns the object to the pool so that a waiting getObject() can take it.
	 */
	public boolean releaseObject(ResourceObject obj);
	
	/** Get pool parent class (what is stored in the pool)
	 * @return
	 */
	public Class getObjectClass();
	
	/** Set pool parent class
	 * @param cls
	 */
	public void setObjectClass(Class cls);
	
	/** Get initial number of objects
	 * @return
	 */
	public short getInitNumber();
	
	/**Set initial number of objects
	 * @param num
	 */
	public void setInitNumber(short num);

	/** Get maximum number of objects allowed on the pool
	 * @return
	 */
	public short getMaxObjNumber();
	
	/**Set maximum number of objects allowed on the pool
	 * @param num
	 */
	public void setMaxObjNumber(short num);
	
	/** Get wait time for an object
	 * @return
	 */
	public int getWaitTime();
	
	/**Set wait time for an object
	 * @param num
	 */
	public void setWaitTime(int num);


	/**
	 * Drops an idle object from the pool's available list.
	 */
	public boolean removeObject(ResourceObject obj);
}
