/*
 * Links one biz attribute with one intermediate attribute and runs the conversion between them in
 * the requested direction. init must be called once with a converter manager, which returns one
 * applier for each side. applyNoArgChk then tries the matching applier and falls back to the base
 * map only when that applier reports that it did not handle the value. isModifiable, hasApplier,
 * needToApply and setPKMapFlags read the map kind and direction held by the base class to decide
 * what may be written and what is skipped.
 */
package mellano.epi.datamanager.xmldatastore;

import mellano.epi.datamanager.DataMapException;
import mellano.epi.datamanager.Direction;
import mellano.epi.datamanager.Side;
import mellano.epi.datamanager.ValueMap;
import mellano.epi.datamanager.ValueMapKind;
import mellano.epi.datamanager.xmldatastore.filter.XmlApplier;
import mellano.epi.datamanager.xmldatastore.filter.XmlConverterManager;
import mellano.epi.management.ManagementException;
import mellano.epi.reflect.Attribute;

/**
* This is a value map which maps a single value to/from a biz object to/from
* an intermediate object.
* The xml appliers obtained from the converter manager do the conversion.
*/

public class XmlValueMap extends ValueMap {
	
	/**
	 * Set once by init; a second init call throws rather than replacing it.
	 */
	private XmlConverterManager _converter = null;
	
	/**
	 * Applier for biz-to-intermediate transfers, fetched for the intermediate side; the field
	 * below serves the opposite direction.
	 */
	private XmlApplier xmlApplierToInt = null;
	private XmlApplier xmlApplierToDmn = null;
	
	/**
	 * When a user filter is flagged for a side, isModifiable reports that side as not modifiable.
	 */
	private boolean isUserFilterToInt = false;
	private boolean isUserFilterToDmn = false;

	public boolean getIsUserFilterToInt() {
		return isUserFilterToInt;
	}
	public void setIsUserFilterToInt(boolean flag) {
		isUserFilterToInt =flag;
	}
	public boolean getIsUserFilterToDmn() {
		return isUserFilterToDmn;
	}
	public void setIsUserFilterToDmn(boolean flag) {
		isUserFilterToDmn = flag;
	}

	protected void init(XmlConverterManager converter) throws ManagementException {
		if (_converter != null) throw new ManagementException(Msg.def.get(6, "XmlValueMap.XmlConverterManager"));
		if (converter == null) throw new ManagementException(Msg.def.get(21, "converter"));
		_converter = converter;
					
		// Both appliers are fetched before hasApplier runs, because that check compares them
		// against the no-op applier.
		xmlApplierToInt = converter.setApplier(this, Side.intermediateCN);
		xmlApplierToDmn = converter.setApplier(this, Side.bizCN);
		// The error text is built from display() and the direction, so the mapping at fault can be
		// identified.
		if (!hasApplier()) throw new ManagementException(Msg.def.get(13, display(), getDirection().toString()));
	}
		
	public XmlConverterManager getConverter() {
		return _converter;
	}

	/**
	 * A true return from the applier means the value was handled and the base map is skipped. The
	 * Biz/Xml, Boolean and Byte appliers in this package return true on every path, so the
	 * fallback below runs only for appliers that return false.
	 */
	protected void applyNoArgChk(Object fromObj, Object toObj, Direction dir) throws DataMapException {
		if(dir == Direction.intermediateToBizCN) {
			if(xmlApplierToDmn.intermediateToBiz(this, fromObj, toObj)) 
				return;
		} else {
			if(xmlApplierToInt.bizToIntermediate(this, fromObj, toObj)) 
				return;
		}
		// When inItrtvDMap is set, the base map always receives arrays, even if a single object
		// came in.
		if(inItrtvDMap)
			iteratorApply(fromObj, toObj, dir);
		else 
			super.applyNoArgChk(fromObj, toObj, dir);
	}
	
	// Wraps single objects into arrays before delegating to the base map
    private void iteratorApply(Object fromObj, Object toObj, Direction dir) throws DataMapException {
		Object[] fromObjs;
		// An Object[] is passed through unchanged, while any other value, null included, becomes a
		// one-element array.
		if(fromObj instanceof Object[]) 
			fromObjs = (Object[])fromObj;
		else{
				fromObjs = new Object[1];
				fromObjs[0] = fromObj;
		}
		Object[] toObjs;
		if(toObj instanceof Object[]) 
			toObjs = (Object[])toObj;
		else{
			toObjs = new Object[1];
			toObjs[0] = toObj;
		}
		super.applyNoArgChk(fromObjs, toObjs, dir);
	}
	
	/**
	 * Only the first attribute on each side is shown, in the form declaring class, type and
	 * bracketed name. A side with no attributes prints as an empty string next to the arrow.
	 */
	public String display() {
		Attribute[] attrs = getBizAtrs();
		String dmnAtrStr = "";
		Attribute atr = null;
		if(attrs.length > 0) {
			atr = attrs[0];
			dmnAtrStr = atr.getDeclaringClass().getName() + "." + atr.getType() + " [" + atr.getName() + "]";
		}
		attrs = getIntermediateAtrs();
		String intAtrStr = "";
		if(attrs.length > 0) {
			atr = attrs[0];
			intAtrStr = atr.getDeclaringClass().getName() + "." + atr.getType() + " [" + atr.getName() + "]";
		}
		return getClass().getName() + ": " + dmnAtrStr + " <---> " + intAtrStr;
	}
	
	/**
	 * Example: toSide bizCN on a normal map with isUserFilterToDmn true returns false. Any map
	 * kind other than normal returns false for both sides.
	 */
	public boolean isModifiable(Side toSide) {
		if (toSide == Side.bizCN) {
            if (getMapKind() == ValueMapKind.normalCN && !getIsUserFilterToDmn()) {
				return(true);
            }
		} else {
            if (getMapKind() == ValueMapKind.normalCN && !getIsUserFilterToInt()) {
				return(true);
            }
		}
		return(false);
	}
	
	/**
	 * Map kinds other than normal always pass. A normal map needs, for each direction it covers,
	 * either a method index of zero or more or an applier other than the no-op one. For example,
	 * bothCN with getToBizMethodIndex() of -1 and a no-op biz applier fails.
	 */
	public boolean hasApplier() {
        if (getMapKind() == ValueMapKind.normalCN) {
            Direction dir = getDirection();
            if(dir == Direction.bizToIntermediateCN || dir == Direction.bothCN) {
                int indx = getToIntermediateMethodIndex();
                if(indx < 0 && xmlApplierToInt == XmlApplier.noopApplierCN)
                    return(false);
            }
            if(dir == Direction.intermediateToBizCN || dir == Direction.bothCN) {
                int indx = getToBizMethodIndex();
				if(indx < 0 && xmlApplierToDmn == XmlApplier.noopApplierCN)
                    return(false);
            }
		}
		return(true);
	}
	
    /**
     * Intermediate-to-biz writes are skipped for primary-key maps and class maps in that
     * direction; the other direction is always applied.
     */
    protected boolean needToApply(Direction dir, Object toObj) {
		if(dir == Direction.intermediateToBizCN) {
			return(!isPKMap(dir) && !isClassMap(dir));
		}
		return(true);
	}
		
	/**
	 * A primary-key map is marked as a key on both sides for bothCN, only on the intermediate side
	 * for bizToIntermediateCN, and only on the biz side for any other direction. Maps of any other
	 * kind clear both flags.
	 */
	protected void setPKMapFlags() {
        if (mapKind == ValueMapKind.pkMapCN ) {
			Direction dir = getDirection();
            if (dir == Direction.bothCN) {
				bizPKMap = true;
				intermediatePKMap = true;
            } else if (dir == Direction.bizToIntermediateCN ) {
				bizPKMap = false;
				intermediatePKMap = true;
            } else {
				bizPKMap = true;
				intermediatePKMap = false;
			}
        } else {
			bizPKMap = false;
			intermediatePKMap = false;
		}

	}
}
