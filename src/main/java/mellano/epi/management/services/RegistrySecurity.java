package mellano.epi.management.services;

import mellano.epi.log.Log;
import mellano.epi.log.LogManagerCls;
import mellano.epi.management.ComplexObj;
import mellano.epi.management.ManagementException;
import mellano.epi.security.AuthenticationData;
import mellano.epi.security.AuthenticationException;
import mellano.epi.security.LoginData;
import mellano.epi.security.SecurityAuthenticator;
import mellano.epi.util.TwoKeyMap;

import java.lang.reflect.Constructor;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Authenticate user that attempts to access the registry APIs
 */
public class RegistrySecurity {
    /**
     * The message texts below are resolved once, when the class is loaded.
     */
    public static final Log log = LogManagerCls.findLog(RegistrySecurity.class);
    public static final String unknonwUserCN = Msg.def.get(Msg.unknownUserCN);
    public static final String unknonwIPCN = Msg.def.get(Msg.unknownIPCN);
    public static final String unknonwHeaderCN = Msg.def.get(Msg.unknownHeaderCN);
    //contains mapping between user name and the group to which the user belongs
    private HashMap userGroupMap = new HashMap();
    /**
     * Keyed by (group, service) to RegistryPermissions. A service key of "*" holds the group's
     * default for services without their own entry.
     */
    private TwoKeyMap groupPermissionsMap = new TwoKeyMap();
    private static final String wildcardCN = "*";
    private static final String permissionsTagCN = "permissions";
    /**
     * Stays false unless a permissions array is configured. While false, every permission check
     * passes, though authentication still goes through secManager.
     */
    private boolean useSecurity = false;
    private SecurityAuthenticator secManager;
    /**
     * Final and set only on the success path; every other path out of the constructor throws.
     */
    private final Map userTable;

    /**
     * Construct the object from the registry settings.<br>
     * registrySettings serialized as:
     * <ol>
     *   <li><b>Array</b>: authorizedUsers name,password,group
     *   <li><b>Array</b>: permissions groupname,ServiceName,allowedMethods,DeniedMethods,attributes,shutdown
     * </ol>
     * allowedMethods,DeniedMethods serialized as comma separated list of strings.
     *
     * @param initialSettings map of registry general settings parameters.
     */
    RegistrySecurity(HashMap initialSettings) throws ManagementException{
        // authorizedUsers is required: a missing value throws with expNullArgCN, and a non-array
        // value throws with msgInvalidConfigDataTypeCN.
        Object rawData = initialSettings.get("authorizedUsers");
        HashMap map = new HashMap();
        String groupName, serviceName,allowedMethods, deniedMethods;
        Boolean editAttrib, allowShutdown;
        if (rawData != null) {
            if (rawData.getClass().isArray()) {
                Object[] usersData = (Object[]) rawData;
                for (int i = 0; i < usersData.length; i++) {
                    // Each element must be a ComplexObj. Entries with fewer than 3 fields are
                    // skipped silently. For a repeated user name the later entry overwrites group
                    // and password.
                    Object[] valArray = ((ComplexObj) usersData[i]).getObjAr();
                    if (valArray.length >= 3) {
                        userGroupMap.put(valArray[0], valArray[2]);
                        map.put(valArray[0], valArray[1]);
                    }
                }
              // Read-only view, so getUserMap callers cannot change the password table.
              userTable = Collections.unmodifiableMap(map);
            }
            else throw new ManagementException(Msg.def.get(Msg.msgInvalidConfigDataTypeCN, "authorizedUsers"));
        }
        else throw new ManagementException(Msg.def.get(Msg.expNullArgCN, "authorizedUsers"));

        rawData = initialSettings.get(permissionsTagCN);

        // permissions is optional. Any array, even an empty one, turns security on; with no
        // entries every permission check then returns false.
        if (rawData != null) {
            if (rawData.getClass().isArray()) {
                useSecurity = true;

                Object[] permissionsData = (Object[]) rawData;

                for (int i = 0; i < permissionsData.length; i++) {
                    Object[] valArray = ((ComplexObj) permissionsData[i]).getObjAr();

                    // Shorter entries are only logged and skipped. Fields 4 and 5 must be non-null
                    // Booleans; other types or nulls fail with a runtime exception, not a
                    // ManagementException.
                    if (valArray.length >= 6) {
                        groupName = (String) valArray[0];
                        serviceName = (String) valArray[1];
                        allowedMethods = (String) valArray[2];
                        deniedMethods = (String) valArray[3];
                        editAttrib = (Boolean) valArray[4];
                        allowShutdown = (Boolean) valArray[5];

                        Set allowedMethodsSet = convertStringToSet(allowedMethods);
                        Set deniedMethodsSet = convertStringToSet(deniedMethods);
                        RegistryPermissions permissions = new RegistryPermissions(allowedMethodsSet, deniedMethodsSet, editAttrib.booleanValue(), allowShutdown.booleanValue());

                        // The first entry for a (group, service) pair is kept; later duplicates
                        // are only warned about.
                        if (groupPermissionsMap.get(groupName, serviceName) != null) {
                            if (log.canLogWarning()) {
                                log.warning(Msg.def.get(Msg.wrnDupRegPermCN, groupName, serviceName));
                            }
                        } else {
                            groupPermissionsMap.put(groupName, serviceName, permissions);
                        }
                    } else if (log.canLogWarning()) {
                        log.warning(Msg.def.get(Msg.expInvalidNumArgsCN,permissionsTagCN));
                    }
                }
            } else {
                throw new ManagementException(Msg.def.get(Msg.expInvalidNumArgsCN,permissionsTagCN));
            }
        }

        // The named class must implement SecurityAuthenticator and have a public constructor
        // taking RegistrySecurity. It receives this object after the user and permission tables
        // are filled.
        String secMngName = (String)initialSettings.get("SecurityManager");
        if (secMngName != null && secMngName.length() > 0) {
            try {
                Class confCls = Class.forName(secMngName);
                if (!SecurityAuthenticator.class.isAssignableFrom(confCls))
                    throw new ManagementException(Msg.def.get(Msg.expBadAuthNameCN, secMngName));
                Class[] parameterTypes = {RegistrySecurity.class};
                Constructor constr = confCls.getConstructor(parameterTypes);
                Object[] initParams = {this};
                secManager = (SecurityAuthenticator) constr.newInstance(initParams);
            } catch (Exception e) {
                // Every failure, including the type check above, is rethrown as expParamValueCN with
                // the cause attached.
                throw new ManagementException(Msg.def.get(Msg.expParamValueCN), e);
            }
        } else {
            secManager = new RegistryBasicSecAuthenticator (this);
        }

    }
    /**
     * This method will do the login operation which consist  authentication and creating AuthenticationData of LoginData
     *@param username -  name of user to login
     *@param password - password of user to login
     *@see <b>RegistryLoginData</b>.
     */
    public AuthenticationData login (String username, String password) throws AuthenticationException{
    
      // No caller address is known here, so the IP slot holds the same text as unknonwIPCN.
      RegistryLoginData ld = new RegistryLoginData (username, password, Msg.def.get(Msg.unknownIPCN));
      return login (ld);
    }
    /**
     * the method will do the following: 
     * 1. Authenticate the caller through the security authenticator and get an AuthenticationData.
     * 2. Write log noticing the login operation
     */
    public AuthenticationData login (RegistryLoginData loginInfo) throws AuthenticationException{
       // Exceptions from the authenticator propagate, so the info log is written only when login
       // returns normally.
       AuthenticationData ad = secManager.login(loginInfo);

       if(log.canLogInfo()){
         
         String msg = Msg.def.get(Msg.strLoginUserCN);
         String header = Msg.def.get(Msg.messageHeaderCN, loginInfo.getUserIP(), loginInfo.getUserName());
         log.info(Msg.def.get(Msg.infoApmMgmtLogCN, header, msg));
       }
       
       return ad;
    }
    /**
     * @return the Map of user<-->password
     */
    public Map getUserMap(){
       return userTable;
    }
    /**
     * @return the group of user
     */
    public String getGroupByUser(String userName){
       // Null for a user absent from authorizedUsers.
       return (String)userGroupMap.get(userName);
    }
    /**
    * This method will do the following: 
    * 1. call <b>authenticate()</b> with <b>AuthenticationData</b> as a parameter in order to authenticate the caller
    * 2. call <b>checkMethodPermissions(String userName, String serviceName, String methodName)</b>.
    */


    public boolean checkMethodPermissions(AuthenticationData authData, String serviceName, String methodName) throws AuthenticationException{

        // A null token is refused without calling the authenticator. Any AuthenticationException
        // from authenticate propagates instead of turning into false.
        if(authData == null){
            return false;
        }

        secManager.authenticate(authData);
        // Uses the name from the token, not a caller-supplied one.
        String userName = authData.getLoginData().getUserName();

        return checkMethodPermissions (userName, serviceName, methodName);
    }

    /**
    * Check permissions for a user of this service.
    * The permission are based on:<br>
    * User group<br>
    * user permissions for the group<br>
    *return true if user is allowed to activate the service method
    */

    public boolean checkMethodPermissions(String username, String serviceName, String methodName){
        // Without a permissions configuration, every user is allowed, including names not in
        // authorizedUsers.
        if(useSecurity == false){
            return true;
        }
        // Null when the user has no group, or when the group has neither an entry for this service
        // nor a "*" entry.
        RegistryPermissions permissions = getPermissions (username, serviceName);
        if(permissions == null){
            return false;
        }
        return permissions.checkMethodPermissions(methodName);
    }
    /**
    * This method will do the following: 
    * 1. call <b>authenticate()</b> with <b>AuthenticationData</b> as a parameter in order to authenticate the caller
    * 2. call <b>checkAttributePermissions(String userName, String serviceName)</b>.
    */

    public boolean checkAttributePermissions(AuthenticationData authData, String serviceName) throws AuthenticationException{

        if(authData == null){
            return false;
        }

        secManager.authenticate(authData);
        String userName = authData.getLoginData().getUserName();

        return checkAttributePermissions (userName, serviceName);
    }

    /**
    * Check permissions for a user of this service.
    * The permission are based on:<br>
    * User group<br>
    * user permissions for the group<br>
    *  return true if user is allowed getting the attributes, otherwise false.
    */
    public boolean checkAttributePermissions (String username, String serviceName){

        if(useSecurity == false){
            return true;
        }

        RegistryPermissions permissions = getPermissions (username, serviceName);
        if(permissions == null){
            return false;
        }
        return permissions.checkAttributePermissions();
    }

    /**
    *check if user is allowed to shutdown the specific application
    * @see canShutdownAppliction 
    **/    
    public boolean canShutdownApplication(AuthenticationData authData) throws AuthenticationException{

        if(authData == null){
            return false;
        }

        secManager.authenticate(authData);
        String userName = authData.getLoginData().getUserName();

        return canShutdownAppliction (userName);
    }
    /**
    * Check permissions for a user of this service.
    * The permission are based on:<br>
    * User group<br>
    * user permissions for the group<br>
    *return true if user is allowed to shutdown the specific application
    */


    public boolean canShutdownAppliction(String username){
        if(useSecurity == false){
            return true;
        }
        // The first lookup checks the group's "*" entry. The fallback checks the (group, "")
        // entry, so only those two entries decide shutdown.
        RegistryPermissions permissions = getPermissions (username, wildcardCN);
        if(permissions == null){
            permissions = getPermissions (username, "");
        }

        if(permissions == null){
            return false;
        }
        return permissions.canShutdown();
    }
    /**
    * try to logout a user through the security authenticator, 
    * logs the logout operation and returns the authenticator's result
    */
    public boolean logout(AuthenticationData input) throws AuthenticationException{
      // The logout is logged whatever result the authenticator returns.
      boolean st = secManager.logout(input);
      if(log.canLogInfo()){
         String msg = Msg.def.get(Msg.strLogoutUserCN);
         logInfo(msg,input);
      }
      return st;
    }
    /**
    * Authenticate a user action to a given service
    *@see SecurityAuthenticator 
    */
    public void authenticate (AuthenticationData input) throws AuthenticationException {
      secManager.authenticate(input);
    }


    /**
     * A null string gives an empty set; as the allowed set, that denies every method. Tokens are
     * not trimmed, so "a, b" yields "a" and " b". Empty tokens are dropped and duplicates
     * collapse.
     */
    private static Set convertStringToSet(String str){
        Set set = new HashSet();

        if(str == null){
            return set;
        }

        StringTokenizer tokenizer = new StringTokenizer(str, ",");

        while (tokenizer.hasMoreTokens()){
            String token = tokenizer.nextToken();
            set.add(token);
        }

        return set;
    }

    private RegistryPermissions getPermissions(String userName, String methodName){
        String group;
        RegistryPermissions permissions = null;
        
        // The second argument is used as the service key. A service-specific entry replaces the
        // group's "*" entry entirely; the two are not merged.
        group = (String)userGroupMap.get(userName);
         if(group != null){
         // get permissions for the specific service
            permissions = (RegistryPermissions)groupPermissionsMap.get(group, methodName);
            //not found use  generic permissions for the group. 
            if(permissions == null){
                permissions = (RegistryPermissions)groupPermissionsMap.get(group, wildcardCN);
            }  
          } 
        
        return permissions;        
    }

    /**
    * logs an info message prefixed with the calling user's header. 
    *@param logMessage - log message
    *@param authData - holds data about the calling user
    */
    public static void logInfo(String logMessage, AuthenticationData authData){
       // Does not check canLogInfo; callers that want to skip building the message must check
       // first.
       String header = getMessageHeader(authData);
       log.info(Msg.def.get(Msg.infoApmMgmtLogCN, header, logMessage));
    }
    /**
    * logs a warning message prefixed with the calling user's header. 
    *@param logMessage - log message
    *@param authData - holds data about the calling user
    */    
    public static void logWarning(String logMessage, AuthenticationData authData){
        String header = getMessageHeader(authData);
        log.warning(Msg.def.get (Msg.warningApmMgmtLogCN, header, logMessage));
    }
    /**
    * logs an error message prefixed with the calling user's header. 
    *@param logMessage - log message
    *@param authData - holds data about the calling user
    */    
    public static void logError(String logMessage, AuthenticationData authData){
        String header = getMessageHeader(authData);
        log.error(Msg.def.get(Msg.expApmMgmtLogCN,header, logMessage));
    }
    
    /**
     * Returns unknonwHeaderCN when the token or its login data is null. Login data of any type
     * other than RegistryLoginData gets the unknown-IP text.
     */
    private static String getMessageHeader(AuthenticationData ad){
        String usr,ip;

        if(ad != null){
          LoginData ld = ad.getLoginData();
        
          if(ld != null){
            usr = ld.getUserName();
          
            if ( ld instanceof RegistryLoginData){
               ip = ((RegistryLoginData) ld).getUserIP();
            } else {
               ip = unknonwIPCN;   
            } 
               return Msg.def.get(Msg.messageHeaderCN, ip, usr);
          }    
        }     
        return unknonwHeaderCN;
    }

    private static class RegistryPermissions {
        private Set allowedMethods;
        private Set deniedMethods;
        private boolean allowAttributes;
        private boolean allowShutdown;

        RegistryPermissions(Set allowedMethods, Set deniedMethods, boolean allowAttributes, boolean allowShutdown){
            this.allowedMethods = allowedMethods;
            this.deniedMethods = deniedMethods;
            this.allowAttributes = allowAttributes;
            this.allowShutdown = allowShutdown;
        }

        /**
         * Deny takes precedence over allow. For example, allowed "*" with denied "stop" refuses
         * stop but permits start, and denied "*" refuses everything even if explicitly allowed.
         */
        boolean checkMethodPermissions (String methodName){
            //if the the specific method is in the denied set or if the denied set conatains "*" (none) the user is not allowed to activate the method

            if(deniedMethods.contains(methodName) || deniedMethods.contains(wildcardCN)){
                return false;
            }
            // Reached only when the method is not denied. A "*" in the allowed set grants every
            // such method.
            if(allowedMethods.contains(methodName) || allowedMethods.contains(wildcardCN)){
                return true;
            }
            //no wildcard and method is nout in allowed set 
            return false;
        }

        boolean checkAttributePermissions (){
            return allowAttributes;
        }

        boolean canShutdown (){
            return allowShutdown;
        }

    }

}
