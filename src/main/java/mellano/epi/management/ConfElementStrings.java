/*
 * Names the XML element and attribute strings read from the configuration, plus opening and
 * closing tag pairs for the AppConfig settings. Interface fields are implicitly public static
 * final, and each tag pair is a compile-time constant built from its name, so appConfigTag gives
 * "<appConfigUrl>" and "</appConfigUrl>".
 */
package mellano.epi.management;

/**
 * XMl tags (text strings) of configuration elements.
 */

public interface ConfElementStrings {

    String APP_TAG = "application";
    String DEP_TAG = "dependency";
    String DES_TAG = "description";
    String FLD_TAG = "additional-field";
    String ROOT_TAG = "epi-mgmt";
    String SVC_TAG = "service";
    String LOCAL_MODE = "localMode";

    String GROUP_TAG = "groupPort";
    String MULTICAST_HOST = "multicastHost";
    String VAL_TAG = "value";
    String NODE_TAG = "node";
    String NODECONF_TAG = "node-conf";
    String NODENAMES_TAG = "named-nodes";

    // attributes
    String AUTOSTART_ATR = "auto-start";
    String CLASS_ATR = "class";
    String DELAY_ATR = "delay";
    String DESC_ATR = "description";
    String DOMNAME_ATR = "domainName";
    String ISARR_ATR = "isArray";
    String ITERS_ATR = "iterations";
    String NAME_ATR = "name";
    String APPSERVER_ATR = "appserver";
    String PERIOD_ATR = "period";
    String TYPE_ATR = "type";
    String VERBOSE_ATR = "verbose";

    // service-level attributes
    String ID_ATR = "id";
    String SERVICE_ATR = "service";
    String REF_ATR = "ref";
    String ENABLED_ATR = "enabled";
    String REMOTE_ATR = "isRemote";
    String REM_DEPS_ATR = "remoteDeps";
    String HAS_REM_DEPS_ATR = "hasRemoteDeps";
    /**
     * A domain name value rather than an attribute name.
     */
    String REGISTRY_DOMAIN = "Registry";
    String EXCLUDE_ATR = "exclude";
    String INC_REGEXP_ATR = "include-regexp";
    String EXC_REGEXP_ATR = "exclude-regexp";

    // attribute of Calendar objects (outside of confServices)
    String CRONTAB_ATR = "Cron";
    String USE_CALENDAR_ATR = "UseDefaultCalendar";
    String PROTECTED_ATRS = "ProtectedFields";
    /**
     * Fixed mask text; its length does not depend on the value it stands in for.
     */
    String PROTECTED_VALUE = "*********";
    String FIELD_NAMES_LIST = "mellano.epi.management.fieldNamesList";
    
    // ---- AppConfig tags - start

      String appConfigTag = "appConfigUrl";
      String appConfigStartTag = "<" +appConfigTag+ ">";
      String appConfigEndTag = "</" +appConfigTag+ ">";
      String startApmSvcsTag = "startApmServices";
      String startApmSvcsStartTag = "<" + startApmSvcsTag + ">";
      String startApmSvcsEndTag = "</" + startApmSvcsTag + ">";
      String lisReqTag = "isListenerRequired";
      String lisReqStartTag = "<" + lisReqTag + ">";
      String lisReqEndTag = "</" + lisReqTag + ">";
      String appServerNameTag = "appServerName";
      String appServerNameStartTag = "<" + appServerNameTag + ">";
      String appServerNameEndTag = "</" + appServerNameTag + ">";
      String deploymentNameTag = "deploymentName";
      String deploymentNameStartTag = "<" + deploymentNameTag + ">";
      String deploymentNameEndTag = "</" + deploymentNameTag + ">";
      String schedulableTag = "Schedulable";
      String serviceableTag = "Serviceable";
      String configurableTag = "Configurable";
      String balanceableTag = "Balanceable";
      String genericConfigTag = "GENERIC";
      String genericCN = "Generic";
      /**
       * Same text as the "IsEnabled" key that Bootstrap.createInvisibleService puts in its
       * settings map.
       */
      String IsEnabledCN = "IsEnabled";
      String IsVerboseCN = "Verbose";
      String AutoStartCN = "AutoStart";
      String DelayCN = "Delay";
      String PeriodCN = "Period";
      String IterationsCN = "Iterations";
      String IS_MANDATORY_ATR = "Mandatory";

    // ---- AppConfig tags - end

}
