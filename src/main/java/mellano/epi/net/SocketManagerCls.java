/*
 * Builds named TCP and multicast socket configurations from the settings map it is constructed
 * with, then serves them by name. Each of the two optional setting entries must be an array of
 * ComplexObj values, and each value holds a fixed, position-based list of options that is copied
 * into a SocketConfig or MulticastSocketConfig and stored in one of two maps. Lookups of unknown
 * names return one shared default config per kind. register installs the instance as the
 * SocketManagerFactory singleton, and the display methods print each stored config on its own
 * line.
 */
package mellano.epi.net;

import mellano.epi.error.SingletonAlreadySetException;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerCls;
import mellano.epi.management.ComplexObj;
import mellano.epi.management.ManagementException;
import mellano.epi.management.Registerable;
import mellano.epi.management.ServiceableCls;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Class manager instance for managing Socket and DatagramSocket
 * connections.
 */
final public class SocketManagerCls
    extends ServiceableCls
    implements SocketManager, SocketManagerClsMBean, Registerable
{
    private static final Log log = LogManagerCls.findLog(SocketManagerCls.class);

    /**
     * Keys read from the initial settings map; when a key is absent, no configs of that kind are
     * built and every lookup falls back to the defaults.
     */
    private static String socketsTagCN = "SocketSettings";
    private static String multicastSocketsTagCN = "MulticastSocketSettings";
    /**
     * Option values: "none" and "default" for the resolver are matched ignoring case after
     * trimming, while "enable" and "disable" are compared exactly by isSet.
     */
    private static String noneCN = "none";
    private static String enableCN = "enable";
    private static String disableCN = "disable";

    //The default SSLFactoryResolver
    private final SSLFactoryResolver defaultSSLResolver
        = new SSLFactoryResolver();

    //Socket defaults, used when the config name is not found
    final private SocketConfig defaultSocketConfig =
                               new SocketConfig("default");
    /**
     * Shared fallbacks: every caller asking for an unknown name receives the same instance.
     */
    final private MulticastSocketConfig defaultMulticastConfig =
                               new MulticastSocketConfig("default");

    /**
     * The initial configuration parameters for this service
     */
    private HashMap initialSettings;

    //Map containing socket settins
    final private HashMap socketConfig = new HashMap();
    /**
     * Configs are keyed by their name at index 0; a later entry with the same name replaces an
     * earlier one.
     */
    final private HashMap udpConfig = new HashMap();


    /**
     * Constructs an instance of SocketManager. This object should
     * never be directly instantiated; rather, the
     * SocketManagerFactory class should be used to construct
     * singleton instances.
     */
    public SocketManagerCls(HashMap initialSettings)
        throws ManagementException
    {
        super(initialSettings);
        this.initialSettings = initialSettings;
        // read the configuration specific to this class
        Object rawData;
        try
        {

            rawData = initialSettings.get(socketsTagCN);
            if(rawData != null)
            {
                // A non-array value is rejected with its tag name in the message.
                if(!rawData.getClass().isArray())
                {
                    throw new ManagementException(mellano.epi.management.services.Msg.def.get(mellano.epi.management.services.Msg.msgInvalidConfigDataTypeCN, socketsTagCN));
                }
                Object[] aobj = (Object[]) rawData;

                for(int i=0; i< aobj.length; i++)
                {
                    // A wrong element type raises ClassCastException, which the catch below wraps
                    // into a ManagementException.
                    final ComplexObj connData = (ComplexObj)aobj[i];
                    Object[] data = connData.getObjAr();
                    int len = data.length;
                    // Ten values are required: name, keepAlive, OOBInline, receive buffer,
                    // reuseAddress, send buffer, linger, timeout, tcpNoDelay and traffic class. An
                    // eleventh names the SSL resolver, but only a length of exactly 11 reads it,
                    // so values past index 10 are ignored.
                    if(len < 10)
                    {
                        throw new ManagementException(mellano.epi.management.services.Msg.def.get(mellano.epi.management.services.Msg.expInvalidNumArgsCN, socketsTagCN));
                    }
                    final String socketName = (String)data[0];
                    final SocketConfig sc = new SocketConfig(socketName);

                    //SETTINGS
                    sc.setKeepAlive( isSet((String) data[1]) );

                    // isSet passes null for any text other than "enable" or "disable".
                    sc.setOOBInline( isSet((String) data[2]) );

                    // A null Integer skips the setter, so that option keeps the value SocketConfig
                    // starts with.
                    Integer intObj = (Integer)data[3];
                    if(intObj != null) sc.setReceiveBufferSize(intObj);

                    sc.setReuseAddress( isSet((String) data[4]) );

                    intObj = (Integer)data[5];
                    if(intObj != null) sc.setSendBufferSize(intObj);

                    intObj = (Integer)data[6];
                    if(intObj != null) sc.setSoLinger(intObj);

                    intObj = (Integer)data[7];
                    if(intObj != null) sc.setSoTimeout(intObj);

                    sc.setTcpNoDelay( isSet((String) data[8]));

                    intObj = (Integer)data[9];
                    if(intObj != null) sc.setTrafficClass(intObj);


                    //If there's an 11th element, then it's a String
                    //representation of a SSLFactoryResolver class.

                    if(len == 11)
                    {
                        // Resolver choice, e.g. "  Default " trims to "Default" and matches
                        // ignoring case, giving the shared defaultSSLResolver. Null, blank or
                        // "none" sets no resolver. Any other text is loaded as a class and built
                        // with its no-argument constructor; a missing class or one that is not an
                        // SSLFactoryResolver ends in the catch below.
                        String clsName = data[10] == null ? null : ((String)data[10]).trim();
                        if(clsName == null
                            || clsName.length() < 1
                            || clsName.equalsIgnoreCase(noneCN))
                        {
                            //none
                        }
                        else if(clsName.equalsIgnoreCase("default"))
                        {
                            sc.setSSLResolver(defaultSSLResolver);
                        }
                        else
                        {
                            final SSLFactoryResolver resolver
                                = (SSLFactoryResolver)Class.forName(
                                clsName).newInstance();
                            sc.setSSLResolver(resolver);
                        }
                    }
                    socketConfig.put(socketName, sc);
                }
            }

            rawData = initialSettings.get(multicastSocketsTagCN);

            if(rawData != null)
            {
                if(!rawData.getClass().isArray())
                {
                    throw new ManagementException(mellano.epi.management.services.Msg.def.get(mellano.epi.management.services.Msg.msgInvalidConfigDataTypeCN,
                        multicastSocketsTagCN));
                }
                Object[] aobj = (Object[]) rawData;

                for(int i=0; i< aobj.length; i++)
                {
                    final ComplexObj connData = (ComplexObj)aobj[i];
                    Object[] data = connData.getObjAr();
                    final int len = data.length;
                    // Multicast entries need exactly 9 values, unlike the at-least-10 rule for
                    // sockets: name, broadcast, receive buffer, reuseAddress, send buffer, TTL,
                    // timeout, loopback mode and traffic class.
                    if(len != 9)
                    {
                        throw new ManagementException(mellano.epi.management.services.Msg.def.get(mellano.epi.management.services.Msg.expInvalidNumArgsCN,
                            multicastSocketsTagCN));
                    }
                    final String socketName = (String)data[0];
                    final MulticastSocketConfig sc = new MulticastSocketConfig(socketName);

                    //SETTINGS
                    sc.setBroadcast( isSet((String) data[1]) );

                    Integer intObj = (Integer)data[2];
                    if(intObj != null) sc.setReceiveBufferSize(intObj);

                    sc.setReuseAddress( isSet((String) data[3]) );

                    intObj = (Integer)data[4];
                    if(intObj != null) sc.setSendBufferSize(intObj);

                    intObj = (Integer)data[5];
                    if(intObj != null) sc.setTimeToLive(intObj);

                    intObj = (Integer)data[6];
                    if(intObj != null) sc.setSoTimeout(intObj);

                    sc.setLoopbackMode( isSet((String) data[7]));

                    intObj = (Integer)data[8];
                    if(intObj != null) sc.setTrafficClass(intObj);
                    udpConfig.put(socketName, sc);
                }
            }
        }
        catch(Throwable ex)
        {
            // Configuration errors thrown above pass through unchanged; anything else, Errors
            // included, is wrapped with its localized message as the cause.
            if(ex instanceof ManagementException)
            {
                throw (ManagementException)ex;
            }
            throw new ManagementException(Msg.def.get(Msg.expInitServiceCN,
                ex.getLocalizedMessage()), ex);
        }
    }


    /**
     * Sets this instance as the singleton.
     */
    final public void register() throws ManagementException
    {
        try
        {
            // The factory accepts only the first manager. A second register fails, and so does a
            // register after SocketManagerFactory.get() has already built its default manager.
            SocketManagerFactory.set(this);
        }
        catch(SingletonAlreadySetException e)
        {
            throw new ManagementException(e.getMessage(),e );
        }
    }

    public String displaySocketConfig()
    {
        // HashMap iteration order is unspecified, so the line order may differ from the
        // configuration order; an empty map yields an empty string.
        Collection col = socketConfig.values();
        StringBuffer buf = new StringBuffer();
        Iterator it = col.iterator();
        while(it.hasNext())
        {
            final SocketConfig sc = (SocketConfig) it.next();
            buf.append(sc.display()).append('\n');
        }
        return buf.toString();
    }

    public String displayMulticastSocketConfig()
    {
        // Same layout as displaySocketConfig, one display line per multicast config.
        Collection col = udpConfig.values();
        StringBuffer buf = new StringBuffer();
        Iterator it = col.iterator();
        while(it.hasNext())
        {
            final MulticastSocketConfig sc = (MulticastSocketConfig) it.next();
            buf.append(sc.display()).append('\n');
        }
        return buf.toString();
    }


    public SocketConfig getSocketConfig(final String configName)
    {
        // A null or unknown name falls back to the shared default rather than returning null.
        SocketConfig sc = (SocketConfig)socketConfig.get(configName);
        if(sc == null) sc = defaultSocketConfig;

        return sc;
    }

    public MulticastSocketConfig getMulticastSocketConfig(final String configName)
    {
        // Same fallback rule as getSocketConfig, using the multicast default.
        MulticastSocketConfig msc = (MulticastSocketConfig)udpConfig.get(configName);
        if(msc == null) msc = defaultMulticastConfig;

        return msc;
    }

    /**
     * Three-way result: TRUE only for exactly "enable", FALSE only for exactly "disable", and null
     * otherwise, e.g. "Enable" gives null.
     */
    private Boolean  isSet(String confValue)
    {
        if (confValue != null)
        {
            if(confValue.equals(enableCN))
                return Boolean.TRUE;

            if(confValue.equals(disableCN))
                return Boolean.FALSE;
        }
        return null;
    }
}
