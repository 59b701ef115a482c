/*
 * Converts between a single biz value and a single XmlElement on the intermediate object. The
 * actual conversion is handed to _manager's bizToXml and xmlToBiz. getInstance caches one applier
 * for each converter manager in a static map, and the biz and intermediate entry points forward to
 * the domain-named methods that do the work.
 */
package mellano.epi.datamanager.xmldatastore.filter;

import mellano.epi.datamanager.DataMapException;
import mellano.epi.datamanager.xmldatastore.XmlValueMap;
import mellano.epi.reflect.AttributeAccessor;
import mellano.epi.xml.XmlElement;

import java.util.HashMap;

public class BizToXmlApplier extends XmlApplier {

	/**
	 * Keyed by converter manager and reached only through the synchronized getInstance, so two
	 * threads cannot create two appliers for the same manager.
	 */
	private static final HashMap objects = new HashMap();
	public static synchronized BizToXmlApplier getInstance(XmlConverterManager converter) {
		BizToXmlApplier filter = (BizToXmlApplier) objects.get(converter);
		if (filter == null) {
			filter = new BizToXmlApplier(converter);
			objects.put(converter, filter);
		}
		return filter;
	}
	protected BizToXmlApplier (XmlConverterManager converter) {
		super(converter);
	}

	public boolean intermediateToDomain(XmlValueMap vm, Object fromObj, Object toObj) throws DataMapException {
		// A null source or target counts as handled: nothing is written, and true still stops
		// XmlValueMap from falling back to the base map.
		if (fromObj == null || toObj == null) return(true);
			
		// Only the first attribute on each side is used, so the map needs at least one attribute
		// on both sides.
		AttributeAccessor bizAtr = vm.getBizAtrs()[0].getAccessor();
		AttributeAccessor intAtr = vm.getIntermediateAtrs()[0].getAccessor();
		Object bizObj = _manager.xmlToBiz(bizAtr, intAtr, fromObj, toObj);
		// A null conversion result leaves the biz attribute at its previous value.
		if (bizObj != null) bizAtr.set(toObj, bizObj);
		return(true);
	}
		
	public boolean intermediateToBiz(XmlValueMap vm, Object fromObj, Object toObj) throws DataMapException {
		return(intermediateToDomain(vm, fromObj, toObj));
	}
		
	public boolean domainToIntermediate(XmlValueMap vm, Object fromObj, Object toObj) throws DataMapException {
		if (fromObj == null || toObj == null) return(true);
			
		AttributeAccessor bizAtr = vm.getBizAtrs()[0].getAccessor();
		AttributeAccessor intAtr = vm.getIntermediateAtrs()[0].getAccessor();
		XmlElement intObj = _manager.bizToXml(bizAtr, intAtr, fromObj, toObj);
		// A null XmlElement leaves the intermediate attribute untouched.
		if (intObj != null) intAtr.set(toObj, intObj);
		return(true);
	}
		
	public boolean bizToIntermediate(XmlValueMap vm, Object fromObj, Object toObj) throws DataMapException {
		return(domainToIntermediate(vm, fromObj, toObj));
	}
		
}
