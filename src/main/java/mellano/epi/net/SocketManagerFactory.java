package mellano.epi.net;

import mellano.epi.error.SingletonAlreadySetException;
import mellano.epi.error.SingletonNotSetException;
import mellano.epi.management.ManagementException;

import java.util.HashMap;

/**
 * Factory class to get instances of SocketManager
 */
public class SocketManagerFactory
{
    private static SocketManager manager = null;

    /**
     * Retrieves the single instance of SocketManager, creating a default
     * one if none was set.
     * @return The SocketManager singleton instance.
     * @throws SingletonNotSetException thrown if the default SocketManager
     * instance could not be created
     */
    public static SocketManager get() throws SingletonNotSetException
    {
        // Lazily builds a manager with no socket settings, so every lookup falls back to the
        // defaults. Once this has run, set() can no longer install another manager.
        if(manager == null) initDefaultManager ();
        return manager;
    }

    /**
     * Sets the singleton instance of SocketManager.
     * @param manager The singleton instance of the SocketManager.
     * @exception SingletonAlreadySetException thrown if the SocketManager
     *            has already been set.
     */
    public static void set(SocketManager manager)
        throws SingletonAlreadySetException
    {
        // Only the first manager is kept, and it can never be replaced.
        if(SocketManagerFactory.manager == null)
        {
            SocketManagerFactory.manager = manager;
        }
        else
        {
            throw new SingletonAlreadySetException(
                mellano.epi.appserver.Msg.def.get(
                    mellano.epi.appserver.Msg.expImmutableArgCN,
                    "SocketManagerFactory.manager"));
         }
    }

    /**
     * Is the SocketManager already set
     * @return true -> SocketManager is already set; false -> not set yet
     */
    public static boolean isSet()
    {
        return (manager != null);
    }

    private static void initDefaultManager()
    {
        // Holds only the base service settings. The socket keys are absent, so the constructor
        // reads no named configurations.
        final HashMap map = new HashMap(4);
        map.put("domainName", "APM");
        map.put("description", Msg.def.get(Msg.msgDefSocketMgrCN));
        map.put("name", Msg.def.get(Msg.strDefSocketMgrCN));
        map.put("verbose", Boolean.FALSE);
        try
        {
            manager = new SocketManagerCls(map);
        }
        catch(ManagementException exp)
        {
            throw new SingletonNotSetException(Msg.def.get(Msg.expNullArgCN,
                "SocketManagerFactory.manager"), exp );
        }
    }
}
