/*
 * Parses a management page request's query string into name/value pairs and then validates it.
 * Construction runs parse first and verify second. verify sets the page id, checks that the page's
 * required parameters are present (including numbered ones whose count comes from another
 * parameter), and resolves the agent, application and service ids into registry contexts. Callers
 * then read the page id, contexts and parameters through the getters. The set methods and toString
 * can also build a query string from scratch, in the order the parameters were set.
 */
package mellano.epi.management.services;

import mellano.epi.management.ManagementException;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

public class HttpOperation
{
    /**
     * Maps each parameter name to its latest value; parse and set are its only writers, so a
     * repeated name keeps the last value given.
     */
    private HashMap map;
    /**
     * Names in the order set was called, used only to rebuild the query; a name set twice appears
     * twice here, so toString writes it twice, both times with the map's latest value.
     */
    private ArrayList mapOrder;

    // contexts
    private ApplicationContext appCtx = null;
    /**
     * Filled by verify when the query carries an App, Agent or Service id; each stays null
     * otherwise.
     */
    private AgentContext agentCtx = null;
    private ServiceContext serviceCtx = null;
    private Registry registry;

    /**
     * Used when no Page parameter is given; the no-argument constructor never changes it.
     */
    private int pageId = LISTAPPS_ID;

    /**
     * Listing applications needs no parameter.
     */
    private static final String[] REQIREDLISTAPPS = {};

    // PAGE IDs
    public static final String PAGE="Page";
    /**
     * Ids are not in declaration order (ApplyAll is 6, Invoke 7), and BalanceTarget has no
     * required-parameter list, so verify checks nothing for it.
     */
    public static final int LOGGEDOFF_ID = 0;
    public static final int LOGGINGON_ID = 1;
    public static final int LISTAPPS_ID = 2;
    public static final int LISTSERVICES_ID = 3;
    public static final int DISPLAYSERVICE_ID = 4;
    public static final int APPLY_ID = 5;
    public static final int INVOKE_ID = 7;
    public static final int BALANCETARGET_ID = 8;
    public static final int APPLYALL_ID = 6;

    // PAGE NAMES
    public static final String LOGGEDOFF="LoggedOff";
    /**
     * Accepted values of the Page parameter, matched by setPageId without regard to case.
     */
    public static final String LOGGINGON="LoggingOn";
    public static final String LISTAPPS="ListApps";
    public static final String LISTSERVICES="ListServices";
    public static final String DISPLAYSERVICE="DispService";
    public static final String APPLY="Apply";
    public static final String APPLYALL="ApplyAll";
    public static final String INVOKE="Invoke";
    public static final String BALANCETARGET="BalanceTarget";

    // COMMON VALUES
    public static final String APP="App";
    public static final String SERVICE="Service";
    public static final String AGENT="Agent";

    /**
     * AttribType, AttribValue, ParamType and ParamValue are sent with a numeric suffix, one set
     * per attribute or method parameter.
     */
    public static final String USERNAME="Username";
    public static final String PASSWORD="Password";
    public static final String ATTRIBCOUNT="AttribCount";
    public static final String ATTRIBNAME="AttribName";
    public static final String ATTRIBTYPE="AttribType";
    public static final String ATTRIBVALUE="AttribValue";
    public static final String METHOD="Method";
    public static final String PARAMCOUNT="ParamCount";
    public static final String RETURNTYPE="ReturnType";
    public static final String PARAMTYPE="ParamType";
    public static final String PARAMVALUE="ParamValue";
    public static final String BALANCESVC="BalanceSvc";

    private static final String[] REQIREDLOGGEDOFF = {};
    /**
     * A name counts as present even when its value is empty, since only null fails the check.
     */
    private static final String[] REQIREDLOGGINGON = {USERNAME, PASSWORD};
    private static final String[] REQIREDLISTSERVICES = {APP};
    private static final String[] REQIREDDISPLAYSERVICE = {APP, SERVICE, AGENT};
    private static final String[] REQIREDAPPLY = { APP, SERVICE, AGENT, ATTRIBCOUNT };
    /**
     * Shares the same array object as the Apply list.
     */
    private static final String[] REQIREDAPPLYALL = REQIREDAPPLY;
    /**
     * Suffixed with 0 to AttribCount-1 by addIteratedParams, e.g. AttribType0, AttribValue0.
     */
    private static final String[] ITERATEDAPPLY = { ATTRIBTYPE, ATTRIBVALUE };
    private static final String[] REQUIREDINVOKE = { APP, SERVICE, AGENT, METHOD, PARAMCOUNT, RETURNTYPE };
    /**
     * Suffixed with 0 to ParamCount-1, e.g. ParamType0, ParamValue0.
     */
    private static final String[] ITERATEDINVOKE = { PARAMTYPE, PARAMVALUE };
    
    /**
     * Starts empty, with no registry and the list-apps page id; set and toString can then build a
     * query without any parsing or checks.
     */
    public HttpOperation() {
        super();
        map = new HashMap();
        mapOrder = new ArrayList();
    }

    /**
     * Parses the request query and checks that the requested page has all its parameters.
     */
    public HttpOperation(Registry registry, String queryString) throws ManagementException
    {
        super();
        map = new HashMap();
        mapOrder = new ArrayList();
        // Must be stored before verify, which resolves ids through it.
        this.registry = registry;
        // parse fills the map that verify reads, so the two calls must stay in this order.
        parse(queryString);
        verify();
    }

    /**
     * Drops all parameters but leaves the page id and resolved contexts as they were.
     */
    public void clear()
    {
        map.clear();
        mapOrder.clear();
    }
    public int getPageId()
    {
        return pageId;
    }
    public ApplicationContext getApplicationContext()
    {
        return appCtx;
    }
    public AgentContext getAgentContext()
    {
        return agentCtx;
    }
    public ServiceContext getServiceContext()
    {
        return serviceCtx;
    }
    public Registry getRegistry()
    {
        return registry;
    }
    public String get(String key) {
        return (String)map.get(key);
    }
    /**
     * Reads a numbered parameter, e.g. get(ATTRIBTYPE, 2) looks up AttribType2.
     */
    public String get(String key, int keyNum)
    {
        key += Integer.toString(keyNum);
        return get(key);
    }
    /**
     * When the value is absent, the not-set exception thrown inside the try is caught below and
     * rewrapped, so callers see the invalid-value message with the not-set one as its cause.
     */
    public int getInt(String key) throws ManagementException {
        try {
            String value = get(key);
            if (value == null)
                throw new ManagementException(Msg.def.get(Msg.expHttpParamNotSetCN, key));
            return Integer.parseInt(value);
        } catch (Exception e) {
            throw new ManagementException(Msg.def.get(Msg.expHttpInvParamValCN, key), e);
        }
    }
    /**
     * Setting a name again overwrites its value but still appends it to the order list.
     */
    public void set(String key, String value) {
        map.put(key, value);
        mapOrder.add(key);
    }
    public void set(String key, int value) {
        set(key, Integer.toString(value));
    }
    /**
     * For example, set(PARAMVALUE, 1, v) stores v under ParamValue1.
     */
    public void set(String key, int keyNum, String value) {
        key += Integer.toString(keyNum);
        set(key, value);
    }
    /**
     * Produces the same text as toString.
     */
    public String toString2() 
    {
    	StringBuffer buffer = new StringBuffer();

    	int max = mapOrder.size();
    	for (int i=0; i<max; i++) {
    		String key = (String)mapOrder.get(i);
    		String value = (String)map.get(key);
    		if (buffer.length() > 0)
    			buffer.append('&');
    		buffer.append(key);
    		if (value != null)
    			buffer.append("=" + value);
    	}
    	return buffer.toString();
    }


    /**
     * Rebuilds the query string from the parameters in the order they were set.
     */
    public String toString() {
    	StringBuffer buffer = new StringBuffer();

    	int max = mapOrder.size();
    	for (int i=0; i<max; i++) {
    		String key = (String)mapOrder.get(i);
    		String value = (String)map.get(key);
    		if (buffer.length() > 0)
    			buffer.append('&');
    		buffer.append(key);
    		// A name set with a null value is written alone, without '='. Values are written as
    		// stored, with no URL encoding; setting Page=ListServices and then App=a1 gives
    		// Page=ListServices&App=a1.
    		if (value != null) {
    			buffer.append('=');
    			buffer.append(value);
    		}
    	}
    	return buffer.toString();
    }
    
    private void parse(String query) throws ManagementException
    {
    	// A bare root path carries no parameters, so the map stays empty and verify falls back to
    	// the list-apps page.
    	if (query.equals("/"))
    		return;
    	
    	// Skips the first character, the leading slash, and then an optional '?', so both /?Page=X
    	// and /Page=X start tokenizing at Page.
    	int index = 1;

    	if (query.charAt(index)=='?')
    		index++;

    	if (index==-1) // no param marker found
    		throw new ManagementException(Msg.def.get(Msg.expInvalidUrlCN, query));
    	// Delimiters come back as tokens, so Page=Apply&App=a yields Page, =, Apply, &, App, =, a;
    	// each pass of the loop consumes one name, its '=' and its value.
    	StringTokenizer st = new StringTokenizer(query.substring(index), "&=?", true);
    	while (st.hasMoreTokens()) {
    		String name = st.nextToken();
    		// A separator before a name is dropped; a separator at the very end stops parsing.
    		if (name.equals("&") || name.equals("?")) {
    			if (!st.hasMoreTokens()) // syntax like p1=v1&...&
    				return; // ignore it
    			name = st.nextToken();
    		}
     		if (!st.hasMoreTokens()
    			|| name.equals("&") || name.equals("?")) // syntax like p1=v1&p2&...
    			throw new ManagementException(Msg.def.get(Msg.expInvalidUrlCN, query));
    		// A pair with an empty name has its value token skipped and is ignored.
    		if (name.equals("=")) { // syntax like ...&=v1&...
    			st.nextToken(); // skip it
    			continue;
    		}
			st.nextToken(); // skip "="
			String value;
			// A trailing name= with nothing after it gets an empty value.
			if (!st.hasMoreTokens()) 
				value = "";
			else
				value = st.nextToken();
			// For A=&B=1 the value token is '&' and is taken as an empty value; consuming it here
			// lets the next pass start at B.
			if (value.equals("&") || value.equals("?")) // syntax like ?p1=&...
				value = "";
			else if (value.equals("=")) // syntax like p1=v1=...
				throw new ManagementException(Msg.def.get(Msg.expInvalidUrlCN, query));
    		set(URLDecoder.decode(name),URLDecoder.decode(value));
    	}
    }

    private void verify() throws ManagementException
    {
        // The page id picks the required list below, so it must be set first.
        setPageId();

        // Stays null for BalanceTarget, which has no case, so no parameter is checked for that
        // page.
        String[] requiredParams = null;
        switch ( pageId ) {
            case LOGGEDOFF_ID:
                requiredParams = REQIREDLOGGEDOFF;
                break;
            case LOGGINGON_ID:
                requiredParams = REQIREDLOGGINGON;
                break;
            case LISTAPPS_ID:
                requiredParams = REQIREDLISTAPPS;
                break;
            case LISTSERVICES_ID:
                requiredParams = REQIREDLISTSERVICES;
                break;
            case DISPLAYSERVICE_ID:
                requiredParams = REQIREDDISPLAYSERVICE;
                break;
            case APPLY_ID:
                requiredParams = addIteratedParams(REQIREDAPPLY, ITERATEDAPPLY, ATTRIBCOUNT);
                break;
            case APPLYALL_ID:
                requiredParams = addIteratedParams(REQIREDAPPLYALL, ITERATEDAPPLY, ATTRIBCOUNT);
                break;
            case INVOKE_ID:
                requiredParams = addIteratedParams(REQUIREDINVOKE, ITERATEDINVOKE, PARAMCOUNT);
                break;
        }
        if ( requiredParams != null ) {
            for ( int i=0, max=requiredParams.length; i<max; i++ )
                if ( get(requiredParams[i]) == null )
                    throw new ManagementException(Msg.def.get(Msg.expHttpQMissingParamCN, requiredParams[i]));
        }
        // Contexts are resolved whenever an id is present, whether or not the page requires it; an
        // id the registry does not know fails.
        String agentId = get(AGENT);
        if ( agentId != null ) {
            agentCtx = registry.getAgentContext(agentId);
            if ( agentCtx == null )
                throw new ManagementException(Msg.def.get(Msg.expInvAgentIdCN, agentId));
        }
        String appId = get(APP);
        if ( appId != null ) {
            appCtx = registry.getApplicationContext(appId);
            if ( appCtx == null )
                throw new ManagementException(Msg.def.get(Msg.expInvAppIdCN, appId));
        }
        String serviceId = get(SERVICE);
        if ( serviceId != null ) {
            // Services are looked up through the application, so a Service id without an App id is
            // reported as a missing App.
            if ( appCtx == null )
                throw new ManagementException(Msg.def.get(Msg.expHttpQMissingParamCN, APP));
            serviceCtx = appCtx.getServiceContext(serviceId);
            if ( serviceCtx == null )
                throw new ManagementException(Msg.def.get(Msg.expInvSvcIdCN, serviceId));
        }
    }
    // Appends the numbered names (e.g. AttribType0, AttribValue0, ...) for every iterated entry
    private String[] addIteratedParams(String[] origParams, String[] iteratedParams, String iteratedIndex) throws ManagementException
    {
        // The count is read before the required-name check runs, so a missing or non-numeric count
        // fails here with the invalid-value message, not as a missing parameter.
        int count = getInt(iteratedIndex);
        // every iterated entry needs its own numbered parameters in the query
        if (count < 0 || count > map.size())
            throw new ManagementException(Msg.def.get(Msg.expHttpInvParamValCN, iteratedIndex));
        // A count above the number of parameters received can never be satisfied and is rejected
        // above. Otherwise, Apply with AttribCount=2 gives 4 + 2*2 = 8 names.
        int totalLength = origParams.length + count*iteratedParams.length;
        String[] retParams = new String[totalLength];
        String strIndex;
		int i =0,pos = 0;
		// Each i below origParams.length copies one fixed name, and each later i writes a whole
		// group, so pos tracks the write position. The Apply example yields App, Service, Agent,
		// AttribCount, AttribType0, AttribValue0, AttribType1, AttribValue1.
		for(i = 0; i<(origParams.length+count);i++) {
        	if(i<origParams.length) {
				retParams[i] = origParams[i];
				pos++;
			} else {
				int iteratorNum = i - origParams.length;
				strIndex = Integer.toString(iteratorNum);;
				for(int j = 0;j < iteratedParams.length; j++) {
					retParams[pos++] = iteratedParams[j] + strIndex;
				}
        	} 
		}           
        return retParams;
	}

    private void setPageId() throws ManagementException
    {
        // A missing Page means list apps; an unknown value fails with both the value and the Page
        // parameter name in the message.
        String page = (String) map.get(PAGE);
        if ( page == null || page.equalsIgnoreCase(LISTAPPS) ) {
            pageId = LISTAPPS_ID;
        } else if ( page.equalsIgnoreCase(LOGGEDOFF) ) {
            pageId = LOGGEDOFF_ID;
		} else if ( page.equalsIgnoreCase(LOGGINGON) ) {
            pageId = LOGGINGON_ID;
        } else if ( page.equalsIgnoreCase(LISTSERVICES) ) {
            pageId = LISTSERVICES_ID;
        } else if ( page.equalsIgnoreCase(DISPLAYSERVICE) ) {
            pageId = DISPLAYSERVICE_ID;
        } else if ( page.equalsIgnoreCase(APPLY) ) {
            pageId = APPLY_ID;
        } else if ( page.equalsIgnoreCase(APPLYALL) ) {
            pageId = APPLYALL_ID;
        } else if ( page.equalsIgnoreCase(INVOKE) ) {
            pageId = INVOKE_ID;
        } else if ( page.equalsIgnoreCase(BALANCETARGET) ) {
            pageId = BALANCETARGET_ID;
        } else
            throw new ManagementException(Msg.def.get(Msg.expHttpQInvValCN, page, PAGE));
    }
}
