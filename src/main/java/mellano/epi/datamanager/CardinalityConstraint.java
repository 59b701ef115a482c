package mellano.epi.datamanager;

import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.reflect.Attribute;
import mellano.epi.reflect.Persistent;

import java.util.Collection;
import java.util.Iterator;

/**
 * Binds an object to a ConstraintType, an expression and the data map used to check them; a
 * constructed instance always has a non-null map.
 */
public class CardinalityConstraint
{
	private Persistent     onObj;
	private ConstraintType type;
	private String         expr;
	private DataMap        dMap;
	private Object         passback;
	private Object[]       bindParamsForCardinalityConstraint;

	/**
	 * @param obj
	 *            Object to be checked.
	 * @param type
	 *            ConstraintType.
	 * @param expr
	 *            Constraint expression; null is treated as empty.
	 * @param dMap
	 *            DataMap mapping the object, or null to pick a usable one.
	 * @param passback
	 *            Value handed back with a constraint failure.
	 * @param bindParamsForCardinalityConstraint
	 *            Parameters bound into the constraint expression.
	 */
	public CardinalityConstraint(	Persistent obj,
									ConstraintType type,
									String expr,
									DataMap dMap,
									Object passback,
									Object[] bindParamsForCardinalityConstraint)
	{
		// obj and type are required; a null one throws EpiIllegalArgumentException naming it.
		checkArguments(new Object[] { obj, type }, new String[] { "obj", "type" });

		if (expr == null)
		{
			expr = "";
		}
		this.passback = passback;
		// Must be set before the map checks below, which read onObj.
		onObj = obj;
		this.type = type;
		this.expr = expr;
		this.bindParamsForCardinalityConstraint = bindParamsForCardinalityConstraint;

		// A supplied map that fails the usability test is rejected, never swapped for another.
		if (dMap != null && mapUseableForCheckConstraint(dMap))
		{
			this.dMap = dMap;
		}
		else
		{
			if (dMap != null)
			{
				String msg = Msg.def.get(Msg.expDMapInvForConstraintCN, dMap.getName(), type.toString(), expr, obj.toString());
				throw new EpiIllegalArgumentException(msg);
			}
		}

		// Tests the parameter, so the search runs only when no map was supplied.
		if (dMap == null)
		{
			// No map given: use the first usable map of the object's class.
			Attribute[] atrs = new Attribute[0];
			Collection dMaps = DataMap.getDataMaps(obj.getClass(), atrs, Side.bizCN);

			for (Iterator it = dMaps.iterator(); it.hasNext();)
			{
				DataMap map = (DataMap) it.next();
								
				if (mapUseableForCheckConstraint(map))
				{
					this.dMap = map;
					break;
				}	
			}

			// Reached only when no map of the class qualifies.
			if (this.dMap == null)
			{
				String msg = Msg.def.get(Msg.expDMapNotExistForConstraintCN, type.toString(), expr, obj.toString());				
				throw new EpiIllegalArgumentException(msg);
			}
		}
	}

	/**
	 * Same as the six argument constructor, with no bind parameters.
	 */
	public CardinalityConstraint(	Persistent obj,
									ConstraintType type,
									String expr,
									DataMap dMap,
									Object passback)
	{
		// Passes an empty Attribute array, so the bind parameters are never null from this
		// constructor.
		this(obj, type, expr, dMap, passback, new Attribute[0]);
	}

	/**
	 * Overloads rather than overrides equals(Object), so collections still compare instances by
	 * identity; passback and bind parameters are ignored, and a null argument throws
	 * NullPointerException.
	 */
	public boolean equals(CardinalityConstraint cc)
	{
		if ( onObj.equals(cc.getOnObj()) 
				&& type.equals(cc.getType()) 
				&& expr.equals(cc.getExpr())
				&& dMap.getName().equals(cc.getMap().getName()))
		{
			return true;
		}
		return false;
	}

	public String toString()
	{
		return "CardinalityConstraint[ ConstraintType: " + type.toString()
				+ ", Constraint Expression: " + expr 
				+ ", Object checked: "+ onObj.toString() 
				+ ", Passback: " + passback 
				+ "]";
	}

	public Persistent getOnObj()
	{
		return onObj;
	}

	public void setOnObj(Persistent obj)
	{
		onObj = obj;
	}

	public ConstraintType getType()
	{
		return type;
	}

	public void setType(ConstraintType type)
	{
		this.type = type;
	}

	public String getExpr()
	{
		return expr;
	}

	public void setExpr(String expr)
	{
		this.expr = expr;
	}

	public DataMap getMap()
	{
		return dMap;
	}

	public void setMap(DataMap dMap)
	{
		this.dMap = dMap;
	}
	
	public Object[] getBindParamsForCardinalityConstraint()
	{
		return this.bindParamsForCardinalityConstraint;	
	}
	
	public Object getPassback()
	{
		return passback;
	}

	// internal test that args are not null
	private static void checkArguments(Object[] argObjs, String[] argNames)
	{
		for (int i = 0; i < argObjs.length; ++i)
		{
			if (argObjs[i] == null)
			{
				String msg = Msg.def.get(Msg.expInvArgCN, argNames[i]);
				throw new EpiIllegalArgumentException(msg);
			}
		}
	}

	// A map is usable if it maps the object's class, has constraint maps or a
	// primary key map, is not iterative and belongs to a managed data store.
	private boolean mapUseableForCheckConstraint(DataMap dMap)
	{		
		// The object's class must be assignable to the map's business class, or be the superclass
		// of a BusinessObject map's business class; at least one Side.bizCN constraint map, or a
		// Side.intermediateCN primary key map, is also required.
		if ((dMap.getBizClass().isAssignableFrom(onObj.getClass())
				|| dMap.mapsBizObj && dMap.getBizClass().getSuperclass() == onObj.getClass())
				&& (dMap.getConstraintMaps(Side.bizCN).length > 0
					|| dMap.getPKMap(Side.intermediateCN) != null
				)
				&& !dMap.isIterative()
				&& dMap.getDataStore() != null
				&& dMap.getDataStore().isManagedStore())
		{
			return true;
		}
		return false;
	}
}
