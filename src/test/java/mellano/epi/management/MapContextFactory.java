package mellano.epi.management;

import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.InitialContextFactory;

/** Test JNDI provider: lookup(String) answers from BINDINGS, close() does nothing. */
public class MapContextFactory implements InitialContextFactory {

    public static final Map BINDINGS = new ConcurrentHashMap();

    public Context getInitialContext(Hashtable environment) {
        return (Context) Proxy.newProxyInstance(Context.class.getClassLoader(), new Class[] { Context.class }, (proxy, method, args) -> {
            if (method.getName().equals("close"))
                return null;
            if (method.getName().equals("lookup") && args[0] instanceof String) {
                Object value = BINDINGS.get(args[0]);
                if (value == null)
                    throw new NameNotFoundException((String) args[0]);
                return value;
            }
            throw new OperationNotSupportedException(method.getName());
        });
    }
}
