package mellano.epi.management.intermediate;

import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.management.EpiEntityResolver;
import mellano.epi.management.SerializableComplexObj;
import mellano.epi.management.services.XmlHelper;
import mellano.epi.util.JdkCompatibilityHelper;
import mellano.epi.util.JdkCompatibilityHelperFactory;
import mellano.epi.util.TypedCollection;
import mellano.epi.util.TypedList;
import mellano.epi.xml.Generator;
import mellano.epi.xml.IllegalValueException;
import mellano.epi.xml.Processor;
import mellano.epi.xml.XmlParseException;
import mellano.epi.xml.XmlValidator;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.xml.sax.InputSource;

/**
 * <code>Utility</code> is a wrapper class for functions that may be useful
 * for people interfacing with the Epi XML products.
 */
//------------------------------------------------------------------------------
public abstract class Utility
{


    //---------------------------------------------------------------------------
    // findNode
    //---------------------------------------------------------------------------
    /**
     * findNode
     * <p>
     * @param app an instance of the <code>EpiApplication</code> class.
     * @param name the name of a <code>Node</code>
     *
     * @exception EpiIllegalArgumentException if parameters are not the expected
     * type or is null
     *
     * @return a reference to a <code>Node</code>, or
     * <code>null</code> if none is found</p>
     */

    public static Node findNode (EpiApplication app, String name)
    {
        // Define the value to be returned
        Node retval = null;

        // Check to make sure that the parms are valid.
        verifyAppAndNameParms(app, name);

        // Get a reference to the Node List
        NodeListType l = app.getNodeList();

        // Iterate through the list looking for a Node with the same name as
        // that passed in and assign that node to the out parms if it is found
        if ((l          != null) &&
            (l.getNode() != null) )
        {
            Node             obj;

            TypedCollection col = l.getNode();
            Iterator i = col.iterator();

            while (i.hasNext())
            {
                obj = (Node)i.next();
                // The first node with this exact name wins, case included. An element with a null
                // name never matches.
                if ( name.equals(obj.getName()) )
                {
                    retval = obj;
                    break;
                }
            }
        }

        return retval;
    }

    //---------------------------------------------------------------------------
    // findDeployment
    //---------------------------------------------------------------------------
    /**
     * findDeployment
     * <p>
     * @param app an instance of the <code>EpiApplication</code> class.
     * @param name the name of a <code>Deployment</code>
     *
     * @exception EpiIllegalArgumentException if parameters are not the expected
     * type or is null
     *
     * @return a reference to a <code>Deployment</code>, or
     * <code>null</code> if none is found</p>
     */

    public static Deployment findDeployment (EpiApplication app, String name)
    {
        // Define the value to be returned
        Deployment retval = null;

        // Check to make sure that the parms are valid.
        verifyAppAndNameParms(app, name);

        // Get a reference to the Deployment List
        DeploymentListType l = app.getDeploymentList();

        // Iterate through the list looking for an object with the same name as
        // that passed in and assign that object to the out parms if it is found
        if ((l                    != null) &&
            (l.getDeployment()    != null) )
        {
            Deployment obj;

            TypedCollection col = l.getDeployment();
            Iterator i = col.iterator();

            while (i.hasNext())
            {
                obj = (Deployment)i.next();
                // The first deployment with this exact name wins. A null list or collection gives
                // null.
                if ( name.equals(obj.getName()) )
                {
                    retval = obj;
                    break;
                }
            }
        }

        return retval;
    }

    //---------------------------------------------------------------------------
    // findDomain
    //---------------------------------------------------------------------------
    /**
     * findDomain
     * <p>
     * @param app an instance of the <code>EpiApplication</code> class.
     * @param name the name of a <code>Domain</code>
     *
     * @exception EpiIllegalArgumentException if parameters are not the expected
     * type or is null
     *
     * @return a reference to a <code>Domain</code>, or
     * <code>null</code> if none is found</p>
     */

    public static Domain findDomain (EpiApplication app, String name)
    {
        // Define the value to be returned
        Domain retval = null;

        // Check to make sure that the parms are valid.
        verifyAppAndNameParms(app, name);

        // Get a reference to the Domain List
        DomainListType l = app.getDomainList();

        // Iterate through the list looking for an object with the same name as
        // that passed in and assign that object to the out parms if it is found
        if ((l               != null) &&
            (l.getDomain()    != null) )
        {
            Domain obj;

            TypedCollection col = l.getDomain();
            Iterator i = col.iterator();

            while (i.hasNext())
            {
                obj = (Domain)i.next();
                // The first domain with this exact name wins. A null list or collection gives
                // null.
                if ( name.equals(obj.getName()) )
                {
                    retval = obj;
                    break;
                }
            }
        }

        return retval;
    }

    //---------------------------------------------------------------------------
    // findService
    //---------------------------------------------------------------------------
    /**
     * findService
     * <p>
     * @param app an instance of the <code>EpiApplication</code> class.
     * @param name the name of a <code>Service</code>
     *
     * @exception EpiIllegalArgumentException if parameters are not the expected
     * type or is null
     *
     * @return a reference to a <code>service</code>, or
     * <code>null</code> if none is found</p>
     */

    public static Service findService (EpiApplication app, String name)
    {
        // Define the value to be returned
        Service retval = null;

        // Check to make sure that the parms are valid.
        verifyAppAndNameParms(app, name);

        // Get a reference to the Service List
        ServiceListType l = app.getServiceList();

        // Iterate through the list looking for an object with the same name as
        // that passed in and assign that object to the out parms if it is found
        if ((l                    != null) &&
            (l.getService()     != null) )
        {
            Service obj;

            TypedCollection col = l.getService();
            Iterator i = col.iterator();

            while (i.hasNext())
            {
                obj = (Service)i.next();
                // The first service with this exact name wins. A null list or collection gives
                // null.
                if ( name.equals(obj.getName()) )
                {
                    retval = obj;
                    break;
                }
            }
        }

        return retval;
    }

    //---------------------------------------------------------------------------
    // findServiceType
    //---------------------------------------------------------------------------
    /**
     * findServiceType
     * <p>
     * @param app an instance of the <code>EpiApplication</code> class.
     * @param name the name of a <code>ServiceType</code>
     *
     * @exception EpiIllegalArgumentException if parameters are not the expected
     * type or is null
     *
     * @return a reference to a <code>ServiceType</code>, or
     * <code>null</code> if none is found</p>
     */

    public static ServiceType findServiceType (EpiApplication app, String name)
    {
        // Define the value to be returned
        ServiceType retval = null;

        // Check to make sure that the parms are valid.
        verifyAppAndNameParms(app, name);

        // Get a reference to the ServiceType List
        ServiceTypeListType l = app.getServiceTypeList();

        // Iterate through the list looking for an object with the same name as
        // that passed in and assign that object to the out parms if it is found
        if ((l                    != null) &&
            (l.getServiceType()   != null) )
        {
            ServiceType obj;

            TypedCollection col = l.getServiceType();
            Iterator i = col.iterator();

            while (i.hasNext())
            {
                obj = (ServiceType)i.next();
                // The first service type with this exact name wins. A null list or collection
                // gives null.
                if ( name.equals(obj.getName()) )
                {
                    retval = obj;
                    break;
                }
            }
        }

        return retval;
    }

    //---------------------------------------------------------------------------
    // findAppServer
    //---------------------------------------------------------------------------
    /**
     * findAppServer
     * <p>
     * @param app an instance of the <code>EpiApplication</code> class.
     * @param name the name of a <code>AppServer</code>
     *
     * @exception EpiIllegalArgumentException if parameters are not the expected
     * type or is null
     *
     * @return a reference to a <code>AppServer</code>, or
     * <code>null</code> if none is found</p>
     */

    public static AppServer findAppServer (EpiApplication app, String name)
    {
        // Define the value to be returned
        AppServer retval = null;

        // Check to make sure that the parms are valid.
        verifyAppAndNameParms(app, name);

        // Get a reference to the AppServer List
        AppServerListType l = app.getAppServerList();

        // Iterate through the list looking for an object with the same name as
        // that passed in and assign that object to the out parms if it is found
        if ((l                    != null) &&
            (l.getAppServer()   != null) )
        {
            AppServer obj;

            TypedCollection col = l.getAppServer();
            Iterator i = col.iterator();

            while (i.hasNext())
            {
                obj = (AppServer)i.next();
                // The first app server with this exact name wins. A null list or collection gives
                // null.
                if ( name.equals(obj.getName()) )
                {
                    retval = obj;
                    break;
                }
            }
        }

        return retval;
    }

   //---------------------------------------------------------------------------
   // findField
   //---------------------------------------------------------------------------
   /**
     * findField
     * <p>
     * @param service an instance of the <code>Service</code> class.
     * @param fieldName the name of a <code>Field</code>
     *
     * @exception EpiIllegalArgumentException if parameters are not the expected
     * type  or either parameter is null
     *
     * @return a reference to a <code>Field</code>
     */
    public static Field findField(Service service, String fieldName)
    {
        Field        field;

        // Check to make sure that the parms are valid.
        if (service == null)
        {
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "service"));
        }

        if (fieldName == null)
        {
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "fieldName"));
        }

        // Get a reference to all Field objects defined for this Service
        TypedCollection fields = service.getFieldList().getField();

        // Iterate through the list looking for any field that has a name value
        // that matches that passed in as a parm and return that Field object
        // to the caller.
        for (Iterator itr = fields.iterator(); itr.hasNext();)
        {
            // Assumes the service has a field list. The first field whose name equals fieldName
            // exactly, case included, wins.
            field = (Field)itr.next();

            if(field.getName().equals(fieldName))
            {
                return field;
            }
        }

        // The search failed so return a null value
        return null;
    }

    //---------------------------------------------------------------------------
    // findFieldProperty
    //---------------------------------------------------------------------------
    /**
     * findFieldProperty
     * <p>
     * @param field an instance of the <code>Field</code> class.
     * @param name the name of a <code>Property</code>
     *
     * @exception EpiIllegalArgumentException if parameters are not the expected
     * type or is null
     *
     * @return a reference to a <code>Property</code>, or
     * <code>null</code> if none is found</p>
     */

    public static Property findFieldProperty (Field     field,
                                              String    name)
    {
        Property retval = null;

        // Check to make sure that the parms are valid.
        if (field == null)
        {
            throw new EpiIllegalArgumentException
                (Msg.def.get(Msg.expNullArgCN, "field"));
        }

        if (name == null)
        {
            throw new EpiIllegalArgumentException
                (Msg.def.get(Msg.expNullArgCN, "name"));
        }

        PropertyListType    plt;
        Property            p;
        Iterator j;

        // Check the property list out on the field.
        plt = field.getPropertyList();
        // A field without a property list, or whose list has no properties, yields null.
        if (   (plt                  != null)
            && (plt.getProperty()    != null) )
        {
            j = plt.getProperty().iterator();
            while (j.hasNext())
            {
                p = (Property)j.next();
                if (name.compareTo(p.getName()) == 0)
                {
                    return p; // Found it
                }
            }
        }

        // The search failed so return a null value
        return retval;
    }

    /**
     * Looks up a property by name, first among the common properties of the
     * service types and then among the custom properties of the named
     * service type.
     */
    public static Property findServiceProperty (EpiApplication app,
                                                String        serviceTypeName,
                                                String        name
       )
       {
              Property retval = null;

           // Check to make sure that the parms are valid.
           verifyAppAndNameParms(app, name);
           if (serviceTypeName == null)
           {

              throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "serviceTypeName"));
           }

           // Get a reference to the ServiceType List
           ServiceTypeListType l = app.getServiceTypeList();

           // Iterate through the list looking for an object with the same name as
           // that passed in and assign that object to the out parms if it is found
           if ((l != null) && (l.getServiceType() != null)) {
              // The common properties are searched first and win over a custom property of the
              // same name. A common match is returned even if serviceTypeName names no service
              // type. Neither list is searched when the application has no service types.
              PropertyListType commonPlt = l.getCommonPropertyList();
              if (commonPlt != null && commonPlt.getProperty() != null) {
                 for (Iterator j = commonPlt.getProperty().iterator(); j.hasNext();) {
                    Property p = (Property)j.next();
                    if (name.compareTo(p.getName()) == 0) {
                       return p; // Found it
                    }
                 }
              }
              // Only the first service type with the matching name is searched.
              TypedCollection col = l.getServiceType();
              Iterator i = col.iterator();

              while (i.hasNext())
              {
                 ServiceType obj = (ServiceType)i.next();
                 if (serviceTypeName.equals(obj.getName()))
                 {
                    PropertyListType    plt;
                    plt = obj.getCustomPropertyList();
                    if( plt!=null && plt.getProperty()!=null)
                    {
            for (Iterator j =plt.getProperty().iterator();j.hasNext();)
                       {
                          Property p = (Property)j.next();
                          if (name.compareTo(p.getName()) == 0)
                          {
                             return p; // Found it
                          }
                       }
                    }
                    // Returns as soon as the named type is found, without looking at later types
                    // that share its name.
                    return retval; // Did not find it
                 }
              }
           }
           return retval; // Failed
       }
    //---------------------------------------------------------------------------
    // findGenericNode
    //---------------------------------------------------------------------------
    /**
     * findGenericNode
     * <p>
     * @param app an instance of the <code>EpiApplication</code> class.
     *
     * @exception EpiIllegalArgumentException if parameters are not the expected
     * type or is null
     *
     * @return a reference to the generic <code>Node</code>, or
     * <code>null</code> if none is found</p>
     */

    public static Node findGenericNode (EpiApplication app)
    {
        // Define the value to be returned
        Node retval = null;

        if (app == null)
        {
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "app"));
        }

        // Get a reference to the Node List
        NodeListType l = app.getNodeList();

        // Iterate through the list looking for a node that is generic, and
        // assign that node to the out parms if it is found
        if ((l          != null) &&
            (l.getNode() != null) )
        {
           Node obj;
           TypedCollection col = l.getNode();
           Iterator i = col.iterator();

           while (i.hasNext())
           {
              obj = (Node)i.next();
              // If more than one node is flagged generic, the first in list order is returned.
              if (obj.getIsGeneric())
              {
                 return obj;
              }
           }
        }

        return retval;
    }

    //---------------------------------------------------------------------------
    // findGenericDeployment
    //---------------------------------------------------------------------------
    /**
     * findGenericDeployment
     * <p>
     * @param app an instance of the <code>EpiApplication</code> class.
     *
     * @exception EpiIllegalArgumentException if parameters are not the expected
     * type or is null
     *
     * @return a reference to the generic <code>Deployment</code>, or
     * <code>null</code> if none is found</p>
     */

    public static Deployment findGenericDeployment (EpiApplication app)
    {
        // Define the value to be returned
        Deployment retval = null;

        if (app == null)
        {
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "app"));
        }

        // Get a reference to the Deployment List
        DeploymentListType l = app.getDeploymentList();

        // Iterate through the list looking for a deployment that is generic, and
        // assign that deployment to the out parms if it is found
        if ((l                  != null) &&
            (l.getDeployment()  != null) )
        {
           Deployment obj;
           TypedCollection col = l.getDeployment();
           Iterator i = col.iterator();

           while (i.hasNext())
           {
              obj = (Deployment)i.next();
              // If more than one deployment is flagged generic, the first in list order is
              // returned.
              if (obj.getIsGeneric())
              {
                 return obj;
              }
           }
        }

        return retval;
    }

    //---------------------------------------------------------------------------
    // findGenericAppServer
    //---------------------------------------------------------------------------
    /**
     * findGenericAppServer
     * <p>
     * @param app an instance of the <code>EpiApplication</code> class.
     *
     * @exception EpiIllegalArgumentException if parameters are not the expected
     * type or is null
     *
     * @return the generic <code>AppServer</code>, or
     * <code>null</code> if none is found</p>
     */

    public static AppServer findGenericAppServer (EpiApplication app)
    {
        // Define the value to be returned
        AppServer retval = null;

        if (app == null)
        {
            throw new EpiIllegalArgumentException
                (Msg.def.get(Msg.expNullArgCN, "app"));
        }

        // Get a reference to the AppServer List
        AppServerListType l = app.getAppServerList();

        // Iterate through the list looking for an app server that is generic,
        // and assign that app server to the out parms if it is found
        if ((l                != null) &&
            (l.getAppServer()  != null) )
        {
           AppServer obj;
           TypedCollection col = l.getAppServer();
           Iterator i = col.iterator();

           while (i.hasNext())
           {
              obj = (AppServer)i.next();
              // If more than one app server is flagged generic, the first in list order is
              // returned.
              if (obj.getIsGeneric())
              {
                 return obj;
              }
           }
        }

        return retval;
    }

    //---------------------------------------------------------------------------
    // findBestPropertyValueList
    //---------------------------------------------------------------------------
    /**
     * This method is used to determine the value of a
     * <code>PropertyValueList</code> that is contained within a
     * subset <code>PropertyValueList</code> list that represents a
     * collection of <code>PropertyValueList</code> objects that would
     * result in the desired setting for a service/field.</p><p>
     *
     * The first entry of the subset list passed in is the
     * Propertyvaluelist that would be used as the desired setting
     * for a service/field.</p>
     *
     * @param  dep <code>Deployment</code> object reference.
     * @param  node <code>Node</code> object reference.
     * @param  appServer <code>AppServer</code> object reference.
     * @param  pvlSubset <code>PropertyValueList</code>object reference.
     *
     * @exception EpiIllegalArgumentException if the parameters are not the
     * expected type  or any of the parameters are null
     *
     * @return a reference to the PropertyValueList that would be used as the
     * desired setting for a service/field.
     */
    protected static PropertyValueListType findBestPropertyValueList
                                               (Deployment        dep,
                                                Node              node,
                                                AppServer         appServer,
                                                TypedCollection   pvlSubset)
    {
        // Check to make sure the parameters are not null
        verifyDepNodeAndAppServer(dep, node, appServer);

        if (pvlSubset == null)
        {
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "pvlSubset"));
        }

        PropertyValueListType bestPVL = null;

        // An empty subset gives null. dep, node and appServer are only checked for null and play
        // no part in the choice.
        if(pvlSubset.size() != 0)
        {
            // get the first one from the list and set for return
            Iterator i = pvlSubset.iterator();

            if(i.hasNext())
            {
                // The first entry of the subset wins. The subset keeps the order of the service's
                // lists, so for two entries in the same tier the one listed first is used.
                bestPVL = (PropertyValueListType)i.next();
            }
        }

        return bestPVL;
    }


    //---------------------------------------------------------------------------
    // getValidSubsetPVL
    //---------------------------------------------------------------------------
    /**
     * This method gets all the property value lists from the application
     * object which have node refs matched to the node ref in the parameter
     * propValList. It also makes sure that for each property value list
     * from the application, its deployment names and app server names match
     * that from the list. The entries returned are those matching the
     * combination of highest precedence, as determined by
     * <code>getRelevantPVL</code>.</p>
     *
     * If any of the following cases are not true, then the property is not
     * added to the valid list.</p>
     *
     * <p><b>Elements are deemed to be equal to a reference if they each hold
     * the same name value; or if the name value of the element is set to
     * "Generic"</p>
     *
     * @param  app EpiApplication object reference.
     * @param  dep Deployment object reference.
     * @param  node Node object reference.
     * @param  appServer AppServer object reference.
     * @param  service Service object reference.
     * @param  pvlColl Collection of Property Value list.
     *
     * @exception EpiIllegalArgumentException if the parameters are not the
     * expected type
     *
     * @return a subset of property value lists that would result in the
     * desired setting. This list will contain only those factors
     * (propertyvaluelist) that are applicable to the parts that the user has
     * requested.
     */
    protected static TypedCollection getValidSubsetPVL(EpiApplication     app,
                                                       Deployment         dep,
                                                       Node               node,
                                                       AppServer          appServer,
                                                       Service            service,
                                                       TypedCollection    pvlColl)
    {
        TypedCollection        pvlSubset;
        PropertyValueListType  obj;
        
        Iterator i;
        
        //ordered subset
        pvlSubset = new TypedList(PropertyValueListType.class);

        //flag to indicate if what is being processed is all generic.
        boolean processingGeneric =
            (isGeneric(dep) && isGeneric(node) && isGeneric(appServer)) ?
            true : false;

        // Make sure that only the proper property values are selected to be in
        // the valid subset. This method needs to consider generic types.
        for(i=pvlColl.iterator(); i.hasNext();)
        {
            // An entry passes when each of its deployment, app server and node names either equals
            // the requested one or names a generic element of the application. An entry naming an
            // element the application lacks never passes on that name. A null name in an entry
            // makes findDeployment, findAppServer or findNode throw.
            obj = (PropertyValueListType)i.next();

            // The deployment names must match, or the deployment named in the
            // object must be generic.
            if (dep.getName().equals(obj.getDeploymentName()) ||
                isGeneric(findDeployment(app, obj.getDeploymentName())))
            {
                // The app server names must match, or the app server named in
                // the object must be generic.
                if (appServer.getName().equals(obj.getAppServerName()) ||
                    isGeneric(findAppServer(app, obj.getAppServerName())))
                {
                    // The node names must match, or the node named in the
                    // object must be generic.
                    if (node.getName().equals(obj.getNodeName()) ||
                        isGeneric(findNode(app, obj.getNodeName())))
                    {
                        // The node must be referenced by the service, unless
                        // everything being processed is generic.
                        if (isRelevantNode(app, node, service))
                        {
                            // Entries are kept in the order of pvlColl. That order decides ties
                            // inside the winning tier.
                            pvlSubset.add(obj);
                        }
                        else if (processingGeneric)
                        {
                            // When the service does not reference the node, entries are kept only
                            // if deployment, node and app server are all generic.
                            pvlSubset.add(obj);
                        }
                    }
                }
            }
        }

        // Keep only the entries of the highest precedence.
        TypedCollection relevantPVL =
            getRelevantPVL(app, dep, node, appServer, service, pvlSubset);
        // The result is a new list, so callers may clear or change it without touching the
        // service's own lists.
        return relevantPVL;
    }

    //---------------------------------------------------------------------------
    // class EpiMatrix
    //---------------------------------------------------------------------------
    /**
     * The EpiMatrix class is used internally to hold information about how 
     * the client intends to fetch property values from the epi application 
     * object.  It is used in a list precedence of precedence order:
     *
     * <pre>
     *     1 - Deployment, Node, AppServer
     *     2 - Deployment(generic), Node, AppServer
     *     3 - Deployment, Node, AppServer (generic)
     *     4 - Deployment(generic), Node, AppServer(generic)
     *     5 - Deployment, Node(generic), AppServer
     *     6 - Deployment(generic), Node(generic), AppServer
     *     7 - Deployment, Node(generic), AppServer(generic)
     *     8 - Deployment(generic), Node(generic), AppServer(generic)
     * </pre>
     *
     * It should be used as follows:
     *
     * <pre>
     *    Create a list of EpiMatrix objects with 8 entries in
     *    list order.
     *
     *    Iterate the list and for each one check all the property 
     *    value lists in the service to determine which ones match.
     *
     *    If all of the elements of an EpiMatrix equal those of the 
     *    property value lists, consider it a match.
     *
     *    If a match is found, stop searching for other matches and 
     *    return the matches, else continue to search.
     *
     *    If a match is not found, then try the next entry in the 
     *    list.
     * </pre>
     */
    static class EpiMatrix 
    {
       /**
        * One precedence tier. Only the names of the deployment, node and app server are compared
        * against property value lists.
        */
       final EpiApplication   matrixApp;
       final Node             matrixNode;
       final Deployment       matrixDeployment;
       final AppServer        matrixAppServer;

       protected EpiMatrix(EpiApplication app, Deployment dep, Node node, AppServer appServer)
       {
          matrixApp           = app;
          matrixNode          = node;
          matrixDeployment    = dep;
          matrixAppServer     = appServer;
       }
    }

    //---------------------------------------------------------------------------
    // createEpiMatrix
    //---------------------------------------------------------------------------
    /**
     * This method creates a List of EpiMatrix objects it the order and combi-
     * nations as defined in the comments on class EpiMatrix.
     */
    protected static List createEpiMatrix
        (
        EpiApplication     app,
        Deployment         dep,
        Node               node,
        AppServer          appServer,
        Deployment         genericDeployment,
        Node               genericNode,
        AppServer          genericAppServer
        )
    {
        // Holds the eight tiers described on EpiMatrix.
        List retval = new ArrayList(9);

        // The order here is the precedence order. The deployment varies fastest, then the app
        // server, then the node. An entry for the exact node therefore outranks any entry for the
        // generic node, whatever its deployment or app server. For example, (generic deployment,
        // N, S) is tier 2 and wins over (D, generic node, S), which is tier 5.
        retval.add(new EpiMatrix(app, dep,               node,             appServer));
        // When dep itself is the generic deployment, this tier repeats the one above. Repeated
        // tiers only cost a second scan.
        retval.add(new EpiMatrix(app, genericDeployment, node,             appServer));
        retval.add(new EpiMatrix(app, dep,               node,             genericAppServer));
        retval.add(new EpiMatrix(app, genericDeployment, node,             genericAppServer));
        retval.add(new EpiMatrix(app, dep,               genericNode,      appServer));
        retval.add(new EpiMatrix(app, genericDeployment, genericNode,      appServer));
        retval.add(new EpiMatrix(app, dep,               genericNode,      genericAppServer));
        retval.add(new EpiMatrix(app, genericDeployment, genericNode,      genericAppServer));

        return retval;
    }

    //---------------------------------------------------------------------------
    // getRelevantPVL
    //---------------------------------------------------------------------------
    /**
     * Given a subset of property value lists (as computed by
     * <code>getValidSubsetPVL</code>), selects those that match the first
     * combination of Deployment, Node and AppServer in the precedence list
     * built by <code>createEpiMatrix</code> for which any match exists.</p>
     *
     * @param  app EpiApplication object reference.
     * @param  dep Deployment object reference.
     * @param  node Node object reference.
     * @param  appServer AppServer object reference.
     * @param  service Service object reference.
     * @param  pvlSubset Collection of Property value list.
     *
     * @exception EpiIllegalArgumentException if the application has no
     * generic Node, Deployment or AppServer
     *
     * @return A collection of the relevant property value lists; empty if
     * none match.
     */
    protected static TypedCollection getRelevantPVL
                                        (EpiApplication       app,
                                         Deployment           dep,
                                         Node                 node,
                                         AppServer            appServer,
                                         Service              service,
                                         TypedCollection      pvlSubset)
    {
        // The application must define a generic Node, Deployment and AppServer. Without them the
        // precedence tiers cannot be built and this method throws, which also makes
        // getValidSubsetPVL and every caller throw.
        Node             genericNode          = findGenericNode(app);
        Deployment       genericDeployment    = findGenericDeployment(app);
        AppServer        genericAppServer     = findGenericAppServer(app);

        if (genericNode == null)
        {
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "Node[Generic]"));
        }

        if (genericDeployment == null)
        {
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "Deployment[Generic]"));
        }

        if (genericAppServer == null)
        {
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "AppServer[Generic]"));
        }

        List precedenceList;
        
        EpiMatrix        epiMatrix;

        Iterator i;
        Iterator j;
        PropertyValueListType pvl;

        // Create the precedence list.
        precedenceList = createEpiMatrix
           (app, dep, node, appServer, genericDeployment, genericNode, genericAppServer);

        // Tentative return value.
        TypedCollection  relevantValues = new TypedList(PropertyValueListType.class);

        // Iterate over the precedence list
        for (i = precedenceList.iterator(); i.hasNext(); relevantValues.clear())
        {
           // Tiers are tried in the order built by createEpiMatrix. Entries must match on all
           // three names of the tier, compared exactly.
           epiMatrix = (EpiMatrix)i.next();

           // Check each property value to see if it matches the criteria for the
           // current precedence setting.
           for (j=pvlSubset.iterator(); j.hasNext();)
           {
              pvl =  (PropertyValueListType)j.next();

              // Each entry must carry non-null deployment, node and app server names for this
              // comparison.
              if (pvl.getDeploymentName().equals(epiMatrix.matrixDeployment.getName()))
              {
                 if (pvl.getNodeName().equals(epiMatrix.matrixNode.getName()))
                 {
                    if (pvl.getAppServerName().equals(epiMatrix.matrixAppServer.getName()))
                    {
                       relevantValues.add(pvl);
                    }
                 }
              }
           }

           // Any thing here?
           if (!relevantValues.isEmpty()) break;
        }

        
        // The loop's update step clears the list, but a break skips that step. The first tier with
        // matches therefore returns them intact. If no tier matches, the last pass clears the
        // list, so the result is empty, never null.
        return relevantValues;
    }

    //---------------------------------------------------------------------------
    // isMissingGenericNodeRef
    //---------------------------------------------------------------------------
    /**
     * Determines if the service lacks a node reference to a generic
     * node.</p>
     *
     * @param app <code>EpiApplication</code> object reference.
     * @param service <code>Service</code> object reference.
     *
     * @return boolean  <code>true</code> if none of the service's node
     * references names a generic node (or there are none),
     * <code>false</code> otherwise.
     */
    protected static boolean isMissingGenericNodeRef(EpiApplication app, Service service)
    {
        ServiceNodeListType    snl;
        TypedCollection        refs;
        NodeRef                nodeRef;
        boolean                isMissing;

        // You know what?  It could be really missing...
        snl = service.getServiceNodeList();

        // No node list, or an empty one, counts as missing.
        if (snl == null) return true;

        refs = snl.getNodeRef();

        if ((refs == null) || refs.isEmpty())
        {
            return true;
        }

        // Does not appear to be at the moment.
        isMissing = true;
        Iterator iter = refs.iterator();
        while(iter.hasNext())
        {
            nodeRef = (NodeRef)iter.next();

            // A reference to a node the application does not define counts as non-generic, since
            // findNode returns null. A reference with a null node name makes findNode throw.
            if (isGeneric(findNode(app, nodeRef.getNodeName())))
            {
                isMissing = false;
                break;
            }
        }

        return isMissing;
    }

    //---------------------------------------------------------------------------
    // isRelevantNode
    //---------------------------------------------------------------------------
    /**
     * Determines if the service specifies a node reference that
     * matches the specified node name.</p>
     *
     * @param  app <code>EpiApplication</code> object reference.
     * @param  node <code>Node</code> object reference.
     * @param  service <code>Service</code> object reference.
     *
     * @return boolean  <code>true</code> if the service specifies a node
     * reference that matches the node. It's false, otherwise
     */
    protected static boolean isRelevantNode(EpiApplication app, Node node, Service service)
    {
        ServiceNodeListType    snl;
        TypedCollection        refs;
        Iterator iter;
        NodeRef  nodeRef;
        boolean  isRelevant;

        snl = service.getServiceNodeList();
        // A service with no node references is never relevant to a specific node.
        if (snl == null) return false;
        
        refs = snl.getNodeRef();
        if ((refs == null) || refs.isEmpty())
        {
            return false;
        }

        // True only when some reference names the node exactly.
        isRelevant = false;
        iter = refs.iterator();
        while (iter.hasNext())
        {
            nodeRef = (NodeRef)iter.next();

            // The node is referenced by name.
            if (nodeRef.getNodeName().equals(node.getName()))
            {
                isRelevant = true;
                break;
            }
            // Well in this case it may not count, so force
            // false and continue to shop.
            else if((refs.size() == 1) &&
                     isGeneric(findNode(app, nodeRef.getNodeName())))
            {
                isRelevant = false;
            }
        }

        return isRelevant;
    }

    //---------------------------------------------------------------------------
    // findPropertyValue
    //---------------------------------------------------------------------------
    /**
     * Returns the property value that matches the name; or null if
     * there is no property value that can be found to match.</p>
     *
     * @param pvl <code>PropertyValueList</code> object reference.
     * @param propertyName The name of the property.
     *
     * @return <code>PropertyValue</code> with specified name; 
     * <code>null</code> if no such property exists.
     */
    public static PropertyValue findPropertyValue
                                        (PropertyValueListType   pvl,
                                         String                  propertyName)
    {
        // A null list or a null name gives null instead of throwing.
        if ((pvl != null) && (propertyName != null))
        {
           TypedCollection pvColl = pvl.getPropertyValue(); 
           if (pvColl == null) return null;
           PropertyValue retval = null;

           for (Iterator i=pvl.getPropertyValue().iterator(); i.hasNext();)
           {
              PropertyValue pv =(PropertyValue)i.next();

              // Null entries are skipped. The first value with this exact property name wins.
              if (pv != null)
              {
                 if (propertyName.equals(pv.getPropertyName()))
                 {
                    retval = pv;
                    break;
                 }
              }
           }

           return retval;
        } else {
           // Bad stuff
           return null;
        }
    }

    /**
     * Verify that the common args are valid objects.</p>
     *
     * @param app <code>EpiApplication</code> object reference.
     * @param name Object name.
     *
     * @exception EpiIllegalArgumentException if either parameter is null
     */
    protected static void verifyAppAndNameParms (EpiApplication app, String name)
    {
        // Shared null check for the find methods. It throws before any lookup, so a null name
        // never reaches equals.
        if (app == null)
        {
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "app"));
        }

        if (name == null)
        {
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "name"));
        }
    }

    /*
    * Verify that Deployment, Node and AppServer
    * are valid objects.</p>
    *
    * @param dep Deployment object reference.
    * @param node Node object reference.
    * @param appServer AppServer object reference.
    *
    * @exception EpiIllegalArgumentException if any of the parameters is null
    */
    protected static void verifyDepNodeAndAppServer (Deployment  dep,
                                                     Node        node,
                                                     AppServer   appServer)
    {
        if (dep == null)
        {
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "dep"));
        }

        if (node == null)
        {
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "node"));
        }

        if (appServer == null)
        {
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "appServer"));
        }
    }

    //---------------------------------------------------------------------------
    // isGeneric
    //---------------------------------------------------------------------------
    /**
     * The following methods will be used from the outside to return whether
     * the given element is a generic one, or not.</p>
     *
     * @param  obj Deployment object reference.
     *
     * @return <code>true</code> if the Deployment object passed in is generic;
     * <code>false</code> otherwise
     */
    public static boolean isGeneric(Deployment obj)
    {
        // Null counts as non-generic, so lookups that found nothing can be passed in directly.
        if (obj == null)
        {
            return false;
        }

        return obj.getIsGeneric();
    }

    //---------------------------------------------------------------------------
    // isGeneric
    //---------------------------------------------------------------------------
    /**
     * Please see the isGeneric() function defined for Deployment for
     * method definition and usage.</p>
     *
     * @param  obj AppServer object reference.
     *
     * @return <code>true</code> if the AppServer object passed in is generic;
     * <code>false</code> otherwise
     */
    public static boolean isGeneric(AppServer obj)
    {
        if (obj == null)
        {
            return false;
        }

        return obj.getIsGeneric();
    }

    //---------------------------------------------------------------------------
    // isGeneric
    //---------------------------------------------------------------------------
    /**
     * Please see the isGeneric() function defined for Deployment for
     * method definition and usage.</p>
     *
     * @param obj Node argument
     *
     * @return <code>true</code> if the Node object passed in is generic;
     * <code>false</code> otherwise
     */
    public static boolean isGeneric(Node obj)
    {
        if (obj == null)
        {
            return false;
        }

        return obj.getIsGeneric();
    }

    //---------------------------------------------------------------------------
    // getEnabledServices
    //---------------------------------------------------------------------------
    /**
     * This method goes through the application object and collects a 
     * list of services from it that would be enabled in this context. For
     * each service it determines the best setting with getValidSubsetPVL()
     * and findBestPropertyValueList() and checks its IsEnabled property.
     *
     * @param app <code>EpiApplication</code> object reference.
     * @param dep <code>Deployment</code> object reference.
     * @param node <code>Node</code> object reference.
     * @param appServer <code>AppServer</code> object reference.
     *
     * @exception EpiIllegalArgumentException if the parameters are not the
     * expected type  or either paramter is null
     *
     * @return A list of enabled service objects.
     */
    public static List getEnabledServices
                           (EpiApplication  app,
                            Deployment      dep,
                            Node            node,
                            AppServer       appServer)
    {
        // Make sure that we have a valid EpiApplication reference.
        if (app == null)
        {
            throw new EpiIllegalArgumentException
                (Msg.def.get(Msg.expNullArgCN, "app"));
        }

        // Check to make sure that parameters of correct type are passed
        verifyDepNodeAndAppServer(dep, node, appServer);

        List                    enabledServices =
                                    new ArrayList();
        Service                 service;
        TypedCollection         subsetPVL;
        PropertyValueListType   bestPVL;

        PropertyValue           value;
        // The code below does two things:
        // 1. Determines the ordered list of ServicePropertyValueList for
        //    this service.
        // 2. Determines which of those, is the one that defines the best
        //    setting
        //
        // When both are determined then the property called IsEnabled is
        // queried to determine if this service is enabled
        Iterator i;

        // Assumes the application has a service list. The context is worked out separately for
        // each service.
        for (i = (app.getServiceList().getService()).iterator(); i.hasNext();)
        {
           service = (Service)i.next();

           // Determine the RelevantPVL for this service
           subsetPVL = getValidSubsetPVL(app, dep, node, appServer, 
                                         service, 
                                         service.getServicePropertyValueList());
           
           // Now that the PVL set has been determined, find the PVL
           // that represents the most precise setting.
           bestPVL = findBestPropertyValueList(dep, node, appServer, subsetPVL);

           // At this point we have the best or most precise setting 
           // for this service.  For the purpose of this function we just
           // need to know if it is enabled or not.  So find the property
           // called IsEnabled.
           if (bestPVL != null)
           {
              // A service counts as enabled only if its best list for this deployment, node and
              // app server holds IsEnabled. No best list or no IsEnabled leaves it out.
              value = findPropertyValue(bestPVL, "IsEnabled");

              if (value != null)
              {
                 // Boolean.valueOf ignores case, so "TRUE" enables. Anything else, including null,
                 // does not.
                 if (Boolean.valueOf(value.getValue()).equals(Boolean.TRUE))
                 {
                    enabledServices.add(service);
                 }
              }
           }
        }

        // Put the list in dependency order by calling orderServices
        enabledServices = orderServices(app, enabledServices);

        // Ordering runs over the enabled services only, so dependencies on services left out are
        // ignored.
        return enabledServices;
    }

    //---------------------------------------------------------------------------
    // getServiceSettings
    //---------------------------------------------------------------------------
    /**
     * This method goes through the application and 
     * collects the set of properties that would become settings for this 
     * service instance. Fields are also buried here too; the key for a
     * field is its name.</p>
     *
     * <p>For protected elements (i.e. those with a type of Password)
     * its key will be placed in the collection of strings under
     * the ProtectedFields key.</p>
     *
     * @param  app <code>EpiApplication</code> object reference.
     * @param  dep <code>Deployment</code> object reference.
     * @param  node <code>Node</code> object reference.
     * @param  appServer <code>AppServer</code> object reference.
     * @param  service <code>Service</code> object reference.
     *
     * @exception EpiIllegalArgumentException if the parameters are not the
     * expected type  or either paramter is null
     *
     * @return returns a Map object that represents the definitive settings
     * for the given service that would result in the given
     * <code>Deployment</code>, <code>Node</code> and
     * <code>AppServer</code> passed into this function. If a property
     * value list cannot be found to satisfy the get operation then an
     * empty Map is returned.</p>
     */
    public static Map getServiceSettings
        (
        EpiApplication         app,
        Deployment             dep,
        Node                   node,
        AppServer              appServer,
        Service                service
        )
    {
        // Make sure that we have a valid EpiApplication reference.
        if (app == null)
        {
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "app"));
        }
        // Check to make sure that all the parms are not null
        verifyDepNodeAndAppServer(dep, node, appServer);

        if (service == null)
        {
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "service"));
        }

        // return value (no nulls)
        Map                               serviceSettings;

        // Tenative "protected" field placeholder.
        ArrayList                         pswAttrs;
        
        List                              fieldNamesList;

        // Tenative return value (may be null)
        PropertyValueListType             bestServicePVL;

        // Data needed to make all the ugly stuff work.
        ServiceTypeListType               serviceTypeList;
        ServiceType                       serviceType;
        Property                          serviceProperty;
        PropertyValue                     servicePropertyValue;
        PropertyListType                  commonPropertyList;
        PropertyListType                  customPropertyList;
        TypedCollection                   combinedPropertyList;
        TypedCollection                   serviceSubsetPVL;
        Field                             field;
        String                            servicePropertyName;
        String                            servicePropertyKey;
        Object                            serviceValueObject;
        Object                            valueObject;
        Iterator                          i;

        // Fields and properties share this map. A field named like a property key, or like class,
        // name, domainName or description, overwrites that entry because fields are stored last.
        serviceSettings = new HashMap();
        pswAttrs        = new ArrayList();
        fieldNamesList  = new ArrayList();

        // Properties that are part of the <Service> tag
        serviceSettings.put("class", service.getClassName());
        serviceSettings.put("name", service.getName());
        serviceSettings.put("domainName", service.getDomainName());
        serviceSettings.put("description", service.getDescription());

        // Handle fields after we process pi settings
        serviceSettings.put("ProtectedFields", pswAttrs);
        
        // Both lists are stored by reference before they are filled. Entries added later in this
        // method and in getManagementValue appear in the returned map.
        serviceSettings.put("mellano.epi.management.fieldNamesList", fieldNamesList); 

        // Setup the ordered list of propertys that are legal for
        // this service. Basically a list of the centralized properties
        // and any custom ones for this particular service instance.
        serviceTypeList = app.getServiceTypeList();
        // Assumes the application has a service type list and a service type named by
        // service.getType(). Common properties come before custom ones.
        commonPropertyList = serviceTypeList.getCommonPropertyList();
        serviceType = findServiceType(app, service.getType());
        customPropertyList = serviceType.getCustomPropertyList();
        combinedPropertyList = new TypedList(Property.class);

        if (commonPropertyList != null)
        {
           combinedPropertyList.addAll(commonPropertyList.getProperty());
        }

        if (customPropertyList != null)
        {
           // A custom property with the same name as a common one is handled after it. Its type
           // decides the stored value, and a Password name may then be listed twice.
           combinedPropertyList.addAll(customPropertyList.getProperty());
        }

        // Get the ordered subset for this service instance
        serviceSubsetPVL = getValidSubsetPVL(app, dep, node, appServer,
                                             service,
                                             service.getServicePropertyValueList());
        
        // From the subset, determine the pvl that represents the returnable
        // setting.
        bestServicePVL = findBestPropertyValueList(dep, node, appServer, serviceSubsetPVL);

        // If the bestPVL is null and the node is generic then do backup
        // lookup where the missing node ref from the service is involved.
        if ((bestServicePVL == null) && isGeneric(node) && 
             isMissingGenericNodeRef(app,service))
        {
           // Fallback when the generic node is requested and the service references no generic
           // node. The first of all the service's property value lists is used, whatever
           // deployment, node or app server it names.
           bestServicePVL = findBestPropertyValueList(dep, node, appServer,
                                                      service.getServicePropertyValueList());
        }

        // No applicable property value list was found.
        if (bestServicePVL == null) 
        { 
           // Bad setup
           return Collections.EMPTY_MAP;
        }

        // Do the table lookup to determine the values of the various pi
        // settings
        for(i = combinedPropertyList.iterator(); i.hasNext();)
        {
            // Only properties that have a value in the best list get an entry. The others are
            // absent from the map rather than null.
            serviceProperty = (Property)i.next();
            servicePropertyName = serviceProperty.getName();
            servicePropertyValue = findPropertyValue(bestServicePVL, servicePropertyName);

            // If the service property value is found then convert it to
            // the type of the property and store it.

            if (servicePropertyValue != null)
            {
                // The value is converted to the property's declared type. A value that fails to
                // convert is stored as whatever XmlHelper returns for it.
                serviceValueObject =
                    XmlHelper.getSingleObjectValue(serviceProperty.getType(),
                                                   servicePropertyValue.getValue());

                // Set the key value by a translation lookup.
                servicePropertyKey = servicePropertyName; // begin with the default

                // We accomplish that name mapping here

                if ("Verbose".compareTo(servicePropertyName) == 0)
                {
                    // Only these five property names are renamed, e.g. AutoStart becomes
                    // auto-start. Every other property keeps its own name as the key.
                    servicePropertyKey = "verbose";
                }
                else if ("AutoStart".compareTo(servicePropertyName) == 0)
                {
                    servicePropertyKey = "auto-start";
                }
                else if ("Delay".compareTo(servicePropertyName) == 0)
                {
                    servicePropertyKey = "delay";
                }
                else if ("Period".compareTo(servicePropertyName) == 0)
                {
                    servicePropertyKey = "period";
                }
                else if ("Iterations".compareTo(servicePropertyName) == 0)
                {
                    servicePropertyKey = "iterations";
                }

                // If the property is of type password then
                // add the property key to the list of protected
                // values.
                if (serviceProperty.getType().compareTo("Password") == 0)
                {
                   // The renamed key is recorded, so callers look up protected values by map key.
                   pswAttrs.add(servicePropertyKey);
                }

                // Finally the name value pair is ready to be placed into the
                // hashMap.
                serviceSettings.put(servicePropertyKey, serviceValueObject);
            }
        }

        // Now handle fields for a given service instance
        for(i=service.getFieldList().getField().iterator(); i.hasNext();)
        {
            // Assumes every field has a property list. The field name is recorded in
            // fieldNamesList even when its value is null.
            field = (Field)i.next();

            // This value should be placed in the map.
            valueObject = getManagementValue
                (
                app, dep, node, appServer,
                service,
                field.getPropertyList().getProperty(),
                field.getPropertyValueList(),
                field.getIsArray(),
                pswAttrs,
                field.getName()
                );

            fieldNamesList.add(field.getName());
            serviceSettings.put(field.getName(), valueObject);
        }

        return serviceSettings;
    }

    //---------------------------------------------------------------------------
    // getManagementValue
    //---------------------------------------------------------------------------
    /**
     * This method is used to collect data from inside the EpiApplication
     * object model. From the list of properties and their values it
     * determines and returns the field value.</p>
     *
     * @param app EpiApplication object reference.
     * @param dep Deployment object reference.
     * @param node Node object reference.
     * @param appServer AppServer object reference.
     * @param service Service object reference.
     * @param properties Properties for this field.
     * @param valueListTypeColl TypedCollection of PropertyValueListType.
     * @param fldIsArray  is field an array
     * @param protectedFields list of protected fields
     * @param keyName the key for the fields.
     *
     * @exception EpiIllegalArgumentException if the parameters are not the
     * expected type  or either required parameters are null
     *
     * @return Field value.
     */
    protected static Object getManagementValue
                                (EpiApplication        app,
                                 Deployment            dep,
                                 Node                  node,
                                 AppServer             appServer,
                                 Service               service,
                                 TypedCollection       properties,
                                 TypedCollection       valueListTypeColl,
                                 boolean               fldIsArray,
                                 List                  protectedFields,
                                 String keyName)
    {
        // Value to return
        Object               valueObject;

        // These hold the precedence ordered list subsetaries of the valid
        TypedCollection      subsetPVL;

        // This will represent the best property value list
        PropertyValueListType   bestPVL;

        // Obj used to iterate the valueListTypeColl list
        PropertyValueListType   propertyValueList;

        // local favorites
        TypedCollection      propertyValues;

        // Iterators for sets and list objects
        Iterator             i;
        Iterator             j;

        // Use a tentative array of objects to insure that out of sequence
        // property value lists are assigned to the proper index.
        Object[]             valuesArray;

        // This will represent a row
        Serializable[]       tmpRowObjects;

        // Should be the number of property objects in the property element
        int complexSize;

        // This would be the number of rows in a table (valuesArray)
        int                  length;

        // property
        Property             property;

        // Type and value if needed.
        String               singleValue;
        String               singletype;

        // List of the types of the various properties for this field.
        List                 propertyTypes;
        int                  tabIndex;

        // Set when any of the values is of type Password
        boolean              hasProtectedField;

        // Check the method arguments
        if (app == null)
        {
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "app"));
        }

        verifyDepNodeAndAppServer(dep, node, appServer);

        if (properties == null)
        {
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "properties"));
        }

        if (valueListTypeColl == null)
        {
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "valueListTypeColl"));
        }

        // Get the subset
        subsetPVL = getValidSubsetPVL(app, dep, node, appServer, service, valueListTypeColl);

        // If the field is not an array then the subset must be coerced
        // into a subset that represents a single valued subset.  This
        // could be null.
        if (!fldIsArray)
        {
           // A non-array field takes only its best entry. Clearing the subset is harmless because
           // getValidSubsetPVL returns a fresh list.
           bestPVL = findBestPropertyValueList(dep, node, appServer, subsetPVL);

           subsetPVL.clear();

           if (bestPVL != null)
           {
              subsetPVL.add(bestPVL);
           }
        }

        // Rows equal matching entries, at most one for a non-array field. No match returns null,
        // which getServiceSettings then stores under the field name.
        length = subsetPVL.size();

        // There is a case where this will be zero, which is tied to a bad setup
        if (length == 0) return null;

        hasProtectedField = false;
        propertyTypes     = new ArrayList();

        // a bit strange to use Iterators, but I have a list and need a type
        for (i=properties.iterator(); i.hasNext();)
        {
           property = (Property)i.next();
           propertyTypes.add(property.getType());
        }

        // How many values to define a row
        complexSize = propertyTypes.size();

        // Create assembly space
        valuesArray = new Object[length];

        // Process the list in order
        tabIndex = 0;

        // One row per entry, in subset order, so for an array field index 0 holds the
        // highest-precedence entry that came first.
        for (j=subsetPVL.iterator(); j.hasNext();)
        {
            // Get the property value list 
            propertyValueList = (PropertyValueListType)j.next();

            // Always create another row
            tmpRowObjects = new Serializable[complexSize];

            // Now get the associated propertyvalues (column entries)
            propertyValues = propertyValueList.getPropertyValue();

            // There may not be an entry for this field ref
            if (propertyValues.isEmpty())
            {
               // An entry with no property values is an error here rather than a null row.
               throw new EpiIllegalArgumentException
                  (Msg.def.get(Msg.expNullArgCN, 
                               "propertyValues[" + 
                               propertyValueList.toString() + 
                               "]"));
            }

            // Values are matched to properties by position, not by property name. The n-th value
            // takes the type of the n-th property. More values than properties makes
            // propertyTypes.get throw IndexOutOfBoundsException. Fewer leaves the trailing cells
            // null.
            int index = 0;

            // Process each property value (column) assign the index
            // to match that of the property.
            for (i = propertyValues.iterator(); i.hasNext();)
            {
                PropertyValue propertyValue = (PropertyValue)i.next();

                singleValue = propertyValue.getValue();
                singletype = (String)propertyTypes.get(index);

                if (singleValue != null)
                {
                    // Field values are trimmed before conversion, so " 80 " is converted as "80".
                    // Service property values in getServiceSettings are not trimmed.
                    singleValue = singleValue.trim();
                }

                tmpRowObjects[index] =
                    XmlHelper.getSingleObjectValue(singletype, singleValue);

                // Look for protected fields
                if (singletype.compareTo("Password") == 0)
                {
                    // Only columns that actually carry a value are checked, so one Password column
                    // with a value marks the whole field key as protected.
                    hasProtectedField = true;
                }

                ++index;
            }

            // deposit the row
            if (complexSize > 1)
            {
                // With two or more properties, a row becomes a SerializableComplexObj of all its
                // cells. With exactly one, the single converted value is stored directly. For
                // example, two properties and three matching entries give an array of three
                // complex objects.
                valuesArray[tabIndex] = new SerializableComplexObj(tmpRowObjects);
            }
            else
            {
                valuesArray[tabIndex] = tmpRowObjects[0];
            }

            ++tabIndex;
        }

        // If the field is an array type simply assign it otherwise
        // assign valueObject to the first element of the array.
        if (fldIsArray)
        {
            // Array fields return the whole Object[], one element per row.
            valueObject = valuesArray;
        }
        else
        {
            // For a non-array field length is exactly 1 here, so this is the best entry's value.
            valueObject = valuesArray[0];
        }

        // If the field posses any protected fields,
        // then add the keyname to the protected fields list.
        if (hasProtectedField)
        {
            // protectedFields is the same list getServiceSettings stored under ProtectedFields, so
            // this key shows up in the returned map.
            protectedFields.add(keyName);
        }

        return valueObject;
    }


   //---------------------------------------------------------------------------
   // getValidationErrors
   //---------------------------------------------------------------------------
   /**
    *
    *<p>
    * This method determines what needs to validated from the application 
    * and create a collection of ValidationError objects.
    */
    public static ValidationError[] getValidationErrors (EpiApplication app)
    {
        List             errorList;

        Service          service;
        ServiceListType  serviceList;
        ValidationError  val[];

        Iterator i;

        if (app == null)
        {
            throw new EpiIllegalArgumentException
                (Msg.def.get(Msg.expNullArgCN, "app"));
        }

        // Errors are collected service by service, in the order of the service list. No services
        // gives an empty array.
        errorList = new ArrayList();

        serviceList = app.getServiceList();

        if ((serviceList != null) && (serviceList.getService() != null))
        {
            for(i=serviceList.getService().iterator(); i.hasNext();)
            {
                service = (Service)i.next();

                val = getValidationErrors(app, service);

                for (int x=0; x<val.length; ++x)
                {
                    errorList.add(val[x]);
                }
            }
        }

        // A zero-length typed array lets toArray allocate a ValidationError[] of the right size.
        ValidationError[] retval = { };
        return (ValidationError[])errorList.toArray(retval);
    }


    //-------------------------------------------------------------------------
    // getValidationErrors
    //-------------------------------------------------------------------------
    /**
     * Get validation errors for various property value lists and property value.
     *
     * @param app <code>EpiApplication</code> object refernece.
     * @param service <code>Service</code> object refernece.
     *
     * @return an array of ValidationError object references
     */
    public static ValidationError[] getValidationErrors
                                        (EpiApplication app, 
                                         Service        service)
    {
        // Collection to be retuned
        List                    errorList;

        // To hold values from queries
        Collection              c;

        // Place to store propv..
        TypedCollection         pvlCol;

        // iterate through them
        Iterator                i;

        // local favorites
        PropertyValueListType               fieldPvlt;
        ValidationError         ve;
        PropertyValue           pv;
        Property                prop;
        FieldListType           flt;
        Field                   field;
        Iterator                j, k, it;

        // ValidationError should be initialized after this is set
        ServicePropertyValueList spvl;

        // parm check
        if (app == null)
        {
            throw new EpiIllegalArgumentException
                (Msg.def.get(Msg.expNullArgCN, "app"));
        }

        if (service == null)
        {
            throw new EpiIllegalArgumentException
                (Msg.def.get(Msg.expNullArgCN, "service"));
        }

        // Errors are collected in order: service lists first, then each field's lists.
        errorList = new ArrayList();

        // Validate the service property value list.  Try to create any errors
        // for the Service

        // Obtain all of the service property value lists.
        pvlCol = service.getServicePropertyValueList();

        // If we have a default set we must at the very least have one of these
        if (pvlCol.size() == 0)
        {
            // wrong number
            errorList.add(new ValidationError
                              (app,
                               ValidationType.errorCN,
                               Msg.def.get(Msg.errSingletonCN, 
                                           "Service", 
                                           service.getName(), 
                                           "ServicePropertyValueList"),
                               service));
        }

        // Now for each of the value lists check that each property value
        // maps to a property and holds a value of the property's type.
        for(it = pvlCol.iterator(); it.hasNext();)
        {
            // Every service list must hold at least one property value. An empty or null list is
            // reported once, and its values are not checked.
            spvl = (ServicePropertyValueList)it.next();

            c = spvl.getPropertyValue();
            if (c == null || c.isEmpty())
            {
                errorList.add(new ValidationError
                                  (app,
                                   ValidationType.errorCN,
                                   Msg.def.get(Msg.errMissingValuesCN, 
                                               "Service", 
                                               service.getName(), 
                                               "ServicePropertyValue"),
                                   service));
            }
            else
            {
                for(i = c.iterator(); i.hasNext();)
                {
                    pv = (PropertyValue)i.next();

                    // Get the property for this particulare value
                    prop = findServiceProperty(app, service.getType(), pv.getPropertyName());

                    // Service values resolve first against the common properties, then against the
                    // custom properties of the service's type.
                    if (prop == null)
                    {
                        // bad link
                        errorList.add(
                                      new ValidationError
                                          (app,
                                           ValidationType.errorCN, 
                                           Msg.def.get(Msg.errRICN, 
                                                       "Service", 
                                                       service.getName()+("->"+pv.getPropertyName()),
                                                       "Property"),
                                           service,
                                           pv));
                    }
                    else
                    {
                        // A field of null marks this as a service-level error.
                        ve = validatePropertyValue(app, service, null, spvl,
                            "Service", service.getName(), prop, pv);

                        if (ve != null)
                        {
                            errorList.add(ve);
                        }
                    }
                }
            }
        }

        // Validate the property values of each field.
        flt = service.getFieldList();

        // Fields without property value lists are not checked at all.
        if (flt != null)
        {
                c = flt.getField();
                if (c != null && !c.isEmpty())
                {
                    for(i = c.iterator(); i.hasNext();)
                    {
                        field = (Field)i.next();


                        // Only fields that have property value lists are
                        // checked.
                        Collection fieldPVLCollection =
                            field.getPropertyValueList();

                        if (fieldPVLCollection != null &&
                            !fieldPVLCollection.isEmpty())
                        {
                            // Iterate through all of the propertyValueList
                            // objects.

                            j = fieldPVLCollection.iterator();
                            while (j.hasNext())
                            {
                                fieldPvlt = (PropertyValueListType)j.next();


                                Collection fieldPVCollection = 
                                    fieldPvlt.getPropertyValue();

                                if (fieldPVCollection == null || 
                                    fieldPVCollection.isEmpty())
                                {


                                    // There are no property values for this
                                    // field reference

                                    errorList.add
                                        (new ValidationError
                                            (app,
                                            ValidationType.errorCN, 
                                            Msg.def.get(Msg.errMissingValuesCN, 
                                                        "Field", 
                                                        field.getName(), 
                                                        "PropertyValue"),
                                            service,
                                            field,
                                            fieldPvlt));
                                }
                                else
                                {
                                    // For each property value the mapping to the
                                    // property must be resolvable.

                                    k = fieldPVCollection.iterator();
                                    while (k.hasNext())
                                    {
                                        // Field values resolve only against the field's own
                                        // property list, by exact name.
                                        pv = (PropertyValue)k.next();

                                        // Get the property value for this field
                                        prop = findFieldProperty(field, 
                                                                 pv.getPropertyName());

                                        if (prop == null)
                                        {
                                            // bad link
                                            errorList.add(
                                                new ValidationError
                                                    (app,
                                                    ValidationType.errorCN, 
                                                    Msg.def.get(Msg.errRICN, 
                                                                "Field", 
                                                                field.getName()+("->"+pv.getPropertyName()),
                                                                "Property"),
                                                    service,
                                                    field,
                                                    fieldPvlt,
                                                    pv));
                                        }
                                        else
                                        {
                                            ve = validatePropertyValue
                                                (app, service, field, fieldPvlt,
                                                "Field", field.getName(), prop, pv);

                                            if (ve != null)
                                            {
                                                errorList.add(ve);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
        }

        ValidationError[] retval = { };
        return (ValidationError[])errorList.toArray(retval);
    }

    //---------------------------------------------------------------------------
    // validatePropertyValue
    //---------------------------------------------------------------------------
    /**
     * Validate the individual property value.</p>
     *
     * @param app <code>EpiApplication</code> object reference.
     * @param service <code>Service</code> object reference.
     * @param field <code>Field</code> object reference.
     * @param pvl <code>PropertyValiueList</code> object reference.
     * @param propType kind of the element, used in the message.
     * @param elementName - element
     * @param property - <code>Property</code> object reference.
     * @param propertyValue - <code>PropertyValue</code> object reference.
     *
     * @exception EpiIllegalArgumentException if the parameters are not the
     * expected type  or either paramter is null
     *
     * @return a ValidationError object reference, or <code>null</code> if
     * the value is valid
     */
    protected static ValidationError validatePropertyValue
                                                (EpiApplication         app,
                                                 Service                service,
                                                 Field                  field, 
                                                 PropertyValueListType  pvl,
                                                 String                 propType,
                                                 String                 elementName,
                                                 Property               property,
                                                 PropertyValue          propertyValue)

    {
        Object                  val;
        ValidationError         ve;
        String                  errMsg;
        ValidationType          validationType;

        // Check the method arguments
        if (property == null)
        {
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "property"));
        }

        if (propertyValue == null)
        {
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "propertyValue"));
        }

        errMsg = null;
        validationType = ValidationType.errorCN;

        // OK, so I have a property and a property value.  Now I need to
        // try to convert the value to the type of the property.
        try
        {
            // A null value is accepted. A non-null value is an error when conversion returns null
            // or throws.
            val = XmlHelper.getSingleObjectValue(property.getType(), propertyValue.getValue());

            // Report an error if the type did not match the
            // property value.
            if (val == null && propertyValue.getValue() != null)
            {
               errMsg = Msg.def.get(Msg.errInvalidValueCN,
                                    propType,
                                    elementName+("->"+propertyValue.getPropertyName()),
                                    propertyValue.getValue());

               // Errors on a service that isEnabled reports as disabled are downgraded to info,
               // with the message wrapped to include the service name.
               if (!isEnabled(service))
               {
                  errMsg = Msg.def.get(Msg.infDisabledServiceInvalidValueCN, 
                                               service.getName(),
                                               errMsg);
                  validationType = ValidationType.infoCN;
               }
            }

        }
        catch (Exception e)
        {
            // A failed conversion is reported the same way as a null result. The exception itself
            // is not kept.
            errMsg = Msg.def.get(Msg.errInvalidValueCN,
                                 propType, 
                                 elementName+("->"+propertyValue.getPropertyName()),
                                 propertyValue.getValue());

            if (!isEnabled(service))
            {
               errMsg = Msg.def.get(Msg.infDisabledServiceInvalidValueCN, 
                                            service.getName(),
                                            errMsg);
               validationType = ValidationType.infoCN;
            }
        }

        ve = null;

        // null means the value passed.
        if (errMsg != null)
        {
            ve = new ValidationError
                (
                app,
                validationType,
                errMsg,
                service,
                field,
                pvl,
                propertyValue
                );
        }

        return ve;
    }

    //---------------------------------------------------------------------------
    // isEnabled
    //---------------------------------------------------------------------------
    /**
     * Determines whether any service property value list of the service
     * sets IsEnabled to true.</p>
     *
     * @param service <code>Service</code> object reference.
     *
     * @return  <code>true</code> if enabled; 
     *          <code>false</code> if not found or disabled.
     */
    public static boolean isEnabled(Service service)
    {
        // Unlike getEnabledServices, this ignores deployment, node and app server. Any one list
        // with IsEnabled true makes the service enabled.
        Collection                      coll;
        ServicePropertyValueList        pvl;
        Iterator                        i;
        Iterator                        j;

        TypedCollection                 pvColl;
        PropertyValue                   pv;

        // Tentative return value
        boolean retval = false;

        if (service == null) return retval;

        // Get the values and verify
        coll = service.getServicePropertyValueList();
        if (coll == null ||
            coll.isEmpty()) return retval;

        // verfy the IsEnabled property
        for(i = coll.iterator(); i.hasNext();)
        {
            pvl = (ServicePropertyValueList)i.next();
            pvColl = pvl.getPropertyValue();

            if ((pvColl != null))
            {
               // Get the pvs and figure out if the service is enabled or not
               if ((pvColl != null))
               {
                  for (j = pvColl.iterator(); j.hasNext();)
                  {
                     pv = (PropertyValue)j.next();

                     if (pv != null)
                     {
                        if ("IsEnabled".compareTo(pv.getPropertyName()) == 0)
                        {
                           // Make a determination
                           if (pv.getValue() != null)
                           {
                              // The comparison ignores case. The first true value returns at once,
                              // and null entries and null values are skipped.
                              if (pv.getValue()
                                    .equalsIgnoreCase("true"))
                              {
                                 return true;
                              }
                           }
                        }
                     }
                  }
               }
            }
        }

        return retval;
    }

    //---------------------------------------------------------------------------
    // parseEpiXml
    //---------------------------------------------------------------------------
    /**
     * This method takes the input stream passed in and creates an
     * EpiApplication object from it.
     *
     * @param sourceFile <code>InputStream</code> object reference.
     *
     * @throws  XmlParseException
     * @throws  IllegalValueException
     *
     * @return EpiApplication representation of the XML file
     */
    public static EpiApplication parseEpiXml
                                     (InputStream sourceFile)
                                         throws      XmlParseException,
                                                     IllegalValueException
    {
        // Intitialize the parser
        Processor reader = createEpiXmlProcessor();

        // This is where the parsing takes place.
        EpiApplication theApp = (EpiApplication)reader.process(sourceFile);

        // The cast above throws ClassCastException if the parsed root is not an EpiApplication.
        return theApp;
    }

    //---------------------------------------------------------------------------
    // parseEpiXml
    //---------------------------------------------------------------------------
    /**
     * This method takes the InputSource passed in and creates an
     * EpiApplication object from it.
     *
     * @param sourceFile InputSource object reference.
     *
     * @throws  XmlParseException
     * @throws  IllegalValueException
     *
     * @return EpiApplication representation of the XML file
     */
    public static EpiApplication parseEpiXml (InputSource sourceFile)
                                         throws    XmlParseException,
                                                   IllegalValueException
    {
        // Intitialize the parser
        Processor reader = createEpiXmlProcessor();

        // This is where the parsing takes place.
        EpiApplication theApp = (EpiApplication)reader.process(sourceFile);

        return theApp;
    }

    //---------------------------------------------------------------------------
    // parseEpiXml
    //---------------------------------------------------------------------------
    /**
     * This method takes the buffer passed in and creates an < 
     * code>EpiApplication</code> object from it.
     *
     * @param buf StringBuffer object reference.
     *
     * @exception EpiIllegalArgumentException if the parameters are not the
     * expected type  or either paramter is null
     *
     * @throws  XmlParseException
     * @throws  IllegalValueException
     *
     * @return  EpiApplication representation of the XML file
     */
    public static EpiApplication parseEpiXml(StringBuffer buf)
                                             throws      XmlParseException,
                                                         IllegalValueException
    {

        if (buf == null)
        {
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "buf"));
        }

        // Intitialize the parser
        Processor reader = createEpiXmlProcessor();

        // This is where the parsing takes place.
        EpiApplication theApp = (EpiApplication)reader.process(buf);

        return theApp;
    }


    //---------------------------------------------------------------------------
    // validateEpiXml
    //---------------------------------------------------------------------------
    /**
     * This method takes the String passed in and verifies that it has
     * conformed to the rules of the local Epi DTD.</p>
     *
     * @param fileUrlString- String representation of the file that is
     * the subject of the validation.
     *
     * @exception EpiIllegalArgumentException if the parameters are not the
     * expected type  or either paramter is null
     *
     * @return Collection of error throwables.
     */
    public static Collection validateEpiXml(String fileUrlString)
    {
        // A valid document returns the immutable empty list, so callers must not add to the
        // result.
        Collection errors = Collections.EMPTY_LIST;

        if (fileUrlString == null)
        {
            throw new EpiIllegalArgumentException
                (Msg.def.get(Msg.expNullArgCN, "fileUrlString"));
        }

        // Set up the validator parameters. These parameters are	
        // recommended for use with the Epi xml.
        XmlValidator validator = new XmlValidator(true, false);
        // Each call builds its own validator and resolver.
        validator.setEntityResolver(new EpiEntityResolver()); // setup mapping

        // Validate
        if (!validator.isValid(fileUrlString))
        {
            errors = validator.getErrors();
        }

        return errors;
    }

    //---------------------------------------------------------------------------
    // validateEpiXml
    //---------------------------------------------------------------------------
    /**
     * This method takes the String passed in and verifies that it has
     * conformed to the rules of the local Epi DTD.</p>
     *
     * @param buf StringBuffer - StringBuffer representation of the file 
     * that is the subject of the validation.
     *
     * @exception EpiIllegalArgumentException if the parameters are not the
     * expected type  or either paramter is null
     *
     * @return Collection of Throwables that represent information
     * describing the error.
     */
    public static Collection validateEpiXml(StringBuffer buf)
    {
        Collection errors = Collections.EMPTY_LIST;

        if (buf == null)
        {
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "buf"));
        }

        // Set up the validator parameters. These parameters are	
        // reccondended for use with the Epi xml.
        XmlValidator validator = new XmlValidator(true, false);
        validator.setEntityResolver(new EpiEntityResolver()); // setup mapping

        // Validate
        if (!validator.isValid(buf))
        {
            errors = validator.getErrors();
        }

        return errors;
    }

    //---------------------------------------------------------------------------
    // validateEpiXml
    //---------------------------------------------------------------------------
    /**
     * This method takes the inputSource passed in and verifies that it has
     * conformed to the rules of the local Epi DTD.</p>
     *
     * @param inputSource InputSource object Reference.
     *
     * @exception EpiIllegalArgumentException if the parameters are not the
     * expected type  or either paramter is null
     *
     * @return Collection of Throwables that represent information
     * describing the error.
     */
    public static Collection validateEpiXml(InputSource inputSource)
    {
        Collection errors = Collections.EMPTY_LIST;

        if (inputSource == null)
        {
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "inputSource"));
        }

        // Set up the validator parameters. These parameters are	
        // recommended for use with the Epi xml.
        XmlValidator validator = new XmlValidator(true, false);
        validator.setEntityResolver(new EpiEntityResolver()); // setup mapping

        // Validate
        if (!validator.isValid(inputSource))
        {
            errors = validator.getErrors();
        }

        return errors;
    }

    //---------------------------------------------------------------------------
    // writeEpiXml
    //---------------------------------------------------------------------------
    /**
     * This method takes the epi application object and exports it
     * out to the PrintStream designated as the second parameter.</p>
     *
     * @param theApp EpiApplication object Reference.
     * @param stream PrintStream object reference.
     *
     * @exception EpiIllegalArgumentException if the parameters are not the
     * expected type  or either paramter is null
     *
     * @throws  IllegalValueException
     *
     * @return none
     */
    public static void writeEpiXml(EpiApplication theApp, PrintStream stream)
           throws IllegalValueException
    {
      if (theApp == null)
      {
         throw new EpiIllegalArgumentException(
            Msg.def.get(Msg.expNullArgCN, "theApp"));
      }
      if (stream == null)
      {
         throw new EpiIllegalArgumentException(
            Msg.def.get(Msg.expNullArgCN, "stream"));
      }
        Generator gen = new Generator();

	    // This generate call can throw an IllegalValueException
        gen.generate(theApp, stream);
    }

    //---------------------------------------------------------------------------
    // writeEpiXml
    //---------------------------------------------------------------------------
    /**
     * This method takes the epi application object and exports it
     * out to the PrintWriter designated as the second parameter.</p>
     *
     * @param theApp EpiApplication object Reference.
     * @param writer PrintWriter object reference.
     *
     * @exception EpiIllegalArgumentException if the parameters are not the
     * expected type  or either paramter is null
     *
     * @throws  IllegalValueException
     *
     * @return none
     */
    public static void writeEpiXml(EpiApplication theApp, PrintWriter writer)
           throws IllegalValueException
    {
      if (theApp == null)
      {
         throw new EpiIllegalArgumentException(
            Msg.def.get(Msg.expNullArgCN, "theApp"));
      }
      if (writer == null)
      {
         throw new EpiIllegalArgumentException(
            Msg.def.get(Msg.expNullArgCN, "writer"));
      }
        Generator gen = new Generator();

	    // This generate call can throw an IllegalValueException
        gen.generate(theApp, writer);
    }


   //---------------------------------------------------------------------------
   // validateAll
   //---------------------------------------------------------------------------
   /**
    *
    * Does a full scale validation that consists of both parser and model 
    * runtime checks.
    */
    public static ValidationError[] validateAll (EpiApplication theApp)
    {
        List             allErrors;
        Iterator         i;
        ByteArrayOutputStream     byteStream;
        PrintStream      ps;
        StringBuffer     buf;
        Collection       errors;
        Throwable        t;
        ValidationError[] internalErrors;

        if (theApp == null)
        {
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "theApp"));
        }

        allErrors  = new ArrayList();

       try
       {
           // The model is written out and validated again as XML, so parser-level errors are found
           // on the same text writeEpiXml produces.
           byteStream = new ByteArrayOutputStream();
           ps = new PrintStream(byteStream);
           writeEpiXml(theApp, ps);

           // PrintStream and new String both use the platform default charset, so the bytes
           // round-trip unchanged.
           buf = new StringBuffer(new String(byteStream.toByteArray()));
           errors = Utility.validateEpiXml(buf);

           if (errors != null)
           {

               for (i = errors.iterator(); i.hasNext();)
               {
                  t = (Throwable)i.next();
                  allErrors.add(new ParserValidationError(theApp,
                                                          ValidationType.errorCN,
                                                          t));
               }
           }

           // Model errors come after parser errors in the result.
           internalErrors = Utility.getValidationErrors(theApp);

           if (internalErrors != null)
           {
               for (int j=0; j<internalErrors.length; ++j)
               {
                   allErrors.add(internalErrors[j]);
               }
           }
       }
       catch (Exception e)
       {
           // The failure itself is reported as an error.
           allErrors.add(new ParserValidationError(theApp,
                                                   ValidationType.errorCN,
                                                   e));
       }

        // Any exception ends the collection. Errors gathered before it are still returned, followed
        // by the exception itself as an error.
        ValidationError[] retval = { };
        return (ValidationError[])allErrors.toArray(retval);
    }

    //---------------------------------------------------------------------------
    // createEpiXmlProcessor
    //---------------------------------------------------------------------------
    /**
     * This method creates the Processor to be used with the Epi DTD.
     *
     */
    protected static Processor createEpiXmlProcessor()
    {
        // Each parse gets its own processor and entity resolver, so concurrent parses share no
        // parser state.
        Processor reader = new Processor(false);
        reader.setEntityResolver(new EpiEntityResolver()); // setup mapping
        return reader;
    }

	 /**
     * This method takes the list of Service objects and create
     * a new list that is order in such a way that the services depends
     * on are listed before those that use the service in the list.</p>
     *
     * @param app an instance of the <code>EpiApplication</code> class.
     *
     * @exception EpiIllegalArgumentException if the parameters are not the
     * expected type  or either paramter is null
     *
     * @return sorted service list.
     */
    public static List orderServices(EpiApplication app)
    {
      if (app == null)
      {
    	  throw new EpiIllegalArgumentException(
        		Msg.def.get(Msg.expNullArgCN, "app"));
      }
      ServiceListType   serviceListType;

      serviceListType = app.getServiceList();
        // A missing service list gives the immutable empty list.
        if (serviceListType == null)
        {
            // Bad setup
            return Collections.EMPTY_LIST;
        }

        TypedCollection unsortedServices = serviceListType.getService();
        // The copy is sorted, not the application's own collection.
        return orderServices(app, new ArrayList(unsortedServices));
    }


	 /**
     * This method takes the list of services and create
     * a new list that is order in such a way that the services depends
     * on are listed before those that use the service in the list.</p>
     *
     * @param app an instance of the <code>EpiApplication</code> class.
     * @param services list of services
     *
     * @return sorted service list.
     */
    public static List orderServices(EpiApplication app, List services) {
      // The result is a new mutable list in dependency order.
      Service[] orderedServices = sortServices(services, true);
      return new ArrayList(Arrays.asList(orderedServices));
   }
    //---------------------------------------------------------------------------
    // public static Service[] sortServices (Collection services, boolean dependencySortOrder)
    //---------------------------------------------------------------------------
    /**
     * This method sorts services.  
     *
     * @param services Collection of services
     * @param dependencySortOrder if set TRUE on output the list is sorted in
     * dependency order, otherwise by name ignoring case
     *
     * @return array of sorted services 
     */
    public static Service[] sortServices (Collection services, boolean dependencySortOrder)
    {

       // For the dependency sort, this array only fixes the length. The loop at the end overwrites
       // every slot.
       Service[] serviceArray = (Service[])services.toArray(new Service[services.size()]);

       if (dependencySortOrder)
       {
          /*
           *   Identify the services by giving them an index into the array 
           *   of services which is also reflected in their spot in the 
           *   adjacency matrix.
           */
          Map    name2service = new HashMap();
          // Both maps are keyed per call and hold only the services passed in.
          Map    service2index = new HashMap();

          // The service in the list at position n would be assigned an 
          // easy to reference integer identifier value.  This id would be 
          // reflected in its spot in the adjacency matrix
          {
             int i = 0;
             for (Iterator it = services.iterator(); it.hasNext();) {
                Service service = (Service)it.next();
                // A later service with the same name replaces an earlier one here, so a dependency
                // on that name resolves to the later service.
                name2service.put(service.getName(),service);
                // The boxed index is unboxed later in toMatrix and isDependentOn, so it must stay
                // an Integer.
                service2index.put(service,jdkHelper.makeInteger(i++));
             }
          }

          // Now define the adjacency matrix that represents which other services a 
          // given service depends on.

          boolean[][] m = toMatrix (services, name2service, service2index);

          // Compute the transitive closure of the edges that involve a service
          closure (m);

          // Each service is inserted in front of the first node in the list
          // that depends on it; if none does, it is appended at the end.

          // Keep a reference to the head of the list (this changes to the first 
          // node in dependency order)
          ServiceNode first = null;
          // first is the head in dependency order and last is the tail used for appends. Both stay
          // null until the first service is placed.
          ServiceNode last = null;

          // Each service is placed just before the first service already in the list that depends
          // on it, directly or through other services, or appended at the end if none does. For
          // input [A, B, C] where A depends on C and C depends on B, the closure also marks A on
          // B. A gives [A]. B goes before A, giving [B, A]. C skips B, which does not depend on
          // it, and goes before A, giving [B, C, A].
          for (Iterator it = services.iterator(); it.hasNext();) {
             boolean inserted = false;  // Did this service get placed prior to a dependency
             Service service = (Service)it.next();
             ServiceNode current = first;

             // previous is the node just before current.
             ServiceNode previous = null;

             // The walk stops at the first dependent node, so a service always ends up ahead of
             // every node after that point. Nodes before that point do not depend on it.
             while(current!=null) {
               if (isDependentOn(current.service,service,m,service2index))
               {
                   // Link the new node in before the dependent one.
                   ServiceNode node = new ServiceNode(service,current);
                   if (previous!=null) 
                      previous.next = node;
                   else 
                      first = node;
                   
                   inserted = true;
                   break;
                }
                previous = current;
                current = current.next;
             }
             
             // An insertion always lands before an existing node, so the tail only moves on an
             // append. That is why last is updated here and nowhere else.
             if (!inserted) {
                if (first==null) {
                    first = new ServiceNode(service);
                    last = first;
                }
                else 
                {
                    ServiceNode node = new ServiceNode(service);
                    last.next = node;
                    last = node;
                }
             }
          }

          // Every input service was either linked before a node or appended, each exactly once, so
          // walking the list refills serviceArray completely.
          int i = 0;
          for(ServiceNode current = first;
              current!=null;
              current = current.next) {
              serviceArray[i++] = current.service;
          }
          // Holds because the list has exactly one node per input service. It only fires when
          // assertions are enabled.
          assert i==serviceArray.length;
       }

       else
       {
          // Name order compares ignoring case. Arrays.sort on objects is stable, so names that
          // differ only in case keep their input order.
          serviceArray = (Service[])services.toArray(new Service[services.size()]);

          java.util.Arrays.sort(serviceArray, new Comparator()
                       {
                          public int compare (Object o1, Object o2)
                          {
                             Service s1 = (Service)o1;
                             Service s2 = (Service)o2;
                             return s1.getName().compareToIgnoreCase(s2.getName());
                          }
                       });
       }

       return serviceArray; // Return the sorted set of services.
    }

   /**
    * Used only to box the integer indexes in sortServices.
    */
   private static final JdkCompatibilityHelper jdkHelper = JdkCompatibilityHelperFactory.get();

   //---------------------------------------------------------------------------
   // private static boolean[][] toMatrix (Collection services, ...)
   //---------------------------------------------------------------------------
   /**
    *
    * Build and return an adjacency matrix that represents the relationships 
    * between services.
    */
   private static boolean[][] toMatrix (Collection services,
                                        Map name2service, 
                                        Map service2index)
   {
      // Row and column i belong to the i-th service in iteration order. This matches the index
      // assigned in sortServices only if the collection iterates in the same order both times, as
      // a List does.
      int size = services.size();
      boolean[][] m = new boolean[size][size];

      int i = 0;
      for (Iterator it = services.iterator(); it.hasNext(); ++i) {
         Service service = (Service)it.next();

         // Mark every known service that service i depends on.
         DependencyListType dl = service.getDependencyList();

         // m[i][j] true means service i depends on service j. A service without a dependency list
         // has an all-false row.
         if (dl!=null)
            for (Iterator jt = service.getDependencyList().getDependency().iterator(); 
                 jt.hasNext();) {
               Dependency dep = (Dependency)jt.next();
               // Dependencies naming a service outside this collection are skipped. When only
               // enabled services are ordered, dependencies on disabled ones have no effect.
               Service dependSvc = (Service)name2service.get(dep.getServiceName());
               if (dependSvc!=null) {
                  int j = ((Integer)service2index.get(dependSvc)).intValue();
                  m[i][j] = true;
               }
         }   
      }
      return m;
   }

   /**
    * True when s1 depends on s2. After closure this includes indirect dependencies. Both services
    * must be keys in service2index.
    */
   private static boolean isDependentOn (Service s1,
                                         Service s2,
                                         boolean[][] m,
                                         Map service2index) 
   {
      int i = ((Integer)service2index.get(s1)).intValue();
      int j = ((Integer)service2index.get(s2)).intValue();
      return m[i][j];
   }

   //---------------------------------------------------------------------------
   // private static void closure (boolean[][] m)
   //---------------------------------------------------------------------------
   /**
    *
    * Computes the transitive closure of the dependency matrix in place.
    */
   private static void closure (boolean[][] m)
   {
      // Transitive closure in place, in O(n^3). The intermediate index k must be the outermost
      // loop. With A on B and B on C, the pass with k = B sets m[A][C], so A also counts as
      // depending on C.
      int size = m.length;
      for (int k=0; k<size; ++k) {
         for (int i=0; i<size; ++i) {
               for (int j=0; j<size; ++j) {
                  // Entries only ever go from false to true. A cycle therefore throws no error; it
                  // marks each service in it as depending on the others and on itself, and the
                  // resulting order then follows the input order.
                  m[i][j] = m[i][j] || (m[i][k]&&m[k][j]);
               }
         }
      }
   }

   /**
    * A singly linked list node. next is null for the tail, and the two-argument form links a node
    * in front of an existing one.
    */
   private static class ServiceNode {
       Service service;
       ServiceNode next;
       ServiceNode (Service service, ServiceNode next) {
           this.service = service;
           this.next=next;
       }
       ServiceNode (Service service) {
           this.service = service;
       }
   }
}
