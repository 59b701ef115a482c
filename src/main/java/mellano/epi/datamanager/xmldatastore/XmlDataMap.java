package mellano.epi.datamanager.xmldatastore;

import mellano.epi.datamanager.DataManagerException;
import mellano.epi.datamanager.DataManagerFactory;
import mellano.epi.datamanager.DataMap;
import mellano.epi.datamanager.DataMapException;
import mellano.epi.datamanager.Direction;
import mellano.epi.datamanager.Side;
import mellano.epi.datamanager.ValueMap;
import mellano.epi.datamanager.ValueMapKind;
import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerCls;
import mellano.epi.reflect.Attribute;
import mellano.epi.reflect.CacheUtility;
import mellano.epi.reflect.OnLoad;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A implementation of DataMap that supports XmlDataStore
 */

public class XmlDataMap extends DataMap {

    private static final Log log = LogManagerCls.findLog(XmlDataMap.class);

    private boolean isSelectFirst = false;

    /**
     * The body is empty. getOrCreate calls this before DataMap.findOrLoad, so overriding it is the
     * way to act before that load.
     */
    protected void suspendXA() {
        // not implemented
    }

    /**
     * The body is empty. It is called from a finally block after the load, including when the load
     * fails.
     */
    protected void resumeXA() {
        // not implemented
    }

    /**
     * Returns the object on the other side of this map for fromObj. From the intermediate side
     * with no PK map, a new temporary object is created on every call. With a PK map, an existing
     * object with the same key is returned, otherwise one is loaded. From any other side, a fresh
     * instance is always created.
     */
    public Object getOrCreate(Object fromObj) throws DataMapException {
        Side fromSide = getSide(fromObj);
        // An object that belongs to neither side of this map is rejected as an illegal argument,
        // not as a DataMapException.
        if (fromSide == null) {
            String msg = mellano.epi.datamanager.Msg.def.get(mellano.epi.datamanager.Msg.expInvArgCN, "fromObj");
            throw new EpiIllegalArgumentException(msg);
        }
        // A null class means the map names no class for the target side, so nothing can be
        // created.
        Class toCls = getClass(fromObj, fromSide);
        if (toCls == null) {
            throw new DataMapException(mellano.epi.datamanager.Msg.def.get(mellano.epi.datamanager.Msg.expDMapCalcClsCN, getName()));
        }
        Object toObj = null;
        if (fromSide == Side.intermediateCN) {
            ValueMap pkMap = getPKMap(fromSide);
            if (pkMap == null) {
                // no pk map defined => anyway create a business object.
                try {
                    // Temporary objects that implement OnLoad get their onLoad callback before
                    // being returned.
                    toObj = CacheUtility.createTemporary(toCls);
		    if (OnLoad.class.isInstance(toObj))
		      ((OnLoad)toObj).onLoad();
                    return toObj;
                }
                catch (DataManagerException e) {
                    String msg = mellano.epi.datamanager.Msg.def.get(mellano.epi.datamanager.Msg.expDMapCreateTempCN, toCls.getName(), getName());
                    throw new DataMapException(msg, e);
                }
            }
            // else, pk map is defined.
            Serializable pk = calculatePrimaryKey(fromObj, fromSide, pkMap);
            // A null key aborts the mapping instead of querying with null.
            if (pk == null) {
                throw new DataMapException(mellano.epi.datamanager.Msg.def.get(mellano.epi.datamanager.Msg.expDMapCalcPKCN));
            }
            try {
                // A hit returns at once, so findOrLoad runs only when the query finds nothing.
                toObj = DataManagerFactory.get().queryByPrimaryKey(toCls, pk);
                if (toObj != null) {
                    return toObj;
                }
            }
            catch(DataManagerException dme){
                throw new DataMapException(mellano.epi.datamanager.Msg.def.get(mellano.epi.datamanager.Msg.expRethrowCN, dme.toString()), dme);
            }
            // else, need to load an object of the same pk.
            try {
                // could cause recursive transactions
                // -- suspend XA during initial load
                suspendXA();
                // The finally block guarantees resumeXA runs even when findOrLoad throws, so the
                // suspend/resume calls always stay paired.
                toObj = DataMap.findOrLoad(toCls, pk);
            }
            finally {
                // resume XA after initial load
                resumeXA();
            }
        }
        else {
            try {
                // This needs an accessible no-arg constructor. Any failure, including one thrown
                // by the constructor, is rethrown as a DataMapException.
                toObj = toCls.newInstance();
            }
            catch (Exception exp) {
                throw new DataMapException(mellano.epi.datamanager.Msg.def.get(mellano.epi.datamanager.Msg.expRethrowCN, exp.toString()), exp);
            }
        }
        return toObj;
    }

    /**
     * Runs after the base class finishes setup. It drops a PK map that is not the natural key,
     * detects select first, aligns the direction and reorders both evaluation arrays.
     */
    public void endData() {
        super.endData();
        // An invalid map skips all of this, so isSelectFirst stays false and the value map order
        // is left as the base class built it.
        if (!isValid()) {
            return;
        }
        if ((bizPKMap != null) && !(bizPKMap.isBizPKMap())) {
            // in case primary key map is defined as the primary key
            // filter map has been added a new filter ("primaryKey")
            // the map is filter is still used for loading the object
            // But the map must be removed from the business primary map
            // cause it does not really represent the natural primary key of the
            // object
            bizPKMap = null;
        }

       	// The constraint arrays stay ZERO_ATRS for select first and when there are no iterator
       	// maps.
       	ValueMap[] itMaps = getIteratorMaps();
       	Attribute[] dmnConstraintAtrs=ZERO_ATRS;
       	Attribute[] intConstraintAtrs=ZERO_ATRS;
        //If there are no value maps and there is just one iterator definition 
        // then this indicates the select first operation. 
        if (itMaps.length == 1 && itMaps[0].getIntermediateAtrs().length == 0 && itMaps[0].getBizAtrs().length == 0) {
            if (log.canLogDebug()) {
                log.debug("XmlDataMap::" + getName() + " marked with the select first indicator.");
            }
            isSelectFirst = true;
        } else {
            // Only reached with zero iterator maps or with an iterator map that carries
            // attributes.
            if (itMaps.length > 0) {
	        //If the datamap contains iterators, in case of bi-directional mapping, 
	        //Iterator built upon direction of getIteratorMaps() [biz->int], 
	        //and iterator built from loading the intermediate object 
	        //[int->biz] must have the same direction.
	        //this section sets the map direction to the common direction
	        // of the non-iterator value maps, or to bothCN if they differ
	        ValueMap[] vms = getAllValueMaps();
	        // dir stays null when every value map is an iterator map, and then the direction is
	        // not changed. For example, maps of intermediateToBiz and intermediateToBiz give
	        // intermediateToBiz, while intermediateToBiz and bizToIntermediate give bothCN.
	        Direction dir = null;
	        for (int i = 0; i < vms.length; i++) {
	            ValueMap vm = vms[i];
	            if (vm.getMapKind() != ValueMapKind.iteratorCN) {
	                Direction vmDir = vm.getDirection();
	                if (vmDir == Direction.bothCN) {
	                    dir = Direction.bothCN;
	                    break;
	                }
	                if (dir == null) {
	                    dir = vmDir;//first time that we see direction
	                } else if (vmDir != dir) {//not the same direction
	                    dir = Direction.bothCN;
	                    break;
	                }
	                //continue if same direction
	            }
	        }
	        if (dir != null) {
	            setDirection(dir);
	        }
       		// Collects the distinct attributes of all iterator maps in first-seen order. Each
       		// contains check is linear.
       		List itrIntAttrs = new ArrayList();
       		List itrDmnAttrs =  new ArrayList();
       		for (int i=0;i<itMaps.length;i++){
       			ValueMap vm =  itMaps[i];
       			Attribute[] dmnAtrs = vm.getBizAtrs();
       			Attribute[] intAtrs = vm.getIntermediateAtrs();
       			for (int j=0;j<dmnAtrs.length;j++){
       			  if (!itrDmnAttrs.contains(dmnAtrs[j]))
       			      itrDmnAttrs.add(dmnAtrs[j]);
       			}
       			for (int j=0;j<intAtrs.length;j++){
       			  if (!itrIntAttrs.contains(intAtrs[j]))
       			      itrIntAttrs.add(intAtrs[j]);
       			}
       		}
       		// An empty list keeps the ZERO_ATRS default rather than a new empty array.
       		if  (itrIntAttrs.size()>0)
       		  intConstraintAtrs = (Attribute[])itrIntAttrs.toArray(new Attribute[itrIntAttrs.size()]);
       		if  (itrDmnAttrs.size()>0)
       		  dmnConstraintAtrs = (Attribute[])itrDmnAttrs.toArray(new Attribute[itrDmnAttrs.size()]);
       	    }
       	}
       	
        // Each side's order is constrained by the attributes of the opposite side of the iterator
        // maps.
        allValueMapsFromInt = sortByConstraints(allValueMapsFromInt, Side.intermediateCN, dmnConstraintAtrs,itMaps, Side.bizCN, Direction.intermediateToBizCN);
        allValueMapsFromBiz = sortByConstraints(allValueMapsFromBiz, Side.bizCN, intConstraintAtrs,itMaps, Side.intermediateCN, Direction.bizToIntermediateCN);
    }

    //returns a new eval order puting pkMap first 
    //and then  rest of value maps that contain loader atr dependencies 
    //then the value maps
    private ValueMap[] sortByConstraints(ValueMap[] originalVMs, Side side, 
    Attribute[] atrsFromOtherSide, ValueMap[] constraintMaps, 
    Side otherSide, Direction dir){
        //get pkMap 
        ValueMap pkMap = getPKMap(side);
        //identify attribute maps from the other side 
        ValueMap[] constVMs = getVMapsForAtrs(atrsFromOtherSide, otherSide, dir, 
             false, false, false, true);
        // Here the original array itself is returned, not a copy.
        if (pkMap == null &&  constraintMaps.length==0) {
            return originalVMs; //it already starts with the given calc order
        }
        //copy the original vms
        List vmsList = new ArrayList(Arrays.asList(originalVMs));
        //remove maps in the constraints vms list
        for (int i = 0; i < constraintMaps.length; i++) {
          // Iterator maps are taken out and never added back, and newVMs is sized after this
          // removal. List.remove drops only the first equal entry.
          vmsList.remove(constraintMaps[i]);
        }                
        //now add them back in the new original vm list
        ValueMap[] newVMs = new ValueMap[vmsList.size()];
        int index = 0;
        // The PK map goes first only if it is still in the list. A PK map that is also an iterator
        // map is not re-added.
        if (pkMap !=null && vmsList.remove(pkMap)) {
            newVMs[index] = pkMap;
            index++;
        }
	//remove the loader maps and add them at the end before the usual vms
        for (int i = 0; i < constVMs.length; i++) {
            // A loader map is placed only while it is still in the list, so nothing appears twice.
            // Example: original [A,P,B,C], iterator [B], PK map P and loader maps [C] give
            // [P,C,A].
            if (vmsList.remove(constVMs[i])) {
               newVMs[index] = constVMs[i];
               index++;
            }
            
        }
        //now append the rest of the vms
        for (int i = 0, n = vmsList.size(); i < n; i++, index++) {
            // The remaining maps keep their original relative order.
            newVMs[index] = (ValueMap)vmsList.get(i);
        }
        return newVMs;
    }

    /**
     * Always false until endData has run on a valid map.
     */
    public boolean isSelectFirst() {
        return isSelectFirst;
    }

}
