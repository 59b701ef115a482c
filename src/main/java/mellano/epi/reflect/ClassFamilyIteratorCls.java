package mellano.epi.reflect;

import mellano.epi.util.JdkCompatibilityHelperFactory;

import java.io.InputStream;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * The <code>ClassFamilyIteratorCls</code> class uses the
 * <code>ClassFamilyIterator.properties</code> file to obtain the list of derivative
 * classes of classes which mark themselves with the
 * <code>SupportsClassFamilyIterator</code> interface.
 */
class ClassFamilyIteratorCls implements ClassFamilyIterator {

    /**
     * Read once at class load; later changes to the system property have no effect.
     */
    private static final String propsFileCN = getPropsFileName();

    private Map childNameMap;
    private Map childClsMap;
    private Properties props;

    /**
     * Instantiates this class, reading in the properties file
     * of the class and baseclass-to-classes mappings. If the properties
     * file is not found, an unchecked exception will be thrown.
     */
    public ClassFamilyIteratorCls() {

        // Attempt to read in the class-to-classes map properties file.
        ClassLoader cl = getClass().getClassLoader();
        // The resource is resolved through this class's loader. If it is absent, the constructor
        // throws an unchecked exception.
        InputStream in = cl.getResourceAsStream(propsFileCN);

        if (in == null) {
            String msg = Msg.def.get(Msg.expFamilyPropsMissingCN, ClassFamilyIteratorCls.class.getName(), propsFileCN);
            throw new ClassFamilyNotAvailableException(msg, (Class) null);
        }

        // We have a candidate stream
        props = new Properties();

        try {
            props.load(in);
            in.close();
        } catch (Exception e) {
            try {
                in.close();
            } catch (Exception ignored) {
                // Report the original load failure below.
            }
            String msg = Msg.def.get(Msg.expFamilyPropsBadCN, propsFileCN,
                                  String.valueOf(getClass().getClassLoader().getResource(propsFileCN)));
            throw new ClassFamilyNotAvailableException(msg, e, null);
        }

        // Create maps caching resolved names and classes per base class.
        childNameMap = JdkCompatibilityHelperFactory.get()
                                                    .createConcurrentHashMap();

        childClsMap = JdkCompatibilityHelperFactory.get()
                                                   .createConcurrentHashMap();
    }

    /**
     * Verifies whether or not a class has class family support defined, raising
     * a ClassFamily Unavailable Error if not.
     * @param baseCls The class
     */
    private void checkClass(Class baseCls) {
        if (!SupportsClassFamilyIterator.class.isAssignableFrom(baseCls)) {
            String msg = Msg.def.get(Msg.expFamilyNoIteratorIfaceCN, baseCls.getName(), SupportsClassFamilyIterator.class.getName());
            throw new ClassFamilyNotAvailableException(msg, baseCls);
        }
    }

    /**
     * Get set of classes names for given base class using class
     * family properties. 
     * @param baseCls thet base class.
     * @return array of class names.
     */
    private String[] getNames(Class baseCls) {
        // Resolved names are cached per base-class name. Concurrent first calls may each build the
        // array, and both store equal contents.
        String[] names = (String[]) childNameMap.get(baseCls.getName());

        if (names == null) {
            Set nameSet = new HashSet();

            addNameRecursive(nameSet, baseCls.getName());

            names = (String[]) nameSet.toArray(new String[nameSet.size()]);

            childNameMap.put(baseCls.getName(), names);
        }

        return names;
    }

    /**
     * Recursive method to get set of resolved class names. rule:
     * "package.class.MyClass=package.subpackageA.Test package.subPackageB.anotherTest"
     * @param nameSet set of classes names.
     * @param clsName name to process.
     */
    private void addNameRecursive(Set nameSet, String clsName) {
        // add returns false for a name already seen, which ends recursion on cycles and
        // duplicates. The base name itself is included. Example: A=B C and B=A give {A, B, C}.
        if (nameSet.add(clsName)) {
            String strList = props.getProperty(clsName);

            if (strList != null) {
                // Names are split on whitespace, the default StringTokenizer delimiters.
                StringTokenizer st = new StringTokenizer(strList);

                while (st.hasMoreTokens()) {
                    String name = st.nextToken();
                    addNameRecursive(nameSet, name);
                }
            }
        }
    }

    /**
     * Returns a collection of class descriptors for classes deriving
     * from the base class parameter, including the base class itself.
     * @param baseCls The class or interface that must be implemented to be part
     * of the list returned by this call.
     * @param c A collection that will be populated with derived classes.
     */
    @Override
    public void getClassFamily(Class baseCls, Collection c) {
        checkClass(baseCls);

        Class[] classes = (Class[]) childClsMap.get(baseCls);

        if (classes == null) {
            String[] names = getNames(baseCls);

            classes = new Class[names.length];

            String currentName = null;

            // If any name fails to load, nothing is cached, so the next call retries. currentName
            // puts the failing name in the message.
            try {
                int num = names.length;

                for (int i = 0; i < num; i++) {
                    currentName = names[i];
                    classes[i] = Class.forName(currentName);
                }

                childClsMap.put(baseCls, classes);
            } catch (ClassNotFoundException cnfe) {
                String msg = Msg.def.get(Msg.expFamilyMissingClassCN, ClassFamilyIteratorCls.class.getName(), propsFileCN,
                  String.valueOf(getClass().getClassLoader().getResource(propsFileCN)), currentName);

                throw new ClassFamilyNotAvailableException(msg, cnfe, baseCls);
            }
        }

        // Appends to the caller's collection without clearing it, so duplicates already there are
        // kept.
        int num = classes.length;

        for (int i = 0; i < num; i++) {
            c.add(classes[i]);
        }
    }

    /**
     * Returns a collection of bytecode names for the classes deriving
     * from the base class parameter, including the base class itself.
     * These names can then be passed to Class.forName(...).
     * @param baseCls The base class for which to retrieve classes that derive
     * from it.
     * @param c A collection that will be loaded with the strings
     * corresponding to bytecode names of classes.
     */
    @Override
    public void  getClassFamilyNames(Class baseCls, Collection c) {
        checkClass(baseCls);

        String[] names = getNames(baseCls);

        int num = names.length;

        for (int i = 0; i < num; i++) {
            c.add(names[i]);
        }
    }

    /**
     * Returns properties file resource name.
     * Properties file path may be overriden by system property
     * <code>"mellano.atest.reflect.classFamilyPath"</code>. Default property
     * file is loaded as <code>ClassFamilyIterator.properties</code>.
     * @return resolved class family properties file path name.
     */
    private static String getPropsFileName() {
        Properties sysProps = System.getProperties();
        return sysProps.getProperty("mellano.atest.reflect.classFamilyPath",
                                    "ClassFamilyIterator.properties");
    }
}
