package mellano.epi.datamanager.query;

import mellano.epi.datamanager.DataMap;
import mellano.epi.datamanager.DataMapException;
import mellano.epi.datamanager.Direction;
import mellano.epi.datamanager.Intermediate;
import mellano.epi.datamanager.Side;
import mellano.epi.domains.EncodedStringType;
import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerCls;
import mellano.epi.reflect.Attribute;
import mellano.epi.reflect.CacheUtility;
import mellano.epi.reflect.Persistent;
import mellano.epi.reflect.PersistentQuery;
import mellano.epi.util.JdkCompatibilityHelperFactory;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * This class holds a query expression and supports methods to obtain an intermediate expression.
 *
 */
public class QueryExpression
{
    /**
     * Create a new QueryExpression object based on the specified query pattern.
     * The expression are initially parsed and validated based on the specified Class
     * @param cls	Is the primary class for the query expression
     * @param xpr	Is the query expression to use on DataMap selection
     * @see #QueryExpression(Class)
     */
    public QueryExpression(Class cls, String xpr) throws QueryExpressionException
    {
		if (log.canLogDebug())
		{
			log.debug("QueryExpressiom(Class,String)");
		}

        // Both arguments are required; the message names the missing parameter.
        if( cls == null )
        {
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.expInvArgCN,"cls"));
        }

        if( xpr == null )
        {
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.expInvArgCN,"xpr"));
        }

        this.queryClass = cls;
        this.xpr = xpr;
        // A null parse result leaves bizAttrib null, and getIntermediateExpression then returns
        // null.
        bizRoot = (new QueryExpressionParser(xpr)).parse();
        if( bizRoot != null )
            bizAttrib = validateAttributes(bizRoot);
    }

    /**
     * Creates an empty QueryExpression object for the specified class.
     * @param cls	Is the primary class for the query expression
     * @see #QueryExpression(Class, String)
     */
    public QueryExpression(Class cls)
    {
		if (log.canLogDebug())
		{
			log.debug("QueryExpression(Class)");
		}

        if( cls == null )
        {
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.expInvArgCN,"cls"));
        }
        // xpr, bizRoot and bizAttrib stay null, so getIntermediateExpression returns null for this
        // object.
        this.queryClass = cls;
    }

    /** Returns the primary class for the query expression. */
    public Class getQueryClass() { return queryClass; }

    /** Returns the query expression originally specified via a string passed into the QueryExpression ctor */
    public String getQueryExpression() { return xpr; }

    /** Gets all the domain attributes referenced by this query - all attributes of the expression. */
    public Attribute[] getDomainAttributes()
    {
        // The same array as getBizAttributes, not a copy; it is null when nothing was parsed.
        return bizAttrib;
    }

    /** Gets all the business attributes referenced by this query - all bizObject attributes of the expression. */
    public Attribute[] getBizAttributes()
    {
        return bizAttrib;
    }

    /**
     * Uses the specified DataMap to generate an intermediate expression based on the queryObj.
     * @param queryObj  a prototype object used to specify the non-null attribute values used by the query.
     * @param dataMap   the data map to use to generate the intermediate expression
     * @return A QueryNode that represents the root of the broken down intermediate expression
     * @throws QueryExpressionException On any query expression error
     */
    public synchronized QueryNode getIntermediateExpression(Persistent queryObj, DataMap dataMap)
        throws QueryExpressionException
    {
        // Synchronized because each call rebuilds the shared intermediateRoot field, which
        // combineGroupedAttributes may replace during the walk.
        if( bizRoot == null )
            return null;

        // build the root
        // Note: the Left and Right nodes (if any) of the bizRoot
        // are copied by reference to the intermediateRoot
        // this is okay since we are not changing the nodes like we do in the
        // nodes below.
        intermediateRoot = new QueryNode(bizRoot, true);

        // now walk the linked list
        for( QueryNode curNode = intermediateRoot.getFirstNode();
            curNode != null; curNode = curNode.getNextNode() )
        {
            // Type 2 nodes name an attribute of queryClass, as validateAttributes shows. Each is
            // translated to its intermediate attribute, and its sibling receives the mapped value.
            // Type 0 nodes are operators.
            if( curNode.getExprInfo().getType() == QueryExpressionType.fieldEnumValCN )
            {
                Intermediate intObj = null;
                try
                {
                    // A fresh intermediate object is created for every attribute node, so the
                    // DataMap's intermediate class needs an accessible no-argument constructor.
                    intObj = (Intermediate) dataMap.getClass(Side.intermediateCN).newInstance();
                }
                catch(InstantiationException ie)
                {
                    throw new QueryExpressionException(ie.toString(), ie);
                }
                catch(IllegalAccessException iae)
                {
                    throw new QueryExpressionException(iae.toString(), iae);
                }

                QueryNode sibling = curNode.getSibling();
                // Every attribute node must have a sibling holding the value it is compared with.
                if( sibling == null )
                {
                    throw new QueryExpressionException(Msg.def.get(Msg.expNoNodeCN,curNode.getExprInfo().getExpression()));
                }
                ExpressionInfo sibExpr = sibling.getExprInfo();

                // get the attribute for this node
                Attribute atr = curNode.getExprInfo().getAttribute();
                Attribute []queryAttrAr = new Attribute[] { atr };

                // get the mappings from the DataMap for the selected attrib
                Attribute []intAtrs = dataMap.getMappedAttributes(queryAttrAr, Side.bizCN,
                        Direction.bizToIntermediateCN);
                // An attribute with no intermediate mapping cannot be queried.
                if( intAtrs.length == 0 )
                {
                    throw new QueryExpressionException(Msg.def.get(Msg.expUnmappedAtrCN,curNode.getExprInfo().getExpression()));
                }

                // check to make sure if the business attribute is mapped to other intermediate objects
                // that all other bizObjects that map to the same members are all grouped
                Attribute []domAtrs = dataMap.mapsAttributes(queryAttrAr, Side.bizCN, Direction.bizToIntermediateCN);
                // if the list expand to whole, just use those attributes
                if( domAtrs.length > queryAttrAr.length )
                    queryAttrAr = combineGroupedAttributes(curNode, domAtrs, queryObj);
                else
                {
                    // Single attribute: the sibling's value is written into queryObj so that
                    // dataMap.map can carry it over to intObj.
                    setAttribute(atr, queryObj, sibling);
                }

                // now do the mapping
                try
                {
                    // The values copied into intObj here are read back below through the
                    // intermediate accessors.
                    dataMap.map(queryObj, intObj, queryAttrAr, Side.bizCN,
                        Direction.bizToIntermediateCN,
                        false);
                }
                catch(DataMapException dme)
                {
                    throw new QueryExpressionException(dme.toString(), dme);
                }

                // setup the QueryNode array for one mapped attribute or a oneToMany of attributes
                QueryNode []mappingNodes = new QueryNode[1];
                // For one-to-many mappings, addMultiMappedNodes returns one node per entry of
                // intAtrs, in the same order, so mappingNodes[i] pairs with intAtrs[i].
                mappingNodes[0] = curNode;
                if( intAtrs.length > 1 )
                    mappingNodes = addMultiMappedNodes(intAtrs, curNode);

                // now walk the mapped attributes and setup each QueryNode with the attribute and
                // value setup by the DataMap
                int max = intAtrs.length;
                for (int i=0; i < max; i++)
                {
                    // curNode is reused, so the outer walk resumes from the last mapped node
                    // rather than the original one.
                    curNode = mappingNodes[i];
                    curNode.getExprInfo().setAttribute(intAtrs[i]);

                    sibling = curNode.getSibling();
                    if( sibling == null )
                    {
                        throw new QueryExpressionException(Msg.def.get(Msg.expNoNodeCN,curNode.getExprInfo().getExpression()));
                    }
                    sibExpr = sibling.getExprInfo();
                    sibExpr.setAttribute(intAtrs[i]);

                    // now get the expression for this sibling
                    Object intExprObj = intAtrs[i].getAccessor().get(intObj);
                    // if the object is a date class, convert to sql.date class
                    if( intExprObj instanceof java.util.Date )
                    {
                        // convert to a sql date for intermediate queries
                        java.util.Date tempDate = (java.util.Date) intExprObj;
                        // The value is rendered through java.sql.Date.toString as yyyy-mm-dd,
                        // dropping the time of day, and the sibling's type becomes 6.
                        intExprObj = new java.sql.Date(tempDate.getTime());
                        sibExpr.setType(QueryExpressionType.dateEnumValCN);
                    }

                    // A null mapped value leaves the sibling expression null.
                    sibExpr.setExpression(intExprObj == null ? null : intExprObj.toString());
                }
            }
            else if( curNode.getExprInfo().getType() == QueryExpressionType.operatorEnumValCN )
                setIntermediateOperator(curNode);
        }

        return intermediateRoot;
    }

    /***************************************************************************************************
     * Private members
     ***************************************************************************************************
     */
    private static final Log        log = LogManagerCls.findLog(QueryExpression.class);
    private QueryNode   bizRoot   = null;
    private QueryNode   intermediateRoot  = null;
    private Attribute[] bizAttrib = null;

    private Class       queryClass;
    private String      xpr;

    // validate the business attributes and assign attributes to the bizRoot QueryNodes
    private Attribute[] validateAttributes(QueryNode root)
        throws QueryExpressionException
    {
        // Collected in a set, so an attribute named twice appears once and the returned order is
        // unspecified.
        Set attribSet = new HashSet();
        //set the attributes
        for( QueryNode curNode = root.getFirstNode();
            curNode != null; curNode = curNode.getNextNode() )
        {
            ExpressionInfo info = curNode.getExprInfo();
            if( info.getType() == QueryExpressionType.fieldEnumValCN )
            {
                // now validate attributes
                // first check if the attribute is valid
                Attribute attrib = Attribute.getAttribute(queryClass, info.getExpression());
                // An unknown attribute name on queryClass makes the constructor fail.
                if( attrib == null )
                    throw new QueryExpressionException(Msg.def.get(Msg.expAttribNotFoundCN,info.getExpression(),queryClass.getName()));
                attribSet.add(attrib);
                info.setAttribute(attrib);
            }
        }

        return (Attribute[]) attribSet.toArray(new Attribute[0]);
    }

    // private method to manually set the attribute for "queryObj" with the objects based on the
    // attribute set in the Node
    private void setAttribute(Attribute atr, Persistent queryObj, QueryNode curNode)
        throws QueryExpressionException
    {
        // first setup the attribute based on the expression set in the node
        ExpressionInfo exprInfo = curNode.getExprInfo();
        String expr = exprInfo.getExpression();
        // Starts as the raw expression text; each case below replaces it with a typed value.
        Object setObj = expr;

        Class atrClass = atr.getType();
        switch(exprInfo.getType())
        {
            // Type 3: the left node holds a primary key. The referenced object is fetched by that
            // key and set on queryObj, and the left node is tagged with the key attribute.
            case QueryExpressionType.pk_valueEnumValCN:
            {
                // find the objects by primary key
                String key = curNode.getLeftNode().getExprInfo().getExpression();
                // find the key type
                // 1st find the attributes primary key
                Attribute pkAtr = Attribute.getPrimaryKeyAttribute(atrClass);

                // now setup the keyType for lookup
                Object pkVal = getObjectFromType(key, pkAtr.getType(), curNode.getLeftNode().getExprInfo());

                setObj = CacheUtility.findByPrimaryKey(atrClass, (Serializable) pkVal);
                atr.getAccessor().set(queryObj, setObj);

                // setup the left nodes attribute
                curNode.getLeftNode().getExprInfo().setAttribute(pkAtr);
                break;
            }

            // Type 4 holds a QueryConstant whose value is the expression id. For a boolean
            // attribute, Boolean.valueOf turns "true" into true and "false" or "unknown" into
            // false.
            case QueryExpressionType.constantEnumValCN:
            {	// the expression string is set as is, except for booleans and null
                QueryNode sibling = curNode.getSibling();
                String member = null;
                if( sibling != null )
                    member = sibling.getExprInfo().getExpression();
                // handle special conversions
                if( atrClass.equals(boolean.class) )
                    setObj = Boolean.valueOf(expr);
                // The null constant overrides any conversion made above, including the boolean
                // one.
                if( exprInfo.getId() == QueryConstant.nullCN.getValue() )
                    setObj = null;

                // now determine if the attribute is a primary key - if so set the key
                PersistentQuery persistentQuery = (PersistentQuery) queryObj;
                // The primary key goes through setPrimaryKey and may never be null.
                if( persistentQuery.getPrimaryKeyAttribute().equals(atr) )
                {
                    if( setObj == null )
                        throw new QueryExpressionException(Msg.def.get(Msg.expPKNullCN,member));
                    else
                        persistentQuery.setPrimaryKey((Serializable) setObj);
                }
                else
                {
                    // Primitive and Enum attributes cannot take null; the error names the compared
                    // member.
                    boolean fPrimitive = atrClass.isPrimitive();
                    // if we can't set a null primitive or enumeration
                    if( setObj == null &&
                        (fPrimitive || mellano.epi.reflect.Enum.class.isAssignableFrom(atrClass)))
                    {
                        if( fPrimitive )
                            throw new QueryExpressionException(Msg.def.get(Msg.expPrimNullCN,member));
                        else
                            throw new QueryExpressionException(Msg.def.get(Msg.expEnumNullCN,member));
                    }
                    atr.getAccessor().set(queryObj, setObj);
                }
                break;
            }

            // Type 5: the literal is converted to the attribute's declared type.
            case QueryExpressionType.stringEnumValCN:
            {
                setObj = getObjectFromType(expr, atrClass, exprInfo);

                PersistentQuery persistentQuery = (PersistentQuery) queryObj;
                if( persistentQuery.getPrimaryKeyAttribute().equals(atr) )
                    persistentQuery.setPrimaryKey((Serializable) setObj);
                else
                    atr.getAccessor().set(queryObj, setObj);
                break;
            }

            default:
            {
                throw new QueryExpressionException("Unexpected QueryType: "
                                                      + QueryExpressionType.valueOf(exprInfo.getType()).toString());
            }
        }
    }

   	/**
   	 * Numbers are parsed with the wrapper valueOf methods, so bad text raises
   	 * NumberFormatException unwrapped. char takes the first character, so an empty key fails.
   	 * Boolean.valueOf yields true only for "true" in any case.
   	 */
   	private Object getObjectFromType(String key, Class type, ExpressionInfo exprInfo)
        throws QueryExpressionException
    {
        if( type.isPrimitive() )
        {
            if (type.equals(boolean.class))
                return Boolean.valueOf(key);
            if (type.equals(char.class))
                return JdkCompatibilityHelperFactory.get().makeCharacter(key.charAt(0));
            if (type.equals(byte.class))
                return Byte.valueOf(key);
            if (type.equals(short.class))
                return Short.valueOf(key);
            if (type.equals(int.class))
                return Integer.valueOf(key);
            if (type.equals(long.class))
                return Long.valueOf(key);
            if (type.equals(float.class))
                return Float.valueOf(key);
            if (type.equals(double.class))
                return Double.valueOf(key);

            throw new QueryExpressionException(Msg.def.get(Msg.expUnknownTypeCN,type.toString()));
        }

        // isAssignableFrom matches the wrapper and all its supertypes, so an attribute typed
        // Object, Serializable or Comparable takes the first branch it fits (here Boolean), and
        // Number takes Byte.
        if( type.isAssignableFrom(Boolean.class) )
        {
            return Boolean.valueOf(key);
        }

        if (type.isAssignableFrom(Character.class))
            return JdkCompatibilityHelperFactory.get().makeCharacter(key.charAt(0));

        if( type.isAssignableFrom(Byte.class) )
        {
            return Byte.valueOf(key);
        }

        if( type.isAssignableFrom(Short.class) )
        {
            return Short.valueOf(key);
        }

        if( type.isAssignableFrom(Integer.class) )
        {
            return Integer.valueOf(key);
        }

        if( type.isAssignableFrom(Long.class) )
        {
            return Long.valueOf(key);
        }

        if( type.isAssignableFrom(Float.class) )
        {
            return Float.valueOf(key);
        }

        if( type.isAssignableFrom(Double.class) )
        {
            return Double.valueOf(key);
        }

        if( type.isAssignableFrom(String.class) )
        {
            return key;
        }

        if( type.isAssignableFrom(java.util.Date.class) )
        {
            // The key must be in yyyy-[m]m-[d]d form accepted by java.sql.Date.valueOf, or
            // IllegalArgumentException is thrown; the result is midnight local time.
            return new java.util.Date(java.sql.Date.valueOf(key).getTime());
        }

        if( mellano.epi.reflect.Enum.class.isAssignableFrom(type))
        {
            try
            {
                // The enum class must declare a public static valueOf(String); any failure,
                // including an unknown name, is wrapped.
                Method method = type.getMethod("valueOf", new Class[] {String.class});
                return method.invoke (null, new Object[] { key } );
            }
            catch( Exception e )
            {
                String msg = Msg.def.get(Msg.expSetAtrEnumCN,type.toString());
                throw new QueryExpressionException(msg, e);
            }
        }

        if( EncodedStringType.EncodedString.class.isAssignableFrom(type))
        {
            try
            {
                // go up one level to the declaring class for the encoded string
                Class declaredClass = type.getDeclaringClass();
                // retrieve the definition which is a static member "def" of the declaring class
                Field field = declaredClass.getField("def");
                EncodedStringType esType = (EncodedStringType) field.get(null);
                return esType.findByCode(key);
            }
            catch( Exception e )
            {
                String msg = Msg.def.get(Msg.expSetAtrEncodedStrCN,type.toString());
                throw new QueryExpressionException(msg, e);
            }
        }

        // Persistent types are accepted only when exprInfo is of type 3, and then yield null.
        if( type.isAssignableFrom(Persistent.class) )
        {
            if( exprInfo.getType() != QueryExpressionType.pk_valueEnumValCN )
            {
                String msg = Msg.def.get(Msg.expInvExprTypeForPersistCN,
                    String.valueOf(exprInfo.getType()),type.toString());
                throw new QueryExpressionException(msg);
            }

            return null;
        }

        String msg = Msg.def.get(Msg.expInvAtrTypeCN,type.toString());
        throw new QueryExpressionException(msg);
	}

    /**
     * Replaces operator ids with the text used by intermediate queries: 7 becomes "and", 8 "or", 0
     * "not", 1 "=". A comparison against the null constant becomes "is" or "is not". Other ids
     * keep their expression.
     */
    private void setIntermediateOperator(QueryNode curNode)
    {
        String operator = null;
        ExpressionInfo exprInfo = curNode.getExprInfo();
        switch( exprInfo.getId() )
        {
            case QueryOperator.andEnumValCN:
            {
                operator = "and";
                break;
            }

            case QueryOperator.orEnumValCN:
            {
                operator = "or";
                break;
            }

            case QueryOperator.notEnumValCN:
            {
                operator = "not";
                break;
            }

            case QueryOperator.equalEnumValCN:
            {
                // No break: "=" continues into the null-constant check shared with id 2.
                operator = "=";
            }

            // this is the case when = falls to below
            case QueryOperator.notequalEnumValCN:
            {
                // Requires a right node; a comparison with the null constant (type 4) is
                // rewritten.
                ExpressionInfo rNodeInfo = curNode.getRightNode().getExprInfo();
                // is this a null check for a persistent class or embedded attribute
                if( rNodeInfo.getType() == QueryExpressionType.constantEnumValCN &&
                    rNodeInfo.getId() == QueryConstant.nullEnumValCN )
                {
                    if( exprInfo.getId() == QueryOperator.equalEnumValCN )
                        operator = "is";
                    else
                        operator = "is not";
                }

                break;
            }

            default:
            {
                break;
            }
        }

        if( operator != null )
            exprInfo.setExpression(operator);
    }

    // This method will combine nodes specified by its attributes and return an array of
    // the attributes in domAttrs - it will also set the attribute values for the combined
    // nodes on queryObj
    private Attribute[] combineGroupedAttributes(QueryNode curNode, Attribute[] domAtrs,
            Persistent queryObj)
        throws QueryExpressionException
    {
        QueryNode		searchNode;
        int				i, size;
        Attribute[]		queryAttrAr;
        QueryNode[]	combNodes;

        // lets first do some validation
        queryAttrAr = new Attribute[domAtrs.length];
        // check if the nodes can be combined
        combNodes = getCombiningNodes(curNode, domAtrs);

        // now walk through the other nodes to combine on the curNode
        size = domAtrs.length;
        // combNodes[i] pairs with domAtrs[i]. curNode is kept, and every other grouped comparison
        // is cut out along with the operator above it.
        for (i=0; i < size; i++)
        {
            searchNode = combNodes[i];
            QueryNode sibling = searchNode.getSibling();
            if( sibling == null )
            {
                throw new QueryExpressionException(Msg.def.get(Msg.expNoNodeCN,searchNode.getExprInfo().getExpression()));
            }

            queryAttrAr[i] = searchNode.getExprInfo().getAttribute();
            setAttribute(queryAttrAr[i], queryObj, sibling);

            // now reconnect the nodes to delete the combined node "searchNode"
            // the nodes are easier to reconnect at the top much easier so
            // lets go 2 levels up then go work down again
            if( curNode != searchNode )
            {
                // The operator above the comparison is dropped and its other branch takes its
                // place. If that operator was the root, the other branch becomes intermediateRoot.
                QueryNode removeNode = searchNode.getParentNode().getParentNode();
                QueryNode saveNode;

                // detach and save the sub tree
                if( removeNode.getLeftNode() == searchNode.getParentNode() )
                {
                    saveNode = removeNode.getRightNode();
                    removeNode.setRightNode(null);
                }
                else
                {
                    saveNode = removeNode.getLeftNode();
                    removeNode.setLeftNode(null);
                }

                // if this is the head node - reset
                if( removeNode == intermediateRoot )
                    intermediateRoot = saveNode;
                else
                {	// re attach the tree
                    if( removeNode.getParentNode().getLeftNode() == removeNode )
                    {
                        removeNode.getParentNode().setLeftNode(null);
                        removeNode.getParentNode().setLeftNode(saveNode);
                    }
                    else
                    {
                        removeNode.getParentNode().setRightNode(null);
                        removeNode.getParentNode().setRightNode(saveNode);
                    }
                }

                // allow gc to collect the old node and its branches
                removeNode.remove();
            }
        }

         return queryAttrAr;
    }

    // validate that we can combine the nodes in the array domAtrs into curNode
    // i.e. we must be able to navigate from the leaf node back to curNode
    // with the same operand into the node
    private QueryNode[] getCombiningNodes(QueryNode curNode, Attribute[] domAtrs)
        throws QueryExpressionException
    {
        QueryNode[]		searchNode;
        QueryNode		parentNode, grandparentNode;
        int				i, size, combOper;
        boolean				bFound;

        // Each grouped attribute must appear as an attribute node and have a parent. Its
        // grandparent must not be "or" (id 8), and all parents must carry the same operator id.
        searchNode = new QueryNode[domAtrs.length];
        combOper = 0;

        // now lets validate that all the nodes are valid to combine
        size = domAtrs.length;
        for (i=0; i < size; i++)
        {
            bFound = false;
            for (searchNode[i] = curNode.getFirstNode(); searchNode[i] != null;
                 searchNode[i] = searchNode[i].getNextNode())
            {
                if( searchNode[i].getExprInfo().getType() == QueryExpressionType.fieldEnumValCN )
                {
                    // Matched by name, so the first node naming the attribute is used.
                    bFound = searchNode[i].getExprInfo().getExpression().equals(domAtrs[i].getName());
                    if( bFound )
                        break;
                }
            }

            // then the attribute should have been found
            if( !bFound )
            {
                throw new QueryExpressionException(Msg.def.get(Msg.expReqGrpAttribCN,domAtrs[i].getName()));
            }

            // and each must have a parent
            parentNode =  searchNode[i].getParentNode();
            if( parentNode == null )
            {
                throw new QueryExpressionException(Msg.def.get(Msg.expAndGrpAttribCN,domAtrs[i].getName()));
            }

            // now check if its got a parent and it if it is not part of an "or" group
            grandparentNode =  parentNode.getParentNode();
            if( grandparentNode != null &&
                grandparentNode.getExprInfo().getId() == QueryOperator.orEnumValCN )
            {
                // note this rule can be enforced due to the combine only allowed on an attribute
                throw new QueryExpressionException(Msg.def.get(Msg.expAndGrpAttribCN,searchNode[i].getExprInfo().getExpression()));
            }

            // lets keep the combOper for future validations
            if( i == 0 )
                combOper = parentNode.getExprInfo().getId();
            else if( combOper != parentNode.getExprInfo().getId() )
            {
                throw new QueryExpressionException(Msg.def.get(Msg.expOperGrpIncCN,domAtrs[i].getName()));
            }
        }

        return searchNode;
    }

    // this method converts and or tree into a series of "and" operations to handle
    // one too many business attributes mapping
    private QueryNode[] addMultiMappedNodes(Attribute[] cons, QueryNode curNode)
        throws QueryExpressionException
    {
        // Example: A = v where A maps to X, Y, Z becomes (X = v and (Y = v and Z = v)). Only the
        // outermost "and" is parenthesized, and each v is filled in later by the caller.
        QueryNode[] newNodes = new QueryNode[cons.length];

        // so we know we have a sibling, and its parent is an Equal or Not Equal
        // what we are going to do here is change the curNode to an "and" and put
        // in two new nodes as the left and right children
        QueryNode curParent = curNode.getParentNode();
        if( curParent == null )
        {
            throw new QueryExpressionException(Msg.def.get(Msg.expNoNodeCN,curNode.getExprInfo().getExpression()));
        }

        ExpressionInfo compExpr = curParent.getExprInfo();
        // Only equal or not-equal comparisons (ids 1 and 2) can be split.
        if( compExpr.getId() != QueryOperator.equalEnumValCN &&
            compExpr.getId() != QueryOperator.notequalEnumValCN )
        {
            throw new QueryExpressionException(Msg.def.get(Msg.expInvOperOneToManyCN,compExpr.getExpression(),
                curNode.getExprInfo().getExpression()));
        }

        QueryNode insertNode;
        // first setup the initial first node to be an =
        setIntermediateOperator(curParent);

        // setup a constant expression for the ands
        ExpressionInfo andExpr = new ExpressionInfo("and", QueryExpressionType.operatorEnumValCN, QueryOperator.andEnumValCN);
        int max = cons.length;
        for (int i=0; i < max; i++)
        {
            curParent.setParenthesized(i == 0);
            insertNode = curParent;
            if( i + 1 < max )
            {
                // setup the parent as and and add 2 branches
                curParent.setExprInfo(new ExpressionInfo(andExpr));
                curParent.setLeftNode(null);
                curParent.setRightNode(null);

                // now setup its 2 branches
                insertNode = new QueryNode(new ExpressionInfo(compExpr));
                curParent.setLeftNode(insertNode);
                curParent.setRightNode(new QueryNode(insertNode,false));
                curParent = curParent.getRightNode();
            }

            // re-initialize the node and exp
            ExpressionInfo exprInfo = new ExpressionInfo(cons[i].getName(), QueryExpressionType.fieldEnumValCN);
            newNodes[i] = new QueryNode(exprInfo);
            insertNode.setLeftNode(newNodes[i]);
            // Empty type 5 placeholder; the caller writes the mapped value into it.
            exprInfo = new ExpressionInfo("", QueryExpressionType.stringEnumValCN);
            insertNode.setRightNode(new QueryNode(exprInfo));
        }

        return newNodes;
    }
}
