package mellano.core.mapping;

import java.lang.reflect.Modifier;

/**
 * Stand-in for the core runtime's mapping API (outside code, not served): creates JAXB bound
 * objects. A concrete class is created with its no-argument constructor; an interface or abstract
 * class through the create&lt;Name&gt;() method of the ObjectFactory in its package.
 */
public class JAXBInstanceFactory implements InstanceFactory {

    public Object create(Class cls) {
        try {
            if (!cls.isInterface() && !Modifier.isAbstract(cls.getModifiers())) {
                return cls.getDeclaredConstructor().newInstance();
            }
            String pkg = cls.getPackage() == null ? "" : cls.getPackage().getName() + ".";
            Class factoryCls = Class.forName(pkg + "ObjectFactory", true, cls.getClassLoader());
            Object factory = factoryCls.getDeclaredConstructor().newInstance();
            return factoryCls.getMethod("create" + cls.getSimpleName()).invoke(factory);
        } catch (Exception e) {
            throw new IllegalArgumentException("cannot create an instance of " + cls.getName(), e);
        }
    }
}
