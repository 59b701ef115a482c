package mellano.epi.datamanager;

import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.reflect.Attribute;
import mellano.epi.reflect.BusinessObject;
import mellano.epi.reflect.Persistent;
import mellano.epi.util.ListSet;
import mellano.epi.xml.XmlWrapup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * A class that represents 1 data field mapping - when this mapping
 * takes place, value(s) from 1 side's attributes get mapped into
 * value(s) of the other side's attributes.
 */
public class ValueMap
implements XmlWrapup
{

	protected ValueMapKind mapKind = null; // Normal mapping, or 1 of specialty kinds
	private boolean mapsBizListAtr = false; // cached

	private Direction direction = null;	 // side1 --> side2 or vice-versa or both
	private Attribute[] bizAtrs = DataMap.ZERO_ATRS; // some could be data path atrs
	private Attribute[] bizAtrs_exclDataPathAtr = DataMap.ZERO_ATRS; // no null or data path atrs
	private Attribute[] intermediateAtrs = DataMap.ZERO_ATRS; // some could be data path atrs
	private Attribute[] intAtrs_exclDataPathAtr = DataMap.ZERO_ATRS; // no null or data path atrs

	private boolean bizClassMap = false; // no atrs on domain side
	protected boolean bizPKMap = false; // set for the pkMap kind
	private boolean intermediateClassMap = false; // no atrs on intermediate side
	protected boolean intermediatePKMap = false; // pkMap whose intermediate atr is declared by a BusinessObject
	private boolean endDataCalledOn = false; // is endData() called?

	// Applier method indexes per direction; -2 means unset:
	private int toBizMethodIndex = -2;
	private int toIntermediateMethodIndex = -2;

	// Performs the actual value transfer, dispatched by method index:
	private ValueMapApplier vmApplier = null;

	protected boolean inItrtvDMap = false; // objects to apply come wrapped in Object[]

	private boolean constraint = false; // false by default

	/**
	 * Creates an empty map, to be filled in through the setters and endData().
	 */
	public ValueMap()
	{
		mapKind = null;
		direction = null;
		bizAtrs = DataMap.ZERO_ATRS;
		bizAtrs_exclDataPathAtr = DataMap.ZERO_ATRS;
		intermediateAtrs = DataMap.ZERO_ATRS;
		intAtrs_exclDataPathAtr = DataMap.ZERO_ATRS;
		toBizMethodIndex = -2;
		toIntermediateMethodIndex = -2;
	}

	/**
	 * @param mapKind required
	 * @param dir required
	 * @param bizAtrs required (could be 0-length for class map)
	 * @param intermediateAtrs required (could be 0-length for class map)
	 * @param toBizMethodIndex at least -1 when mapping towards the biz side
	 * @param toIntermediateMethodIndex at least -1 when mapping towards the intermediate side
	 */
	public ValueMap(
		ValueMapKind mapKind, Direction dir, Attribute[] bizAtrs, Attribute[] intermediateAtrs,
		int toBizMethodIndex, int toIntermediateMethodIndex
	) {
		if (mapKind == null) {
			String msg = Msg.def.get(Msg.expInvArgCN, "mapKind");
			throw new IllegalArgumentException(msg);
		}
		if (dir == null) {
			String msg = Msg.def.get(Msg.expInvArgCN, "dir");
			throw new IllegalArgumentException(msg);
		}
		// Each index must be at least -1 only for the directions this map can run in; -2 means
		// unset and is accepted for the other index.
		if (dir == Direction.intermediateToBizCN && toBizMethodIndex < -1) {
			String msg = Msg.def.get(Msg.expInvArgCN, "toBizMethod");
			throw new IllegalArgumentException(msg);
		}
		if (dir == Direction.bizToIntermediateCN && toIntermediateMethodIndex < -1) {
			String msg = Msg.def.get(Msg.expInvArgCN, "toIntermediateMethod");
			throw new IllegalArgumentException(msg);
		}
		if (
			dir == Direction.bothCN &&
			(toIntermediateMethodIndex < -1 || toBizMethodIndex < -1)
		) {
			String msg = Msg.def.get(Msg.expInvArgsCN, "toIntermediateMethod, toBizMethod");
			throw new IllegalArgumentException(msg);
		}
		direction = dir;
		this.toBizMethodIndex = toBizMethodIndex;
		this.toIntermediateMethodIndex = toIntermediateMethodIndex;

		this.mapKind = mapKind;

		boolean noBizAtrs = bizAtrs == null || bizAtrs.length == 0;
		boolean noIntermediateAtrs = intermediateAtrs == null || intermediateAtrs.length == 0;
		// Every kind except classMapCN needs atrs on both sides, so the later code can read
		// element 0 of the intermediate atrs.
		if (mapKind != ValueMapKind.classMapCN && (noBizAtrs || noIntermediateAtrs)) {
			String msg = Msg.def.get(Msg.expInvArgsCN, "intermediateAtrs, bizAtrs");
			throw new EpiIllegalArgumentException(msg);
		}
		// A class map is only accepted in both directions.
		if (mapKind == ValueMapKind.classMapCN && dir != Direction.bothCN) {
			String msg = Msg.def.get(Msg.expInvArgsCN, "mapKind, dir");
			throw new EpiIllegalArgumentException(msg);
		}

		// These flags must be set before the setters below run, because the setters reject an
		// empty array unless the matching class-map flag is already true. endData() then
		// recomputes both flags from mapKind and direction.
		if (noBizAtrs && noIntermediateAtrs) {
			bizClassMap = intermediateClassMap = true;
		} else if (noBizAtrs) {
			bizClassMap = true;
			intermediateClassMap = false;
		} else if (noIntermediateAtrs) {
			bizClassMap = false;
			intermediateClassMap = true;
		} else {
			bizClassMap = intermediateClassMap = false;
		}

		Attribute[] iAtrs;
		// The caller's arrays are copied, so changing them afterwards does not affect this map.
		if (noIntermediateAtrs) {
			iAtrs = DataMap.ZERO_ATRS;
		} else {
			iAtrs = new Attribute [intermediateAtrs.length];
			System.arraycopy(intermediateAtrs, 0, iAtrs, 0, intermediateAtrs.length);
		}
		setIntermediateAtrs(iAtrs);

		Attribute[] bAtrs;
		if (noBizAtrs) {
			bAtrs = DataMap.ZERO_ATRS;
		} else {
			bAtrs = new Attribute [bizAtrs.length];
			System.arraycopy(bizAtrs, 0, bAtrs, 0, bizAtrs.length);
		}
		setBizAtrs(bAtrs);
		// All atrs and flags are in place here, so endData() can compute the cached flags.
		endData();
	}

	/**
	 * Computes the cached PK-map, class-map and list-atr flags; runs only once.
	 */
	public void endData()
	{
		// Runs once, so setter calls made after this point do not update the PK, class-map or
		// list-atr flags.
		if (endDataCalledOn) {
			return;
		}

		// setPKMapFlags() reads intermediateAtrs[0], so the intermediate atrs must be set before
		// this call for a pkMap.
		setPKMapFlags();
		setClassMapFlags();
		setMapsBizListAtr();

		endDataCalledOn = true;
	}

	public ValueMapKind getMapKind()
	{
		return mapKind;
	}

	/**
	 * @param mapKind mandatory
	 */
	public void setMapKind(ValueMapKind mapKind)
	{
		if (mapKind == null) {
			String msg = Msg.def.get(Msg.expInvArgCN, "mapKind");
			throw new EpiIllegalArgumentException(msg);
		}
		this.mapKind = mapKind;
	}

	public Direction getDirection()
	{
		return direction;
	}

	/**
	 * @param direction mandatory
	 */
	public void setDirection(Direction direction)
	{
		if (direction == null) {
			String msg = Msg.def.get(Msg.expInvArgCN, "direction");
			throw new IllegalArgumentException(msg);
		}
		this.direction = direction;
	}

	/**
	 * Alias for getBizAtrs().
	 */
	public Attribute[] getDomainAtrs()
	{
		return getBizAtrs();
	}

	/**
	 * Returns all biz atrs, including data path atrs.
	 */
	public Attribute[] getAllBizAtrs()
	{
		return bizAtrs;
	}

	/**
	 * @return the biz atrs without data path atrs (possibly of zero length)
	 */
	public Attribute[] getBizAtrs()
	{
		return bizAtrs_exclDataPathAtr;
	}

	/**
	 * Alias for setBizAtrs().
	 */
	public void setDomainAtrs(Attribute[] val)
	{
		setBizAtrs(val);
	}

	/**
	 * @param bizAtrs mandatory unless this is a biz class map
	 */
	public void setBizAtrs(Attribute[] bizAtrs)
	{
		// On a fresh no-arg instance the class-map flag is false, so an empty or null array is
		// rejected until the flag has been set.
		if ((bizAtrs == null || bizAtrs.length == 0) && !isBizClassMap()) {
			String msg = Msg.def.get(Msg.expInvArgCN, "bizAtrs");
			throw new EpiIllegalArgumentException(msg);
		}
		if (bizAtrs == null || bizAtrs.length == 0) {
			this.bizAtrs = DataMap.ZERO_ATRS;
			bizAtrs_exclDataPathAtr = DataMap.ZERO_ATRS;
		} else {
			this.bizAtrs = new Attribute [bizAtrs.length];
			System.arraycopy(bizAtrs, 0, this.bizAtrs, 0, bizAtrs.length);

			// Now, we'll need to cache 1 array that excludes data path atrs:
			List exclDPLst = new ArrayList();
			// Nulls and data path atrs are dropped and the order is kept. For example, [a, null,
			// dp, b] keeps 4 entries in the full array and [a, b] in the filtered one.
			for (int i = 0; i < bizAtrs.length; i++) {
				if (bizAtrs[i] != null) {
					if (!bizAtrs[i].isDataPath()) {
						exclDPLst.add(bizAtrs[i]);
					}
				}
			}//for

			bizAtrs_exclDataPathAtr = (Attribute[])exclDPLst.toArray(new Attribute[0]);
		}
	}

	/**
	 * Returns all intermediate atrs, including data path atrs.
	 */
	public Attribute[] getAllIntermediateAtrs()
	{
		return intermediateAtrs;
	}

	/**
	 * @return the intermediate atrs without data path atrs (possibly of zero length)
	 */
	public Attribute[] getIntermediateAtrs()
	{
		return intAtrs_exclDataPathAtr;
	}

	/**
	 * @param intermediateAtrs mandatory unless this is an intermediate class map
	 */
	public void setIntermediateAtrs(Attribute[] intermediateAtrs)
	{
		// Same rule as setBizAtrs(): empty input is only accepted once intermediateClassMap is
		// true.
		if ((intermediateAtrs == null || intermediateAtrs.length == 0) && !intermediateClassMap) {
			String msg = Msg.def.get(Msg.expInvArgCN, "intermediateAtrs");
			throw new EpiIllegalArgumentException(msg);
		}
		if (intermediateAtrs == null || intermediateAtrs.length == 0) {
			this.intermediateAtrs = DataMap.ZERO_ATRS;
			intAtrs_exclDataPathAtr = DataMap.ZERO_ATRS;
		} else {
			this.intermediateAtrs = new Attribute [intermediateAtrs.length];
			System.arraycopy(intermediateAtrs, 0, this.intermediateAtrs, 0, intermediateAtrs.length);

			// Now, we'll need to cache 1 array that excludes data path atrs:
			List exclDPLst = new ArrayList();
			for (int i = 0; i < intermediateAtrs.length; i++) {
				if (intermediateAtrs[i] != null) {
					if (!intermediateAtrs[i].isDataPath()) {
						exclDPLst.add(intermediateAtrs[i]);
					}
				}
			}//for

			intAtrs_exclDataPathAtr = (Attribute[])exclDPLst.toArray(new Attribute[0]);
		}
	}

	/**
	 * Alias for getMapsBizListAtr().
	 */
	boolean getMapsDomainListAtr()
	{
		return getMapsBizListAtr();
	}

	/**
	 * Cached flag: whether a biz atr is of an array or collection type.
	 */
	boolean getMapsBizListAtr()
	{
		return mapsBizListAtr;
	}

	/**
	 * Alias for setMapsBizListAtr().
	 */
	void setMapsDomainListAtr()
	{
		setMapsBizListAtr();
	}

	/**
	 * Sets the cached flag if any biz atr is of an array or collection type.
	 */
	void setMapsBizListAtr()
	{
		// Only the filtered atrs are checked, so a data path atr of a list type does not set the
		// flag.
		Attribute[] dmAtrs = getBizAtrs();
		if (dmAtrs == null || dmAtrs.length == 0) {
			return;
		}
		for (int i = 0; i < dmAtrs.length; i++) {
			Class atrType = dmAtrs[i].getType();
			// The match is exact, so a declared type such as ArrayList does not count; any array
			// type does.
			if (
				atrType.isArray() ||
				atrType == Collection.class ||
				atrType == List.class ||
				atrType == Set.class ||
				atrType == ListSet.class
			) {
					// The flag is never reset to false here, so a later call with non-list atrs
					// leaves it set.
					mapsBizListAtr = true;
					// can make an early exit from method
					return;
			}
		}
	}

	/**
	 * Alias for getToBizMethodIndex().
	 */
	public int getToDomainMethodIndex()
	{
		return getToBizMethodIndex();
	}

	/**
	 *  Similar to the "getToDomainMethodIndex()" call.
	 */
	public int getToBizMethodIndex()
	{
		return toBizMethodIndex;
	}

	/**
	 *  Alias for setToBizMethodIndex().
	 */
	public void setToDomainMethodIndex(int idx)
	{
		setToBizMethodIndex(idx);
	}

	public void setToBizMethodIndex(int methodIndx)
	{
		this.toBizMethodIndex = methodIndx;
	}

	public int getToIntermediateMethodIndex()
	{
		return toIntermediateMethodIndex;
	}

	public void setToIntermediateMethodIndex(int methodIndx)
	{
		this.toIntermediateMethodIndex = methodIndx;
	}

	/**
	 * Provides general access to the attributes, by side.
	 *
	 * @return the attributes from specified side
	 */
	Attribute[] getAtrs(Side side)
	{
		if (side == Side.bizCN) {
			return getBizAtrs();
		} else if (side == Side.intermediateCN) {
			return getIntermediateAtrs();
		}
		// Any other side, including null, is rejected.
		String msg = Msg.def.get(Msg.expInvArgCN, "side");
		throw new EpiIllegalArgumentException(msg);
	}

	/**
	 * Returns the applier that performs the value transfer.
	 */
	ValueMapApplier getValueMapApplier()
	{
		return vmApplier;
	}

	/**
	 * Sets the applier that performs the value transfer.
	 *
	 * @param vmApplier mandatory
	 */
	void setValueMapApplier(ValueMapApplier vmApplier)
	{
		if (vmApplier == null) {
			String msg = Msg.def.get(Msg.expInvArgCN, "vmApplier");
			throw new EpiIllegalArgumentException(msg);
		}
		this.vmApplier = vmApplier;
	}

	public boolean isConstraint()
	{
		return constraint;
	}

	public void setConstraint(boolean constraint)
	{
		this.constraint = constraint;
	}

	/**
	 * Alias for isBizClassMap().
	 *
	 * @return true if there are no atrs on the Business object side
	 */
	protected boolean isDomainClassMap()
	{
		return isBizClassMap();
	}

	/**
	 * @return true if there are no atrs on the Business object side
	 */
	protected boolean isBizClassMap()
	{
		return bizClassMap;
	}

	// Class-map flag of the target side of dir; for both directions,
	// true only if both sides are class maps.
	protected boolean isClassMap(Direction dir)
	{
		if (dir == Direction.bizToIntermediateCN) {
			return intermediateClassMap;
		} else if (dir == Direction.intermediateToBizCN) {
			return bizClassMap;
		}
		return (intermediateClassMap && bizClassMap);
	}

	/**
	 * Alias for isBizPKMap().
	 */
	public boolean isDomainPKMap()
	{
		return isBizPKMap();
	}

	/**
	 * Set in endData() call
	 */
	public boolean isBizPKMap()
	{
		return bizPKMap;
	}

	void setBizPKMap(boolean domainPKMap)
	{
		this.bizPKMap = domainPKMap;
	}

	/**
	 * Set in endData() call
	 */
	public boolean isIntermediatePKMap()
	{
		return intermediatePKMap;
	}

	void setIntermediatePKMap(boolean intermediatePKMap)
	{
		this.intermediatePKMap = intermediatePKMap;
	}

	protected boolean isIntermediateClassMap()
	{
		return intermediateClassMap;
	}

	void setClassMapFlags()
	{
		// For a class map, a side counts as a class map only when it has no atrs and the direction
		// targets it, or the direction is bothCN.
		if (mapKind == ValueMapKind.classMapCN) {
			if (
				bizAtrs.length == 0 &&
				(
					direction == Direction.intermediateToBizCN || direction == Direction.bothCN
				)
			) {
				bizClassMap = true;
			} else {
				bizClassMap = false;
			}
			if (
				intermediateAtrs.length == 0 &&
				(
					direction == Direction.bizToIntermediateCN || direction == Direction.bothCN
				)
			) {
				intermediateClassMap = true;
			} else {
				intermediateClassMap = false;
			}
		} else {
			bizClassMap = false;
			intermediateClassMap = false;
		}
	}

	protected void setPKMapFlags()
	{
		// A pkMap always marks the biz side. The intermediate side follows the declaring class of
		// the first intermediate atr, which may be a data path atr.
		if (mapKind == ValueMapKind.pkMapCN) {
			bizPKMap = true;

			// the intermediate side is a PK map only if its atr belongs to a BusinessObject
			Class cls = intermediateAtrs[0].getDeclaringClass();
			if (BusinessObject.class.isAssignableFrom(cls)) {
				intermediatePKMap = true;
			} else {
				intermediatePKMap = false;
			}
		} else {
			bizPKMap = false;
			intermediatePKMap = false;
		}
	}

	// PK-map flag of the target side of dir; for both directions,
	// true only if both sides are PK maps.
	protected boolean isPKMap(Direction dir)
	{
		if (dir == Direction.bizToIntermediateCN) {
			return intermediatePKMap;
		} else if (dir == Direction.intermediateToBizCN) {
			return bizPKMap;
		}
		return (bizPKMap && intermediatePKMap);
	}

	/**
	 * Marks the map as part of an iterative DataMap, whose objects come wrapped in Object[].
	 */
	void setInItrtvDMap(boolean inItrtvDMap)
	{
		this.inItrtvDMap = inItrtvDMap;
	}

	/**
	 * Applies this map from fromObj to toObj in the given direction
	 * (which must not be bothCN).
	 */
	public void apply(Object fromObj, Object toObj, Direction dir)
	throws DataMapException
	{
		if (fromObj == null) {
			String msg = Msg.def.get(Msg.expInvArgCN, "fromObj");
			throw new IllegalArgumentException(msg);
		}
		if (toObj == null) {
			String msg = Msg.def.get(Msg.expInvArgCN, "toObj");
			throw new IllegalArgumentException(msg);
		}
		// Only a single direction can be applied. A map declared bothCN can run either way, but is
		// applied one way per call.
		if (dir == null || dir == Direction.bothCN) {
			String msg = Msg.def.get(Msg.expInvArgCN, "dir");
			throw new IllegalArgumentException(msg);
		}
		applyNoArgChk(fromObj, toObj, dir);
	}

	/**
	 * Creates the target object of a PK map or class map from fromObj,
	 * in the given direction (which must not be bothCN).
	 */
	public Object applyPrimaryKeyMapOrClassMap(Object fromObj, Direction dir)
	throws DataMapException
	{
		if (fromObj == null) {
			String msg = Msg.def.get(Msg.expInvArgCN, "fromObj");
			throw new IllegalArgumentException(msg);
		}
		if (dir == null || dir == Direction.bothCN) {
			String msg = Msg.def.get(Msg.expInvArgCN, "dir");
			throw new IllegalArgumentException(msg);
		}
		// Only allowed when the target side of dir is a PK map or a class map.
		if (!isPKMap(dir) && !isClassMap(dir)) {
			String msg =
				Msg.def.get(
					Msg.expVMapWrongTypeCN,
					mapKind.toString(),
					"applyPrimaryKeyMapOrClassMap"
				);
			throw new DataMapException(this, msg);
		}

		// Instance-factory method:
		try {
			// The applier is called without a target, so it must create and return the target
			// object.
			if (dir == Direction.intermediateToBizCN) {
				// toObj not set in this mapping type
				return vmApplier.apply(toBizMethodIndex, fromObj, null);
			} else {
				// toObj not set in this mapping type
				return vmApplier.apply(toIntermediateMethodIndex, fromObj, null);
			}
		} catch (Exception ex) {
			String msg = Msg.def.get(Msg.expCaughtCN, "ValueMapApplier.apply");
			throw new DataMapException(this, fromObj, msg, ex);
		}
	}

	/**
	 * Applies each non-null value map in turn.
	 */
	public static void apply(
		Object fromObj, Object toObj, Direction dir, ValueMap[] vMaps
	)
	throws DataMapException
	{
		if (fromObj == null) {
			String msg = Msg.def.get(Msg.expInvArgCN, "fromObj");
			throw new IllegalArgumentException(msg);
		}
		if (toObj == null) {
			String msg = Msg.def.get(Msg.expInvArgCN, "toObj");
			throw new IllegalArgumentException(msg);
		}
		if (dir == null || dir == Direction.bothCN) {
			String msg = Msg.def.get(Msg.expInvArgCN, "dir");
			throw new IllegalArgumentException(msg);
		}
		if (vMaps == null) {
			String msg = Msg.def.get(Msg.expInvArgCN, "vMaps");
			throw new IllegalArgumentException(msg);
		}
		// Null entries are skipped. The first failing map throws, and the maps after it are not
		// applied.
		for (int j = 0; j < vMaps.length; j++) {
			if (vMaps[j] != null) {
				vMaps[j].applyNoArgChk(fromObj, toObj, dir);
			}
		}
	}

	protected void applyNoArgChk(Object fromObj, Object toObj, Direction dir)
	throws DataMapException
	{
		// A one-way map rejects the opposite direction.
		if (direction != Direction.bothCN && direction != dir) {
			String msg =
				Msg.def.get(
					Msg.expVMapDirCN,
					dir.toString()
				);
			throw new DataMapException(this, msg);
		}
		int mthdIndx = -1;
		Object fromObjForApplier = fromObj, toObjForApplier = toObj;
		// In an iterative map the objects come as Object[] and element 0 is passed on. When the
		// biz side maps a list atr, the intermediate-side array is passed whole. A non-array
		// object throws ClassCastException before the try below, so it is not wrapped in a
		// DataMapException.
		if (dir == Direction.intermediateToBizCN) {
			mthdIndx = toBizMethodIndex;
			if (inItrtvDMap && mapsBizListAtr) {
				// unwrap the first element of the Object[]:
				toObjForApplier = ((Object[])toObj)[0];
			} else if (inItrtvDMap) {
				fromObjForApplier = ((Object[])fromObj)[0];
				toObjForApplier = ((Object[])toObj)[0];
			}
		} else {
			mthdIndx = toIntermediateMethodIndex;
			if (inItrtvDMap && mapsBizListAtr) {
				fromObjForApplier = ((Object[])fromObj)[0];
			} else if (inItrtvDMap) {
				fromObjForApplier = ((Object[])fromObj)[0];
				toObjForApplier = ((Object[])toObj)[0];
			}
		}

		// The check runs on the unwrapped target and before tracing, so a skipped map is neither
		// traced nor applied.
		if (!needToApply(dir, toObjForApplier)) {
			return;
		}
		try {
			// Tracing uses the objects as passed in, still wrapped. If the applier throws, the
			// second trace is not written.
			MapTracer.trace(this, fromObj, dir, false);
			vmApplier.apply(mthdIndx, fromObjForApplier, toObjForApplier);
			MapTracer.trace(this, toObj, dir, true);
		}
		catch (Exception ex) {
			String msg = Msg.def.get(Msg.expCaughtCN, "ValueMapApplier.apply");
			throw new DataMapException(this, fromObjForApplier, toObjForApplier, msg, ex);
		}
	}

	/**
	 * PK and class maps are never applied; otherwise a persistent biz target
	 * decides whether its atrs can be loaded.
	 */
	protected boolean needToApply(Direction dir, Object toObj)
	{
		// PK and class maps only build objects through applyPrimaryKeyMapOrClassMap(), so the
		// per-field path skips them.
		if (isPKMap(dir) || isClassMap(dir)) {
			return false;
		}
		if (!DataMap.checkAtrStatus) {
			return true;
		}
		if (dir == Direction.bizToIntermediateCN) {
			return true;
		}
		// canLoad() gets all biz atrs, including data path atrs, not the filtered array.
		if (Persistent.class.isAssignableFrom(toObj.getClass())) {
			return ((Persistent)toObj).canLoad(bizAtrs);
		} else {
			return true;
		}
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer("ValueMap[");
		// The full arrays are printed, so data path and null atrs appear here.
		for (int i = 0; i < bizAtrs.length; i++) {
			if (i > 0) { sb.append(", ");
}			sb.append(bizAtrs[i]);
		}
		if (direction == Direction.bizToIntermediateCN) {
			sb.append(" --> ");
		} else if (direction == Direction.intermediateToBizCN){
			sb.append(" <-- ");
		} else {
			// A null direction is also shown as both directions.
			sb.append(" <--> ");
		}
		for (int i = 0; i < intermediateAtrs.length; i++) {
			if (i > 0) { sb.append(", ");
}			sb.append(intermediateAtrs[i]);
		}
		sb.append("]");
		return sb.toString();
	}
}
