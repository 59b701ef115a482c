package mellano.epi.lock;

import mellano.epi.error.SingletonAlreadySetException;
import mellano.epi.util.JdkCompatibilityHelperFactory;

import java.util.Map;

/**
 * Class id manager that assigns ids on demand. The superclass is constructed with true.
 */
class DynamicClassIdManager extends StaticClassIdManagerByString {
	public DynamicClassIdManager(Map initialSettings) throws LockException, SingletonAlreadySetException {
		super(initialSettings, true);
	}

	/**
		Return the integer id for the given class name.
		If the class has no id yet, a new id is generated,
			registered and returned.
		@param className	the name of the class (see java.lang.Class)
	*/
	public int getOrCreateClassId(String className) throws LockException {
		int intValue;
		// The lookup, increment and both puts happen under one lock, so one name never gets two
		// ids and two names never share one.
		synchronized (classToIdMap) {
			Integer classId = (Integer)classToIdMap.get(className);
			if (classId == null) {
				// A new id is one above the current maximum, for example 7 becomes 8.
				classId = JdkCompatibilityHelperFactory.get().makeInteger(++maxClassId);
				classToIdMap.put(className, classId);
				idToClassMap.put(classId, className);
			}
			intValue = classId.intValue();
		}
		return intValue;
	}

}
