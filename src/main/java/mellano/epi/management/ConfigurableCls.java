package mellano.epi.management;

import mellano.core.config.CNodeAccessor;
import mellano.epi.configuration.AppConfig;
import mellano.epi.configuration.processor.ApmConfigManager;
import mellano.epi.configuration.processor.ApmConfigManagerFactory;
import mellano.epi.configuration.util.CNodeUtility;
import mellano.epi.configuration.util.MiscUtility;
import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerCls;
import mellano.epi.management.load.Balanceable;

import com.mellano.config.CNode;
import com.mellano.config.ConfigManager;
import com.mellano.config.core.exception.ConfigException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Superclass for all MBeans Init attributes for configurable services.
 */
public abstract class ConfigurableCls implements Configurable
{
    private String description;
    private String name;
    private String domainName;
    private boolean verbose=false;
    private boolean isMandatory=true;
    private String m_configXpath;

    private Map config = null;

    private static Log log = LogManagerCls
            .findLog(ConfigurableCls.class);

    /**
     * Constructor.
     * 
     * @param initialSettings
     *            configuration data for this service
     */
    public ConfigurableCls(HashMap initialSettings)
        throws ManagementException
    {
        log = LogManagerCls.findLog(ConfigurableCls.class);
        Boolean verboseBool;
        Boolean boolObj;
        // Holds the last missing required attribute and is checked only after every field is read.
        // When both name and domainName are missing, only domainName is reported.
        String errAtrStr=null;
        String msg=null;

        // A null map throws EpiIllegalArgumentException, not ManagementException.
        if (initialSettings == null)
        {
            msg = Msg.def.get(Msg.expInitialSettingsNullCN);
            throw new EpiIllegalArgumentException(msg);
        }

        // This is an unmodifiable view, so later changes the caller makes to initialSettings still
        // show through getInitialSettings.
        config = Collections.unmodifiableMap(initialSettings);

        name = (String) initialSettings.get("name");
        // An empty name counts as missing.
        if (name == null || name.equals(""))
            errAtrStr="name";

        // Optional. When it is absent, getCNodeAccessor() returns null.
        m_configXpath = (String)initialSettings.get("mellano.apm.service.config.xpath");

        domainName = (String) initialSettings.get("domainName");
        if (domainName == null || domainName.equals(""))
            errAtrStr="domainName";

        // A missing or empty description falls back to a default message text.
        description = (String) initialSettings.get("description");
        if (description == null || description.equals(""))
            description = Msg.def.get(Msg.noDescCN);

        // verbose defaults to false and "Mandatory" (capital M) to true when absent. A non-Boolean
        // value throws ClassCastException.
        verboseBool = (Boolean) initialSettings.get("verbose");
        if (verboseBool != null)
            verbose = verboseBool.booleanValue();

        boolObj = (Boolean) initialSettings.get("Mandatory");
        if (boolObj != null)
            isMandatory = boolObj.booleanValue();

        if(errAtrStr != null) {
            // getName() may be null or empty here, since the name itself may be the missing
            // attribute.
            msg = Msg.def.get(Msg.expConfMissingAtrCN, getName(), errAtrStr);
            throw new ManagementException(msg);
        }
    }

    public String getDescription()
    {
        return description;
    }

    public String getDomainName()
    {
        return domainName;
    }

    public String getName()
    {
        return name;
    }

    /**
     * These flags follow from the interfaces the concrete subclass implements, not from the
     * settings.
     */
    public boolean isSchedulable()
    {
        return (this instanceof Schedulable);
    }

    public boolean isServiceable()
    {
        return (this instanceof Serviceable);
    }

    public boolean isBalanceable()
    {
        return (this instanceof Balanceable);
    }

    public boolean isVerbose()
    {
        return verbose;
    }

    /**
     * Returns the "Mandatory" setting; true when it was not configured.
     */
    public boolean isMandatory()
    {
        return isMandatory;
    }

    /**
     * The message id comes from getServiceTypeInfo, so a subclass can change the line format
     * without overriding this method.
     */
    public String displayConfiguration()
    {
        StringBuffer msg = new StringBuffer();
        displayConfigAttributes(getServiceTypeInfo(),msg);
        return msg.toString();
    }

    /**
     * Returns the unmodifiable view of the initial settings.
     */
    public final Map getInitialSettings()
    {
        return config;
    }

    protected final String displayConfigAttributes(int messageId,StringBuffer msg)
    {
        return displayConfigAttributes(messageId,msg,config,getName());
    }

    public  static String displayConfigAttributes(StringBuffer msg,Map configMap,String name)
    {
        return displayConfigAttributes(Msg.infConfAtrValCN,msg,configMap, name);
    }

    /**
     * Appends one tab-indented line per key, sorted, so keys must be mutually comparable Strings.
     * Keys listed under ProtectedFields print as asterisks, and the ProtectedFields entry itself
     * never prints.
     */
    public static String displayConfigAttributes(int messageId,StringBuffer msg,Map configMap,String name)
    {
        ArrayList sortedKeys = new ArrayList(configMap.keySet());
        // Deal with protected (password) fields
        Collection pswAttrs = null;
        // remove acts only on the copied key list; configMap is not modified.
        if (sortedKeys.remove("ProtectedFields"))
        {
            pswAttrs = (Collection)configMap.get("ProtectedFields");
            // An empty protected list counts as none.
            if (pswAttrs != null && pswAttrs.isEmpty())
                pswAttrs = null;
        }

        Collections.sort(sortedKeys);
        int n = sortedKeys.size();

        for (int i = 0; i < n; i++) {
            String key = (String) sortedKeys.get(i);
            if ( pswAttrs != null && pswAttrs.contains(key) ) {
                msg
                    .append('\t')
                    .append(Msg.def.get(messageId, name, key, "*********"));
                msg.append('\n');
                continue;
            }

            Object value = configMap.get(key);
            // An array-like value gets a header line ending in a newline, then its rows from
            // displayConfigArray.
            Object[] raws = getConfigArray(value);
            if ( raws == null ) {
                msg
                    .append('\t')
                    .append(Msg.def.get(messageId, name, key, String.valueOf(value)));
                msg.append('\n');
            } else {
                msg
                    .append('\t')
                    .append(Msg.def.get(messageId, name, key, "\n"));
                displayConfigArray(raws, msg);
            }
        }

        return msg.toString();
    }

    /**
     * Return the message id for message display configuration.
     * Subclasses may override it.
     */
    protected int getServiceTypeInfo() {
        return Msg.infConfAtrValCN;
    }

    /**
     * A flat array prints as one line of bracketed elements, so {a, b} gives "\t\t[a][b]". When
     * the first element is itself array-like, each element prints as its own row, recursively. An
     * empty array prints nothing.
     */
    private static void displayConfigArray(Object[] raws, StringBuffer msg)
    {
        if (raws.length > 0) {
            Object[] subraws = getConfigArray(raws[0]);
            if (subraws == null) {
                msg.append("\t\t");
                for (int i = 0; i < raws.length; i++)
                    msg.append('[').append(String.valueOf(raws[i])).append(']');

                msg.append('\n');
                return;
            }

            displayConfigArray(subraws, msg);
            for (int i = 1; i < raws.length; i++) {
                subraws = getConfigArray(raws[i]);
                displayConfigArray(subraws != null ? subraws : new Object[] { raws[i] }, msg);
            }
        }
    }


    /**
     * Determines the mandatory state (True/False) from the given settings.
     *
     * @param initialSettings  Map
     * @return boolean, true when "Mandatory" is not set
     */
    public static boolean isMandatory(Map initialSettings) {
      // Same default as the constructor: a missing "Mandatory" means mandatory.
      Boolean boolObj = (Boolean) initialSettings.get("Mandatory");
      if (boolObj == null)
        return true;
      else
        return boolObj.booleanValue();
    }



    /**
     * Returns arraylist of the additional fields that need to be persisted.
     * Subclass can override this method to return the value.
     * @return ArrayList
     */
    protected ArrayList persist()
    {
        // null means there are no extra fields to persist.
        return null;
    }

    /**
     * Get the CNodeAccessor suitable for this service. Some services need
     * config data, others don't. The accessor is the central repository for the
     * configuration data for this software component, but the accessor can be
     * null if there is no configuration data.
     */
    protected CNodeAccessor getCNodeAccessor()
        throws ManagementException
    {
        // Returns null when the service has no config xpath or the APM context node is absent.
        CNodeAccessor retval = null;
        ApmConfigManager configManager =
            ApmConfigManagerFactory.get();
        CNode apmContextCNode = configManager.getApmContextCNode();
        if (m_configXpath != null && apmContextCNode != null)
        {
            CNode n = CNodeUtility.requireNode(
                            apmContextCNode,
                            m_configXpath);
            try
            {
                retval = MiscUtility.createAccessorForNode(n);
            }
            catch (ConfigException ce)
            {
                // Accessor creation failures are wrapped with the node and the service name.
                String msg = Msg.def.get(Msg.expCantCreateCNodeAccessorCN, String .valueOf(n), getName());
                throw new ManagementException(msg, ce);
            }
        }
        return retval;
    }

    /**
     * Overloading the above getCNodeAccessor to resolve xpath below this
     * service's configuration node.
     * @param xpath
     * @return CNodeAccessor
     * @throws ManagementException
     */
    protected CNodeAccessor getCNodeAccessor(String xpath) throws ManagementException
    {

        // Resolves xpath relative to this service's own node. When the service has no
        // configuration, this returns null rather than throwing.
        CNodeAccessor defaultAccessor = getCNodeAccessor();
        if(defaultAccessor == null)
            return null;
        CNode serviceCNode = defaultAccessor.getNode();
        CNode xpathCNode = null;
        // Any failure while resolving the xpath, unchecked ones included, becomes a
        // ManagementException naming the xpath, the base node and the root XML location.
        try {
            xpathCNode = CNodeUtility.requireNode(serviceCNode, xpath);
        } catch (Throwable e) {
             throw new ManagementException(Msg.def.get(Msg.expUnableToFindConfigNodeCN,
                    xpath,
                    String.valueOf(serviceCNode),
                    serviceCNode.getConfigManager().getRootXmlLocation()),e);

        }
        try {
            CNodeAccessor retval = MiscUtility.createAccessorForNode(xpathCNode);
              // The resolved node is logged only for verbose services with info logging enabled.
              if (retval != null  && isVerbose() && log.canLogInfo()) {
                String msg = Msg.def.get(Msg.infCustomConfigXpathCN, getName(), String.valueOf(retval.getNode()));
                log.info(msg);
              }
            return retval;
        } catch (ConfigException ce) {
                String msg = Msg.def.get(Msg.expCantCreateCNodeAccessorCN, String.valueOf(xpathCNode), getName());
                throw new ManagementException(msg, ce);
        }
    }
    /**
     * Overloading the above getCNodeAccessor to support the case where the actual configuration resides in an APM instance
     * different from the current APM.
     * @param xpath
     * @return CNodeAccessor
     * @throws ManagementException
     */
    protected CNodeAccessor getCNodeAccessor(String xpath,String externalUrlStr) throws ManagementException
    {
        // A null, empty or whitespace-only url means the current APM. Otherwise the xpath is
        // resolved from the root of the configuration loaded from that url, not relative to this
        // service's node.
        String urlStr = externalUrlStr;
        if(urlStr != null) {
            urlStr = urlStr.trim();
            if(urlStr.length() == 0) {
                urlStr = null;
            }
        }
        if(urlStr == null) { // no external url: use the current APM's configuration
            return  getCNodeAccessor(xpath);
        } else {
             // An external url requires an explicit xpath.
             if(xpath == null) {
                 throw new ManagementException(Msg.def.get(Msg.expMissingConfigValCN, "xpath", getName()));
             }
             try {
                 // The external configuration is loaded again on every call; nothing is cached.
                 AppConfig appConfig = new AppConfig();
                 appConfig.setCustomApmUrl(urlStr);
                 ConfigManager configMgr = MiscUtility.loadRuntimeConfigData(appConfig);
                 CNode rootNode = configMgr.getRoot();
                 // This catch takes every Throwable, including ConfigException from
                 // createAccessorForNode, so the outer handler sees only failures while loading
                 // the configuration.
                 try {
                     CNode xpathCNode = CNodeUtility.requireNode(rootNode, xpath);
                     CNodeAccessor retval = MiscUtility.createAccessorForNode(xpathCNode);
                     if (retval != null && isVerbose() && log.canLogInfo()) {
                         if(urlStr != null) {
                           String msg = Msg.def.get(Msg.infSuccessfulConfigReadFromCN, getName(), urlStr);
                           log.info(msg);
                         }
                         String msg = Msg.def.get(Msg.infCustomConfigXpathCN, getName(), String.valueOf(retval.getNode()));
                         log.info(msg);
                     }
                     return retval;
                 } catch (Throwable e) {
                     throw new ManagementException(Msg.def.get(Msg.expUnableToFindConfigNodeCN,
                            xpath,
                            String.valueOf(rootNode),
                            configMgr.getRootXmlLocation()),e);
                 }
             } catch (ConfigException ce) {
                  // Load failures are reported with the xpath and the url.
                  String msg = Msg.def.get(Msg.expCantCreateCNodeAccessorCN, String.valueOf(xpath), urlStr);
                  throw new ManagementException(msg, ce);
             }
        }
    }

    /**
     * Escapes the characters &quot;, &amp;, &lt; and &gt; so the text can be
     * written into HTML pages. Run non-static information output from
     * configuration variables through this method before writing it to HTML.
     * 
     * @param rawText the configuration information
     * @return the escaped text; null or empty input is returned unchanged
     */
    public static String sanitizeHtml(String rawText)
    {  
        if (rawText==null || "".equals(rawText)) return rawText;
        final char[] chars = rawText.toCharArray();

        // Reserve some room for the longer entity replacements.
        StringBuffer buf = new StringBuffer((int)(chars.length*1.2));

        char c;
        int len = chars.length;
        // Only these four characters are replaced, so a<b&"c" becomes a&lt;b&amp;&quot;c&quot;.
        // Single quotes pass through unchanged.
        for (int i=0;i<len;i++) {
            c = chars[i];
            if (c=='"')
                buf.append("&quot;");
            else if (c=='&') buf.append("&amp;");
            else if (c=='<') buf.append("&lt;");
            else if (c=='>') buf.append("&gt;");
            else buf.append(c);
         }

         return buf.toString();
    }

    /**
     * Convert configuration data for a single parameter to an Object[].
     * A ComplexObj yields its elements; an array yields itself, or the
     * elements of its single ComplexObj element. Any other value yields null.
     */
    public static Object[] getConfigArray(Object conf) {
        // A ComplexObj's elements are returned as is, and a one-element array wrapping a
        // ComplexObj is unwrapped, so [complex(a,b)] yields {a, b}.
        Object[] confValues = null;
        if ( conf instanceof ComplexObj ) {
            confValues = ((ComplexObj)conf).getObjAr();
        } else if (conf != null && conf.getClass().isArray()) {
            confValues = (Object[]) conf;
            if (confValues.length == 1 && confValues[0] instanceof ComplexObj)
                confValues = ((ComplexObj)confValues[0]).getObjAr();
        }
        return confValues;
    }
}
