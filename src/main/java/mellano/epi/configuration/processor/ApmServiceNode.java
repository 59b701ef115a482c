package mellano.epi.configuration.processor;

import mellano.epi.configuration.util.CNodeChildren;
import mellano.epi.configuration.util.CNodeUtility;
import mellano.epi.configuration.util.MiscUtility;
import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.error.EpiIllegalStateException;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;
import mellano.epi.management.ComplexObj;
import mellano.epi.management.SerializableComplexObj;

import com.mellano.config.CNode;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.model.NodeImpl;
import com.mellano.config.core.util.ConfigUtil;
import com.mellano.config.core.util.security.SecurityContext;
import com.mellano.config.core.util.security.UAMSSecurityContext;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Implements CNode tree for APM service configuration.
 * Assumes that the passed in root node for the APM Service has the structure
 * shown in illustration 1 below.
 * <br><br>
 * Illustration 1:
 *  <pre>
 *  APMSERVICECONFIGURATION
 *     Root APM Service Node: ComplexObject
 *                Parameter: IsEnabled (boolean)
 *                Parameter: Description (optional)
 *                Reference: Domain (Reference to Domain)
 *                Parameter: ClassName (String)
 *                Parameter: Name (String)
 *                
 *               Scheduling Section: Group
 *                      Parameter: AutoStart (boolean)
 *                      Parameter: Cron (String)
 *                      Parameter: Delay (Integer)
 *                      Parameter: Period (Integer)
 *                      Parameter: Iterations (Integer)
 *                      
 *                Required section: Group
 *                          Parameter: Verbose (boolean)
 *                          Parameter: AppName (String)
 *                  
 *                Array: RemoteDependencies (Array)
 *                          Arrays of Remote Service Names (Convention ServiceName parameter) of remote Dependencies
 *                          
 *                Optional section: Group
 *                            Optional, vendor specific parameters:
 *                                Parameter: various
 *                            Optional, vendor specific arrays:
 *                                Array: arrays
 *                                Reference: reference   
 *                    
 *                Array: DependencyList (Array) 
 *                            Array of Local Dependency (Service Reference) (Convention ServiceName parameter)
 *  </pre>
 */
public class ApmServiceNode implements ApmConfigConstants, Comparable
{
    private static final Log log = LogManagerFactory.get().find(ApmServiceNode.class);
   
    private final CNode m_serviceNode;
    private final CNodeChildren m_cnodeChildren;
    
    /**
     * Creates a new ApmServiceNode instance.
     */
    public ApmServiceNode(CNode serviceNode)
    {
        // Loads the children, so every lookup method works on instances built this way.
        this(serviceNode, true);
    }
    
    /**
     * Creates a new ApmServiceNode instance.
     */
    public ApmServiceNode(CNode serviceNode, boolean obtainChildren)
    {
        m_serviceNode = serviceNode;
        // When obtainChildren is false, m_cnodeChildren stays null. findParamNode, findParamValue,
        // findParamValues, getServiceSettings, getDomainName and getArrayElements all dereference
        // it and cannot be used on such an instance.
        if (obtainChildren)
        {
            m_cnodeChildren = new CNodeChildren(serviceNode);
        }
        else
        {
            m_cnodeChildren = null;
        }
    }
    
    /**
     * Finds and returns the node of the specified parameter.
     * Searches for standard, reference, array or group parameters.
     * If the parameter is not found then it returns null.
     */
    public CNode findParamNode(String paramName) throws ConfigException
    {
        // Convert to a valid node name
        String paramNodeName = MiscUtility.getValidNodeName(paramName);

        // Obtain all the Parameters
        for (Iterator paramIt = m_cnodeChildren.getParameters().iterator(); paramIt
                .hasNext();)
        {
            // Kinds are searched in the order parameters, references, arrays, groups. The first
            // node whose name equals the converted name wins, so a parameter hides a group of the
            // same name.
            CNode paramNode = (CNode) paramIt.next();
            String nodeName = paramNode.getName();
            if (nodeName.equals(paramNodeName))
            {
                return paramNode;
            }
        }
        
        // Obtain all the Reference Parameters
        for (Iterator refIt = m_cnodeChildren.getReferences().iterator(); refIt
                .hasNext();)
        {
            CNode paramNode = (CNode) refIt.next();
            String nodeName = paramNode.getName();
            if (nodeName.equals(paramNodeName))
            {
                return paramNode;
            }
        }
        
        // Obtain all the Array Parameters
        for (Iterator arrayIt = m_cnodeChildren.getArrays().iterator(); arrayIt
                .hasNext();)
        {
            CNode arrayNode = (CNode) arrayIt.next();
            String nodeName = arrayNode.getName();
            if (nodeName.equals(paramNodeName))
            {
                return arrayNode;
            }
        }
        
        // Obtain all the Group Parameters
        for (Iterator groupIt = m_cnodeChildren.getGroups().iterator(); groupIt
                .hasNext();)
        {
            CNode groupNode = (CNode) groupIt.next();
            String nodeName = groupNode.getName();
            if (nodeName.equals(paramNodeName))
            {
                return groupNode;
            }
        }
        
        // Reached only when no child of any of the four kinds has the converted name.
        return null;
    }
    
    /**
     * Finds and returns the specified parameter value from the service settings.
     * If the parameter is not found or the settings cannot be read then it returns null.
     */
    public Object findParamValue(String paramName)
    {
        try
        {
            // Reads the decrypted settings, so password values come back in clear text. Null
            // covers three cases that cannot be told apart: a missing key, a stored null and a
            // ConfigException.
            Map serviceSettings = getServiceSettings();
            return serviceSettings.get(MiscUtility.getValidNodeName(paramName));
        }
        catch (ConfigException e)
        {
            return null;
        }        
    }
    
    /**
     * Will find param values (as strings) based on the provided StringMatcher.
     * The doDecrypt flag will determine if any values that are encrypted are cleartext (True)
     * or encrypted (False).
     * 
     * Matching values are returned as a string array without duplicates.
     * 
     * @param matcher StringMatcher to find param values.
     * @param doDecrypt Flag for Decrypt.
     * @return string array of param values matched, or null if the settings cannot be read.
     */
    public String[] findParamValues(StringMatcher matcher, boolean doDecrypt)
    {
        try
        {
            // Matching is done on map keys, including added ones such as "description" and
            // "remoteDeps". Values are compared by their toString form, so two keys holding equal
            // text give one entry. The order follows HashMap iteration and is not fixed.
            List matchingValList = new ArrayList();

            Map serviceSettings = getServiceSettings(doDecrypt);
            Set keySet = serviceSettings.keySet();
            String key;
            for (Iterator it = keySet.iterator(); it.hasNext();)
            {
                key = (String) it.next();
                if (matcher.matches(key))
                {
                    Object paramVal = serviceSettings.get(key);
                    if (paramVal == null)
                    {
                        continue;
                    }
                    String strVal = paramVal.toString();
                    if (!matchingValList.contains(strVal))
                    {
                        matchingValList.add(strVal);
                    }
                }
            }
    
            return (String[]) matchingValList.toArray(new String[matchingValList
                    .size()]);
        }
        catch (ConfigException e)
        {
            return null;
        }  
    }
    
    /**
     * Gets the CNode of the Service.
     */
    public CNode getCNode()
    {
        return m_serviceNode;
    }

    /**
     * Gets the CNodeChildren instance associated with this CNode tree.
     */
    public CNodeChildren getCNodeChildren()
    {
        return m_cnodeChildren;
    }
    
    /**
     * Gets the name of the class that implements the service.
     */
    public String getClassName()
    {
        return CNodeUtility.getRequiredStringParam(m_serviceNode, "ClassName");
    }

    /**
     * Gets the crontab String specified for the service.
     */
    public String getCron()
    {
        return CNodeUtility.getRequiredStringParam(m_serviceNode, "Cron");
    }

    /**
     * Gets the delay for the ASC scheduler.
     */
    public long getDelay()
    {
        return CNodeUtility.getRequiredLongParam(m_serviceNode, "Delay");
    }
    
    /**
     * Gets a (possibly empty) list of dependencies of this service.
     */
    public List getDependencies()
    {
        CNode node = getCNode();
        if (node == null)
        {
            return Collections.EMPTY_LIST;
        }
        
        // Only a path that contains "/Nodes/" after its first character is redirected. The
        // relative path climbs three levels to the sibling Services section. If no such node
        // exists, or a ConfigException occurs, the original node is kept.
        try {
                    /* If we are importing from the XML file into the working area of
                    * configuration manager, then we will need to resolve the service
                    * dependencies. When dependencies are re-imported from XML file,
                    * the reference parameters are not resolved. So we have to resolve 
                    * it again by looking up the original node in the base area.
                    */
                   if ( node.getPath().indexOf("/Nodes/") > 0 ) {
                       CNode baseServiceNode = node.getNode("../../../Services/"+node.getName()) ;
                       if ( baseServiceNode != null)
                       {
                           node = baseServiceNode ;
                       }   
                   }
        } catch (ConfigException ce) {
            // ignore the exception and keep the original node
        }
        
        try
        {
            CNode dependencyList = CNodeUtility.requireChildNode(node, "DependencyList");
            List references = dependencyList.getChildren();
            Set dependenciesSet;
            if ((references == null) || (references.isEmpty()))
            {
                references = Collections.EMPTY_LIST;
                dependenciesSet = Collections.EMPTY_SET;
            } else
            {
                // The TreeSet orders dependencies through compareTo, that is by node path, and
                // keeps one entry per path. For example, two references that resolve to the same
                // service yield one element.
                dependenciesSet = new TreeSet();
            }
            for (Iterator i = references.iterator(); i.hasNext();)
            {
                CNode dependency = (CNode) i.next();
                CNode serviceXpathNode = CNodeUtility.requireChildNode(dependency, "ServiceName");
                String xpathToDependentService = serviceXpathNode.getString();
                // An empty ServiceName path aborts the whole call with an unchecked exception. A
                // non-empty path that resolves to no node is only logged and skipped.
                if (ConfigUtil.isEmptyString(xpathToDependentService))
                {
                    throw new EpiIllegalStateException(Msg.def.get(
                            Msg.msgCantFindDependentServiceCN,
                            String.valueOf(xpathToDependentService),
                            String.valueOf(serviceXpathNode)));
                }
                CNode dependentService = serviceXpathNode.getNode(xpathToDependentService);
                if (dependentService != null)
                {
                    // Dependency nodes are built without children. Callers may use only methods
                    // that read m_serviceNode directly on them, such as getName, getPath,
                    // compareTo and the required-parameter getters.
                    dependenciesSet.add(new ApmServiceNode(dependentService, false));
                } else
                {
                    log.info(Msg.def.get(Msg.msgCantFindDependentServiceCN,
                            xpathToDependentService, serviceXpathNode.toString() ));
                }

            }
            List dependencies;
            if (dependenciesSet.isEmpty())
            {
                dependencies = Collections.EMPTY_LIST;
            } else
            {
                dependencies = new ArrayList(dependenciesSet);
            }

            return dependencies;

        }
        catch (ConfigException ce)
        {
            // Any ConfigException while reading the list surfaces as an unchecked
            // EpiIllegalArgumentException.
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.msgCantFindCNodeCN, node.toString() + "/*" ), ce);
        }

    }

    /**
     * Gets the description of this service, or the node name if the description
     * cannot be read.
     */
    public String getDescription()
    {
        try
        {
            return this.m_serviceNode.getDescription();
        }
        catch (ConfigException ce)
        {
            // A read failure is logged and the node name is returned instead, so this method never
            // throws ConfigException.
            log.error(Msg.def.get(Msg.expUnexpectedExceptionCN, ce.getMessage()), ce);
            return m_serviceNode.getName();
        }
    }
    
    /**
     * Gets the name of the domain that the service belongs to, or null if not specified.
     */
    public String getDomainName()
    {
        List references = m_cnodeChildren.getReferences();
        // Looks for a child named "DomainName" inside each reference node, not for a reference of
        // that name. The first reference that has such a child wins.
        CNode domainNode = findCNode(references, "DomainName");
        if (null != domainNode)
        {
            try
            {
                String domainName = domainNode.getString();
                return domainName;
            }
            catch (ConfigException ce)
            {
                // Read errors reach the caller as an unchecked EpiIllegalArgumentException.
                throw new EpiIllegalArgumentException(ce.getMessage(), ce);
            }
        }
        return null;
    }

    /**
     * Gets the number of iterations
     */
    public long getIterations()
    {
        return CNodeUtility.getRequiredLongParam(m_serviceNode, "Iterations");
    }
    

    /**
     * Gets the name of this service.
     */
    public String getName()
    {
        return CNodeUtility.getRequiredStringParam(m_serviceNode, "Name");
    }

    /**
     * Gets the name of the node.
     */
    public String getNodeName()
    {
        return this.m_serviceNode.getName();
    }

    /**
     * Gets the period for the ASC scheduler.
     */
    public long getPeriod()
    {
        return CNodeUtility.getRequiredLongParam(m_serviceNode, "Period");
    }
    
    /**
     * Gets the flag for verbose logging.
     */
    public boolean getVerbose()
    {
        return CNodeUtility.getRequiredBooleanParam(m_serviceNode, "Verbose");
    }
    
    /**
     * Creates a new asmContext for use with nodes at runtime.
     *  
     * @return SecurityContext
     * @throws ConfigException on error
     */
    private static SecurityContext createRuntimeSecurityContext() throws ConfigException
    {
        // The caller owns the returned context and must log it out. getServiceSettings does this
        // in its finally block.
        SecurityContext context = new UAMSSecurityContext("SysCtcUser", "ASC");
        return context;
    }

    /**
     * Gets a Map containing the service configuration, with password values decrypted.
     * Parameters and references are mapped by their node name, except for the 
     * ApmConfig specific params, which map to the following "transformed" names
     * in the settings Map.
     * <br><br>
     * "verbose" ==> Verbose parameter
     * <br><br>
     * "auto-start" ==> AutoStart parameter
     * <br><br>
     * "delay" ==> Delay parameter
     * <br><br>
     * "period" ==> Period parameter
     * <br><br>
     * "iterations" ==> Iterations parameter
     * <br><br>
     * "class" ==> ClassName parameter
     * <br><br>
     * "name" ==> Name parameter
     * <br><br>
     * "domainName" ==> DomainName parameter
     * <br><br>
     * Additional entries:
     * <br><br>
     * "description" ==> getDescription(). The service description.
     * <br><br>
     * "mellano.apm.service.config.xpath" ==> service configuration XPath
     * <br><br>
     * "remoteDeps" ==> List of Remote Dependencies (of type String (service names) ), possibly empty
     * <br><br>
     * "ProtectedFields" ==> List of names of fields (scalar, group or array) that 
     * contain password values
     * <br><br>
     * Null string and password values are mapped to the empty string.
     * Arrays are mapped by name to an Object[] of rows; a row holds the value itself
     * if the array has a single column, otherwise a ComplexObj of the column values.
     * Groups are mapped by name to a ComplexObj of their parameter values.
     */
    public Map getServiceSettings() throws ConfigException
    {
        // Defaults to decrypting, so the returned map can hold clear-text password values.
        return getServiceSettings(true);
    }

    /**
     * Same as {@link #getServiceSettings()}, but encrypted password values are only
     * decrypted if the doDecrypt flag is true.
     * 
     * @param doDecrypt Flag for Decrypt.
     * @return Map containing service name/value tokens.
     * @throws ConfigException on error
     */
    public Map getServiceSettings(boolean doDecrypt) throws ConfigException
    {
        // doLogout starts true and is cleared only when the config manager already supplies a
        // security context. The finally block therefore logs out only a context this method
        // created itself, never the borrowed one.
        SecurityContext asmContext = null;
        boolean doLogout = true;
        
        try
        {
            asmContext = m_serviceNode.getConfigManager().getSecurityContext();
            if (asmContext != null)
            {
                doLogout = false;
            }
            
            // Entries go into one map in a fixed order, and a later put replaces an earlier one
            // under the same key. Parameters can overwrite the xpath and ProtectedFields entries.
            // "description" overwrites a parameter of that name. References, arrays, groups and
            // "remoteDeps" each overwrite whatever came before them under the same name.
            Map serviceSettings = new HashMap();
            // pswAttrs is put into the map before it is filled. Names added later are still
            // visible through the map, because the map holds this same list object.
            ArrayList pswAttrs = new ArrayList();
            serviceSettings
                    .put("mellano.apm.service.config.xpath", m_serviceNode
                            .getPath());
            serviceSettings.put("ProtectedFields",
                    pswAttrs);
            
            // Obtain all the Parameters
            for (Iterator paramIt = m_cnodeChildren.getParameters().iterator(); paramIt
                    .hasNext();)
            {
                CNode paramNode = (CNode) paramIt.next();
                String key = getServiceSettingsKey(paramNode);
                Object val = paramNode.getTypedValue();
                int paramType = paramNode.getValueType();

                // 7 is the password value type
                if (paramType == 7)
                {

                    // A password value that is null or not a String is left as it is, but its key
                    // is still added to ProtectedFields below.
                    if (val != null && (val instanceof String))
                    {
                        if (asmContext == null)
                        {
                            // The runtime context is created only when the first password string
                            // is met, so services without password values never open one and never
                            // need a logout.
                            asmContext = createRuntimeSecurityContext();
                        }

                        /*
                         * We only want to decrypt password fields if the
                         * 'doDecrypt' flag is true
                         */
                        if (doDecrypt && MiscUtility.isEncrypted(asmContext, (String) val))
                        {
                            val = asmContext.decrypt((String) val);
                        }
                    }
                    // If parameter is an encrypted field, store the name of the field,
                    // so that the other components will know which fields to encode or
                    // decode.
                    pswAttrs.add(key);
                }

                // Only string and password types turn null into "". A null of any other type is
                // stored as null.
                val = convertValToEmptyStringIfNull(val, paramType);

                serviceSettings.put(key, val);
            }        
            serviceSettings.put("description", getDescription());
            
            // Obtain all the Reference Parameters
            for (Iterator refIt = m_cnodeChildren.getReferences().iterator(); refIt
                    .hasNext();)
            {
                CNode paramNode = (CNode) refIt.next();
                String key = getServiceSettingsKey(paramNode);
                serviceSettings.put(key, paramNode.getTypedValue());
            }
            
            // Obtain all the Array Parameters
            for (Iterator arrayIt = m_cnodeChildren.getArrays().iterator(); arrayIt
                    .hasNext();)
            {
                CNode arrayNode = (CNode) arrayIt.next();
                // Array and group keys are the raw node names. Only scalar parameters and
                // references go through getServiceSettingsKey.
                String key = arrayNode.getName();
                // Need to know whether array itself contains more than 1 value in each row
                CNodeChildren arrayChildren = new CNodeChildren(arrayNode);
                // The column count comes from the array template node. Every element must have
                // exactly that many parameters, or the whole call fails with a ConfigException
                // naming that element.
                int numColumns = arrayChildren.getParameters().size();
                List arrayElements = arrayNode.getParent().getArrayElements(
                        arrayNode.getName());
                int numRows = arrayElements.size();
                // The result is sized from the element count, so an array with no elements maps to
                // an empty Object[0], not to null.
                Object[] rowsArray = new Object[numRows];
                int rowIndex = 0;
                boolean useEncryption = false;
                for (Iterator elemIt = arrayElements.iterator(); elemIt
                        .hasNext();)
                {
                    CNode arrayElement = (CNode) elemIt.next();
                    CNodeChildren arrayElemChildren = new CNodeChildren(
                            arrayElement);
                    List arrayElemParams = arrayElemChildren.getParameters();
                    if (arrayElemParams.size() != numColumns)
                    {
                        throw new ConfigException(Msg.def.get(
                                Msg.expArrayTemplateParamMismatchCN, arrayElement.toString()));
                    }
                    Serializable[] colsArray = new Serializable[numColumns];
                    int columnIndex = 0;
                    for (Iterator colIt = arrayElemParams.iterator(); colIt
                            .hasNext();)
                    {
                        CNode arrayElemParam = (CNode) colIt.next();
                        Serializable val = (Serializable) arrayElemParam
                                .getTypedValue();
                        int paramType = arrayElemParam.getValueType();
                        
                        // If getValueType says the type is String, then there is a chance
                        // that the value type is the password type,
                        // so also check the value type from the array template.
                        if ((paramType == 7)
                                || (CNodeUtility
                                        .getValueTypeFromArrayTemplate(arrayElemParam) == 7))
                        {

                            if (val != null && (val instanceof String))
                            {
                                if (asmContext == null)
                                {
                                    asmContext = createRuntimeSecurityContext();
                                }

                                /*
                                 * We only want to decrypt password fields if the
                                 * 'doDecrypt' flag is true
                                 */
                                if (doDecrypt && MiscUtility.isEncrypted(asmContext, (String) val))
                                {
                                    val = asmContext.decrypt((String) val);
                                }
                            }
                            // One password cell in any row marks the whole array name as
                            // protected. ProtectedFields holds array names, not column names.
                            useEncryption = true;
                        }

                        val = (Serializable) convertValToEmptyStringIfNull(val, paramType);

                        colsArray[columnIndex] = val;
                        columnIndex++;
                    }
                    // With one column and rows "a" and "b" the entry is Object[]{"a", "b"}. With
                    // two columns, each row becomes a SerializableComplexObj holding its two
                    // values in the element's parameter order.
                    if (numColumns == 1)
                    {
                        // If values in array are just single dimension, fill in rows (then columns)
                        rowsArray[rowIndex] = colsArray[0];
                    } else
                    {
                        // If values in array are double dimension, store in ComplexObj
                        rowsArray[rowIndex] = new SerializableComplexObj(colsArray);
                    }
                    rowIndex++;
                }     
                
                // see note above about encrypted fields
                if (useEncryption == true)
                {
                    pswAttrs.add(key);
                }
                
                serviceSettings.put(key, rowsArray);          
            }       
            
            // Obtain all the Group Parameters
            for (Iterator groupIt = m_cnodeChildren.getGroups().iterator(); 
                    groupIt.hasNext();)
            {
                CNode groupNode = (CNode) groupIt.next();
                String key = groupNode.getName();
                CNodeChildren groupChildren = new CNodeChildren(groupNode);
                List groupParams = groupChildren.getParameters();
                int numColumns = groupParams.size();
                // A group with no parameters still yields a ComplexObj, built over an empty array.
                Serializable[] colsArray = new Serializable[numColumns];
                int columnIndex = 0;
                boolean useEncryption = false;
                for (Iterator colIt = groupParams.iterator(); colIt.hasNext();)
                {
                    CNode groupParam = (CNode) colIt.next();
                    Serializable val = (Serializable) groupParam
                            .getTypedValue();
                    int paramType = groupParam.getValueType();
                    if (paramType == 7)
                    {
                        if (val != null && (val instanceof String))
                        {
                            if (asmContext == null)
                            {
                                asmContext = createRuntimeSecurityContext();
                            }

                            /*
                             * We only want to decrypt password fields if the
                             * 'doDecrypt' flag is true
                             */
                            if (doDecrypt && MiscUtility.isEncrypted(asmContext, (String) val))
                            {
                                val = asmContext.decrypt((String) val);
                            }

                        }
                        // As with arrays, a single password parameter adds the whole group name to
                        // ProtectedFields.
                        useEncryption = true;
                    }

                    val = (Serializable) convertValToEmptyStringIfNull(val, paramType);

                    colsArray[columnIndex] = val;
                    columnIndex++;
                }
                ComplexObj groupValue = new SerializableComplexObj(colsArray);
                
                // see note above about encrypted fields
                if (useEncryption)
                {
                    pswAttrs.add(key);
                }

                serviceSettings.put(key, groupValue);
            }
         
            // retrieve names of remote dependent services
            List remoteDependencies = getRemoteDependencyNames();
            
            // add list of names into the service settings
            serviceSettings.put("remoteDeps", 
                    remoteDependencies);           
            
            return serviceSettings;
        }
        finally
        {
            if (asmContext != null && doLogout)
            {
                MiscUtility.logout(asmContext);
            }
        }
    }

	/**
	 * Gets the boolean value of the information whether this service is switched on.
	 *
	 * @return boolean
	 *
	 */
	public boolean isEnabled() 
	{
	    return CNodeUtility.requireChildNode( m_serviceNode, "IsEnabled" ).getBoolean( false );
	}
    
    
    /**
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
        return m_serviceNode.toString();
    }
    
    /*  PRIVATE METHODS */
    
    /**
     * Finds and returns a named node from a list of given CNode's.
     */
    private static CNode findCNode(Collection coll, String nodeName)
    {
        CNode retval = null;
        
        // An empty collection gives null. A ConfigException on any node aborts the search rather
        // than skipping that node.
        for (Iterator it = coll.iterator(); it.hasNext();)
        {
            CNode node = (CNode) it.next();
            try
            {
                retval = node.getChildNode(nodeName);
            }
            catch (ConfigException ce)
            {
                throw new EpiIllegalArgumentException(ce.getMessage(), ce);
            }
            if (retval != null)
            {
                break;
            }
        }
        
        return retval;
    }
    
    private static String getServiceSettingsKey(CNode paramNode)
    {
        String paramName = paramNode.getName();

        String key = paramName;
        // Matches are exact and case-sensitive. For example, "AutoStart" becomes "auto-start",
        // while "autostart" and any name not listed pass through unchanged.
        if ("Verbose".equals(paramName))
        {
            key = "verbose";
        }
        else if ("AutoStart".equals(paramName))
        {
            key = "auto-start";
        }
        else if ("Delay".equals(paramName))
        {
            key = "delay";
        }
        else if ("Period".equals(paramName))
        {
            key = "period";
        }
        else if ("Iterations".equals(paramName))
        {
            key = "iterations";
        }
        else if ("ClassName".equals(paramName))
        {
            key = "class";
        }
        else if ("Name".equals(paramName))
        {
            key = "name";
        }
        else if ("DomainName".equals(paramName))
        {
            key = "domainName";
        }

        return key;
    }

    /**
     * If value is null, and the paramType is the string type (4)
     * or the password type (7), then 
     * return the empty string.
     * 
     * @param val object
     * @param paramType type
     * @return object return val, unless null type is string, return "".
     */
    private static Object convertValToEmptyStringIfNull(Object val,
            int paramType)
    {
        Object retval = val;
        // For example, (null, 4) and (null, 7) give "", null with any other type stays null, and
        // any non-null value is returned as is.
        if (val == null)
        {
            if (paramType == 4
                    || paramType == 7)
            {
                retval = "";
            }
        }

        return retval;
    }
    
    /**
     * Retrieves a list of remote dependencies for this service, assuming that 
     * those dependencies are modeled according the service configuration
     * schema, the list contains service names as <code>String</code> items. 
     */
    private List getRemoteDependencyNames()
    {
        CNode node = this.getCNode();
        if (node == null)
        {
            return Collections.EMPTY_LIST;
        }
        
        try
        {
            List remoteDepArrayElems = this.getArrayElements("RemoteDependencies");
            
            List remoteDependencyNames;
            
            // The shared empty list is chosen only when there are no elements, so the loop never
            // adds to it.
            if (remoteDepArrayElems.size() == 0)
                remoteDependencyNames = Collections.EMPTY_LIST;
            else
                remoteDependencyNames = new ArrayList(remoteDepArrayElems.size());
            
            for (Iterator i = remoteDepArrayElems.iterator(); i.hasNext(); )
            {
                CNode elem = (CNode) i.next();
                // Blank names are dropped, so the result can be shorter than the array.
                String serviceName = CNodeUtility.getRequiredStringParam(elem, "ServiceName");
                // Skip blank service names
                if (serviceName != null && serviceName.length() > 0)
                {
                    remoteDependencyNames.add(serviceName);
                }  
            }
            
            return remoteDependencyNames;
        }
        catch (ConfigException ce)
        {
            // As in getDependencies, read errors become an unchecked EpiIllegalArgumentException.
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.msgCantFindCNodeCN, node.toString() + "/*" ), ce);
        }
    }
    
    
    /**
     * Obtains the values in a named array parameter of the service root node.
     * Finds and returns the specified array as an unmodifiable List of the values 
     * as CNode instances. If the array parameter is not found then it returns
     * <code>Collections.EMPTY_LIST</code>.
     * If the parameter name is null it returns <code>Collections.EMPTY_LIST</code>.
     * This method is performing a "pass-through" in that it doesn't assume any 
     * validations on the array contents.
     * 
     * @param arrayParamName name of the array parameter
     * @return List
     * @throws ConfigException on error
     */
    public List getArrayElements(String arrayParamName) 
        throws ConfigException
    {
        List arrayElements = Collections.EMPTY_LIST;
        
        if (arrayParamName == null)
            return arrayElements;
            
        // Obtain all the Array Parameters
        for (Iterator i = this.m_cnodeChildren.getArrays().iterator(); i.hasNext(); )
        {
            CNode arrayNode = (CNode) i.next();
                        
            // The name is compared exactly, without the getValidNodeName conversion that
            // findParamNode applies. The first matching array wins.
            if (arrayParamName.equals(arrayNode.getName()))
            {
                arrayElements = arrayNode.getParent().getArrayElements(
                        arrayNode.getName());
                // Wrapped read-only, so callers cannot change the list obtained from the parent
                // node.
                arrayElements = Collections.unmodifiableList(arrayElements);
                break;
            }
        }
        
        return arrayElements;
    }
    
    /**
     * Returns the unique reference to the service node ( the ID ).
     * @return the service ID
     */
	public String getID()
	{
	    // Requires the node to be a NodeImpl. Any other CNode implementation raises a
	    // ClassCastException.
	    return ((NodeImpl)m_serviceNode).getID();
	}

    /**
     * Returns the node path to the service node.
     * @return the service node path
     */
	public String getPath()
	{
	    return m_serviceNode.getPath();
	}

	/**
	 * Allows objects of this class to be sorted. 
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	public int compareTo(Object o)
	{
		// Ordering is by the node path string, which is what the TreeSet in getDependencies relies
		// on. Two nodes with equal paths compare as 0, and the argument must be an ApmServiceNode.
		return getPath().compareTo(((ApmServiceNode)o).getPath());
	}

}
