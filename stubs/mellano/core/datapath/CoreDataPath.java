package mellano.core.datapath;

import mellano.core.CoreSession;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * Stand-in for the core runtime's data path utility (outside code, not served). A data path is
 * "context:prop.prop..." or "prop.prop...": the object stored in the context map under the context
 * name (the default context when there is no "name:"), then a bean property (getX/isX and setX) or
 * a Map entry for each dot-separated name. The session and the flags are not used.
 */
public class CoreDataPath {

    public static Object readItem(CoreSession session, Map contextMap, String defaultContextName,
                                  String path, int flags) {
        Object obj = contextMap.get(context(path, defaultContextName));
        String[] names = properties(path);
        for (int i = 0; i < names.length && obj != null; i++) {
            obj = get(obj, names[i]);
        }
        return obj;
    }

    public static void writeItem(CoreSession session, Map contextMap, String defaultContextName,
                                 String path, Object value, int flags) {
        Object obj = contextMap.get(context(path, defaultContextName));
        String[] names = properties(path);
        if (names.length == 0) {
            contextMap.put(context(path, defaultContextName), value);
            return;
        }
        for (int i = 0; i < names.length - 1; i++) {
            obj = get(obj, names[i]);
        }
        set(obj, names[names.length - 1], value);
    }

    /**
     * Creates, with their no-argument constructors, the missing objects on the path below vo,
     * so that the last property can be written.
     */
    public static void prepareVoToWrite(CoreSession session, Object vo, String path) {
        String[] names = properties(path);
        Object obj = vo;
        for (int i = 0; i < names.length - 1; i++) {
            Object next = get(obj, names[i]);
            if (next == null) {
                try {
                    next = descriptor(obj, names[i]).getPropertyType().getDeclaredConstructor().newInstance();
                } catch (Exception e) {
                    throw new IllegalArgumentException("cannot create " + names[i] + " of " + path, e);
                }
                set(obj, names[i], next);
            }
            obj = next;
        }
    }

    private static String context(String path, String defaultContextName) {
        int colon = path.indexOf(':');
        return colon < 0 ? defaultContextName : path.substring(0, colon);
    }

    private static String[] properties(String path) {
        String rest = path.substring(path.indexOf(':') + 1).trim();
        return rest.length() == 0 ? new String[0] : rest.split("\\.");
    }

    private static Object get(Object obj, String name) {
        if (obj instanceof Map) {
            return ((Map) obj).get(name);
        }
        return invoke(descriptor(obj, name).getReadMethod(), obj, new Object[0], name);
    }

    private static void set(Object obj, String name, Object value) {
        if (obj instanceof Map) {
            ((Map) obj).put(name, value);
        } else {
            invoke(descriptor(obj, name).getWriteMethod(), obj, new Object[] {value}, name);
        }
    }

    private static PropertyDescriptor descriptor(Object obj, String name) {
        try {
            PropertyDescriptor[] pds = java.beans.Introspector.getBeanInfo(obj.getClass()).getPropertyDescriptors();
            for (int i = 0; i < pds.length; i++) {
                if (pds[i].getName().equalsIgnoreCase(name)) {
                    return pds[i];
                }
            }
        } catch (java.beans.IntrospectionException e) {
            throw new IllegalArgumentException(name, e);
        }
        throw new IllegalArgumentException("no property " + name + " in " + obj.getClass().getName());
    }

    private static Object invoke(Method m, Object obj, Object[] args, String name) {
        if (m == null) {
            throw new IllegalArgumentException("property " + name + " of " + obj.getClass().getName()
                    + " cannot be " + (args.length == 0 ? "read" : "written"));
        }
        try {
            return m.invoke(obj, args);
        } catch (Exception e) {
            throw new IllegalArgumentException(name, e);
        }
    }
}
