package mellano.epi.datamanager;

import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.reflect.Attribute;
import mellano.epi.reflect.PersistentQuery;

/**
 * this class is an extension of DataMap.
 * relational value maps are applied through a child relation data map,
 * and key mapping is delegated to a valueMapApplier implementing RelationalDataMapHelper.
 */
public class RelationalDataMap extends DataMap {
    /**
     * Must be set before endData(), which dereferences it without a null check.
     */
    private DataMap relationDataMap;
    private boolean indirectRelDMap = false;
	
	public RelationalDataMap()
	{
		relationDataMap=null;
	}
	/**
	* this method is overriden to be called at endData time of RelationMap building
	* it checks if the indirection should be used in map()
	*/
	public void endData()
	{
		super.endData();
		// The map is indirect when its intermediate class differs from the relation map's. The
		// flag is only ever set to true, never reset.
		if (!getIntermediateClass().equals(relationDataMap.getIntermediateClass()))
			indirectRelDMap=true;
	}
	public DataMap getRelationDataMap()
	{
		return relationDataMap;
	}
	public void setRelationDataMap(DataMap dMap)
	{
		 relationDataMap=dMap;
	}
	/**
	 * return the Attributes on a given side.
	 * if this is a direct datamap the biz attributes are the intermediate attrs of the relation data map
	 * @param atrs
	 * @param side
	 * @param whichWay
	 */
	public Attribute[] getMappedAttributes(Attribute [] atrs, Side side, Direction whichWay)
	{
		// For a direct map, biz-side attributes come from the relation map's intermediate side,
		// and the atrs argument is ignored.
		if ((side == Side.bizCN) && (!indirectRelDMap))
			return relationDataMap.getAttributes(Side.intermediateCN);
		else
			return super.getMappedAttributes(atrs, side, whichWay);
	}
	public Attribute[] map(Object fromObj, Object toObj, Attribute[] atrs, Side side, Direction dir) throws DataMapException {
    	return map(fromObj, toObj, atrs, side, dir, true);
    }
    public Attribute[] map(Object fromObj, Object toObj, Attribute[] atrs, Side side, Direction dir, boolean calcRtrn) 
    						throws DataMapException {
    	java.lang.Object[]	fromObjs = {fromObj};
    	java.lang.Object[]	toObjs = {toObj};
    	return map(fromObjs,toObjs,atrs,side,dir,calcRtrn); 
    }
	public Attribute[] map(Object[] fromObjs, Object[] toObjs, Attribute[] atrs, 
									Side side, Direction dir) throws DataMapException {
		return map(fromObjs, toObjs, atrs, side, dir, true);
	}
    public Attribute[] map(Object[] fromObjs, Object[] toObjs, Attribute[] atrs, 
    								Side side, Direction dir, boolean calcRtrn) throws DataMapException {
    	// Checks run in order: at least one source with a non-null first element, at least one
    	// target, non-null atrs and side, and a single direction rather than bothCN.
    	if (fromObjs == null || fromObjs.length == 0 || fromObjs[0] == null) {
			String msg = Msg.def.get(Msg.expInvArgCN, "fromObjs");
    		throw new EpiIllegalArgumentException(msg);
    	}
    	if (toObjs == null || toObjs.length == 0) {
			String msg = Msg.def.get(Msg.expInvArgCN, "toObjs");
    		throw new EpiIllegalArgumentException(msg);
    	} 
    	if (atrs == null) {
			String msg = Msg.def.get(Msg.expInvArgCN, "atrs");
    		throw new EpiIllegalArgumentException(msg);
	    }    
    	if (side == null) {
			String msg = Msg.def.get(Msg.expInvArgCN, "side");
    		throw new EpiIllegalArgumentException(msg);
    	}    
    	if (dir == null || dir == Direction.bothCN) {
			String msg = Msg.def.get(Msg.expInvArgCN, "whichWay");
    		throw new EpiIllegalArgumentException(msg);
	    }    
    	if (dir == Direction.intermediateToBizCN) {
    		// Intermediate-to-biz mapping needs exactly one target; the other direction needs
    		// exactly one source.
    		if (toObjs.length != 1) {
    			String msg = Msg.def.get(Msg.expInvArgCN, "toObjs");
    			throw new EpiIllegalArgumentException(msg);
    		}
    		// A PersistentQuery target does its own loading, so none of the value maps below are
    		// applied in that case.
    		if (toObjs[0] instanceof PersistentQuery) {
    			PersistentQuery obj = (PersistentQuery)toObjs[0];
    			return obj.load(this, fromObjs, atrs, side, calcRtrn);
    		}
    	} else {
	    	if (fromObjs.length != 1) {
	    		String msg = Msg.def.get(Msg.expInvArgCN, "fromObjs");
	    		throw new EpiIllegalArgumentException(msg);
	    	}
    	}
    	return mapObjectsNoChecks(fromObjs, toObjs, atrs, side, dir, calcRtrn);
    }
    
    public Attribute[] mapObjectsNoChecks(Object[] fromObjs, Object[] toObjs, Attribute[] atrs, 
									Side side, Direction dir, boolean calcRtn) throws DataMapException 
	{
    	ValueMap[] vMaps = getVMapsForAtrs(atrs, side, dir, false, false, false,false);
    	Attribute[] intAtrs = null;
		Object[] tmpDmObjs = null;
		// resumeXA runs in finally, so the transaction is resumed even when a value map throws.
		suspendXA();
		try {
			for (int i=0; i<vMaps.length; i++) {
				if (vMaps[i].getMapKind() == ValueMapKind.relationalCN) {
					if (dir == Direction.intermediateToBizCN) {
						// Relation objects are built once and shared by every relational value map
						// in this call.
						if (tmpDmObjs == null) {
			    			tmpDmObjs = relationDataMap.getOrCreate(fromObjs);
			    			intAtrs = relationDataMap.getAttributes(Side.intermediateCN);
			    			// Without an intermediate class map, the plain map is used without
			    			// computing return attributes; otherwise mapSmart is used.
			    			if (relationDataMap.getClassMap(Side.intermediateCN)==null){
			    				relationDataMap.map(fromObjs, tmpDmObjs, intAtrs, Side.intermediateCN, dir, false);
			    			} else {
			    				relationDataMap.mapSmart(fromObjs, tmpDmObjs, intAtrs, Side.intermediateCN, dir);
			    			}
			    		}
						// tmpDmObjs are relation2relation objects here
						vMaps[i].apply(tmpDmObjs, toObjs, dir);
					} else 
						if (tmpDmObjs == null){
							// In this direction only the first relational value map runs. Later
							// ones find tmpDmObjs already set and are skipped.
							tmpDmObjs=new Object[toObjs.length];
							
							vMaps[i].apply(fromObjs, tmpDmObjs, dir);
							if (side == Side.bizCN)
								intAtrs = super.getMappedAttributes(atrs, side, dir);
							else
								intAtrs = super.mapsAttributes(atrs, side, dir);
							// The temporary objects, one per target, are filled by the value map
							// and then mapped by the relation map into toObjs.
							relationDataMap.map(tmpDmObjs, toObjs, intAtrs, Side.intermediateCN, dir);
				    	}
				} else if (vMaps[i].getMapKind() == ValueMapKind.iteratorCN){
					// iterator value maps are not applied here
				} else {
					// An indirect map accepts only relational and iterator value maps; any other
					// kind throws DataMapException.
					if (indirectRelDMap) {
						/**
						 * #MESSAGE#76#
						 *	Value map {0} in relational map doesn't relation map kind.
						 **/
						// relation-map is 'indirect', only relational map kinds may be used
						String msg = Msg.def.get(Msg.expRDMapWithNormVMapCN,this.getName());
						throw new DataMapException(msg);
					} else {
						// other value maps are applied directly, only from intermediate to biz
						if (dir == Direction.intermediateToBizCN)
							vMaps[i].apply(fromObjs, toObjs, dir);
					}
				}
			}
		}
		finally {
			resumeXA();
		}
		// When no return is requested, the shared empty ZERO_ATRS is returned and no set
		// attributes are computed.
		if (!calcRtn) return DataMap.ZERO_ATRS;
		
		Side toSide;
		// The returned attributes are the ones set on the target side of the mapping direction.
		if (dir == Direction.intermediateToBizCN)
			toSide = Side.bizCN;
		else
			toSide = Side.intermediateCN;

    	return getVMapSetAtrs(vMaps, toSide, false);
    }


	void mapKeyAttribute(Intermediate src, Intermediate trg) throws DataMapException {
		// Key mapping needs valueMapApplier to implement RelationalDataMapHelper. Any exception it
		// throws is wrapped with its cause kept.
		if (!(valueMapApplier instanceof RelationalDataMapHelper))
			throw new DataMapException( Msg.def.get(Msg.expRDMapInvUseCN));
			/**
			 * #MESSAGE#75#
			 * 	Key Mapping is not supported by mapping helper
			 **/
		try {
			((RelationalDataMapHelper)valueMapApplier).mapKeyAttribute(src, trg);
		} catch (Exception ex) {
			throw new DataMapException( Msg.def.get(Msg.expRethrowCN,ex.toString()),ex);
			/**
			 * #MESSAGE#78#
			 * 	Unhandaled execption in key attribute mapping {0}
			 **/
		}
	}

	boolean isIndirectRelDMap() {
		return indirectRelDMap;
	}
}
