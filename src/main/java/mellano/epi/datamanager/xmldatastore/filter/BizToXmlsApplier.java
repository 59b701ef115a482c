/*
 * Converts between a single biz value and a TypedCollection of XML data on the intermediate
 * object, using _manager's bizToXmls and xmlsToBiz. One applier is cached for each converter
 * manager. Every entry point returns true, so XmlValueMap never falls back to the base map for
 * values it handles.
 */
package mellano.epi.datamanager.xmldatastore.filter;

import mellano.epi.datamanager.DataMapException;
import mellano.epi.datamanager.xmldatastore.XmlValueMap;
import mellano.epi.reflect.AttributeAccessor;
import mellano.epi.util.TypedCollection;

import java.util.HashMap;

public class BizToXmlsApplier extends XmlApplier {

	/**
	 * Shared cache keyed by converter manager, guarded by the synchronized getInstance.
	 */
	private static final HashMap objects = new HashMap();
	public static synchronized BizToXmlsApplier getInstance(XmlConverterManager converter) {
		BizToXmlsApplier filter = (BizToXmlsApplier) objects.get(converter);
		if (filter == null) {
			filter = new BizToXmlsApplier(converter);
			objects.put(converter, filter);
		}
		return filter;
	}
	protected BizToXmlsApplier (XmlConverterManager converter) {
		super(converter);
	}

	public boolean intermediateToDomain(XmlValueMap vm, Object fromObj, Object toObj) throws DataMapException {
		// A null object on either side is skipped, yet true still reports it as handled.
		if (fromObj == null || toObj == null) return(true);
			
		// Only the first declared attribute on each side is read.
		AttributeAccessor bizAtr = vm.getBizAtrs()[0].getAccessor();
		AttributeAccessor intAtr = vm.getIntermediateAtrs()[0].getAccessor();
		Object bizObj = _manager.xmlsToBiz(bizAtr, intAtr, fromObj, toObj);
		// The biz attribute is written only when the manager produced a non-null value.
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
		TypedCollection intObjs = _manager.bizToXmls(bizAtr, intAtr, fromObj, toObj);
		// A null collection leaves the intermediate attribute as it was, rather than clearing it.
		if (intObjs != null) intAtr.set(toObj, intObjs);
		return(true);
	}
		
	public boolean bizToIntermediate(XmlValueMap vm, Object fromObj, Object toObj) throws DataMapException {
		return(domainToIntermediate(vm, fromObj, toObj));
	}
		
}
