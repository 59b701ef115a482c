/*
 * Maps lockable class names to integer ids and back, loading the fixed mappings at construction
 * from a file named in a settings map. After the file's ids are loaded, each class gets a second
 * entry, its name with an "SL." prefix, under a fresh id above the file's largest. Lookups never
 * add entries: an unknown name or id throws LockException, and findClass resolves an unloadable
 * "SL." name to SharedLock. When asked, the constructor also installs the instance as the
 * ClassIdManagerFactory singleton.
 */
package mellano.epi.lock;

import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.error.SingletonAlreadySetException;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;
import mellano.epi.util.JdkCompatibilityHelperFactory;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

class StaticClassIdManagerByString implements ClassIdManager {
    /** The log */
    private static final Log log = LogManagerFactory.get().find(StaticClassIdManagerByString.class);

    /**
     * Key in the settings map whose value names the class-id file; without it both maps stay
     * empty.
     */
    public static final String lockableClassesKeyCN = "LockableClassesFilename";

    /** class name to class id mapping */
    protected final Map classToIdMap = new HashMap();

    /** class id to class name mapping */
    protected final Map idToClassMap = new HashMap();

    /** max registered class id */
    protected int maxClassId = 0;

    private String fileName = null;

    public StaticClassIdManagerByString(Map initialSettings, boolean initFactory)
            throws LockException, SingletonAlreadySetException {
        // initialize runs before registration, so an instance whose file fails to load is never
        // set on the factory.
        initialize(initialSettings);
        if (initFactory) {
            ClassIdManagerFactory.set(this);
        }
    }

    /**
     * Loads the pre-defined class id mappings from the file named in the
     * initialSettings map and adds a shared lock mapping for each class.
     */
    protected void initialize(Map initialSettings) throws LockException {
        if (log.canLogDebug()) {
            log.debug("Initializing pre-defined ClassId mappings");
        }

        // A missing key only logs a warning; a named file that cannot be read ends in
        // LockException.
        fileName = (String) initialSettings.get(lockableClassesKeyCN);
        try {
            if (fileName != null) {
                if (log.canLogDebug()) {
                    log.debug("Obtaining pre-defined ClassId mappings from: " + fileName);
                }

                ClassIdReader reader = new ClassIdReader(fileName);
                Map idMap = reader.getIdMap();
                Map clsMap = reader.getClassNameMap();

                // maxClassId becomes the largest id in the file, which need not equal the number
                // of entries, since ids may have gaps.
                for (Iterator iter = idMap.keySet().iterator(); iter.hasNext();) {
                    int idKey = ((Integer) iter.next()).intValue();
                    if (idKey > maxClassId) {
                        maxClassId = idKey;
                    }
                }

                classToIdMap.putAll(clsMap);
                idToClassMap.putAll(idMap);
                
                // Create a shared class mapping for each lockable class            
                
                int initSize = maxClassId;
                // initSize fixes the bound before the loop raises maxClassId, so the new "SL."
                // entries are not visited and prefixed again. For file ids 1, 2 and 4: id 3 is
                // skipped, the "SL." entries get 5, 6 and 7, and maxClassId ends at 7.
                for(int n=1; n <= initSize; n++) {
                    String clsName = (String)idToClassMap.get(JdkCompatibilityHelperFactory.get().makeInteger(n));                   
                    if(clsName != null) {
                        String sharedClassName = "SL." + clsName;
                        maxClassId++;
                        Integer key = JdkCompatibilityHelperFactory.get().makeInteger(maxClassId);
                        classToIdMap.put(sharedClassName, key);
                        idToClassMap.put(key, sharedClassName);
                    }
                }
            } else if (log.canLogWarning()) {
                log.warning("No '" + lockableClassesKeyCN + "' has been specified in configuration data");
            }
        } catch (Exception e) {
            if (log.canLogError()) {
                log.error("Unable to access file: " + fileName + " " + "Exception: " + e.toString(), e);
            }
            throw new LockException("Unable to access file: " + fileName, e);
        }

        if (log.canLogDebug()) {
            // The logged total is maxClassId, the highest id including the "SL." entries, not a
            // count of names.
            log.debug("Total number of pre-defined ClassId mappings: " + maxClassId);
        }

        if (maxClassId > 0 && log.canLogDebug()) {
            log.debug("Pre-defined Lockable class id mappings" + " = (" + maxClassId + ")" + " as follows: ");
            StringBuffer buf = new StringBuffer();
            buf.append("\n");
            // Ids without a name are listed as MISSING, such as id 3 in the example above.
            for (int id = 1; id <= maxClassId; id++) {
                String clsName = (String) idToClassMap.get(JdkCompatibilityHelperFactory.get().makeInteger(id));

                if (clsName != null) {
                    buf.append("\t" + id);
                    buf.append("\t=" + "\t");
                    buf.append(clsName);
                    if (id != maxClassId) {
                        buf.append("\n");
                    }
                } else {
                    buf.append("\t" + id);
                    buf.append(" is MISSING\n");
                }
            }
            log.debug(buf.toString());
        }
    }

    /**
     * @see mellano.epi.lock.ClassIdManager#getFileName()
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * @see mellano.epi.lock.ClassIdManager#findClassName(int)
     */
    public String findClassName(int classId) throws LockException {
        // There is no default: an unregistered id throws.
        String cls = (String) idToClassMap.get(JdkCompatibilityHelperFactory.get().makeInteger(classId));
        if (cls == null) {
            throw new LockException("The Class Name with id : "
                    + classId
                    + " cannot be found");
        }
        return cls;
    }

    /**
     * @see mellano.epi.lock.ClassIdManager#findClass(int)
     */
    public final Class findClass(int classId) throws LockException {
        String clsName = findClassName(classId);
        try {
            // "SL." names have no loadable class, so they resolve to SharedLock; any other class
            // that cannot be found is an error.
            return Class.forName(clsName);
        } catch (ClassNotFoundException e) {
            
            // Quick check of shared lock classes.
            if(clsName.startsWith("SL."))
                return SharedLock.class;
            
            throw new LockException("The Class : "
                    + clsName
                    + " cannot be found or hasn't been loaded", e);
        }
    }

    /**
     * @see mellano.epi.lock.ClassIdManager#getOrCreateClassId(java.lang.Class)
     */
    public int getOrCreateClassId(Class cls) throws LockException {
        if (cls == null) {
            throw new EpiIllegalArgumentException("'cls' is null");
        }

        try {
            // Any failure, including a LockException from the lookup, is wrapped in a new
            // LockException.
            return getOrCreateClassId(cls.getName());
        } catch (Exception e) {
            throw new LockException("The id for the Class : "
                    + cls.getName()
                    + " cannot be found",
                    e);
        }
    }

    /**
     * @see mellano.epi.lock.ClassIdManager#getOrCreateClassId(java.lang.String)
     */
    public int getOrCreateClassId(String className) throws LockException {
        if (className == null) {
            throw new EpiIllegalArgumentException("'className' is null");
        }
        // Only looks up: no id is ever created, so a name absent from the loaded maps throws.
        Integer classId = (Integer) classToIdMap.get(className);

        if (classId == null) {
            throw new LockException("The id for the Class : "
                    + className
                    + " cannot be found");
        }

        return classId.intValue();
    }

    /**
     * @see mellano.epi.lock.ClassIdManager#getMaxClassId()
     */
    public int getMaxClassId() {
        return maxClassId;
    }

    /**
     * @see mellano.epi.lock.ClassIdManager#getIdToClassName()
     */
    public Map getIdToClassName() {
        // Returns a read-only view of the id-to-name map.
        return Collections.unmodifiableMap(idToClassMap);
    }

}
