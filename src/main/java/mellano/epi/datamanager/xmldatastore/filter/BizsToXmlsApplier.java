/*
 * Converts between a collection of biz values and a TypedCollection of XML data on the
 * intermediate object, using _manager's bizsToXmls and xmlsToBizs. One applier is cached for each
 * converter manager. Each direction reads the first attribute on both sides, writes the target
 * only for a non-null result, and returns true so that the value map's base conversion is skipped.
 */
package mellano.epi.datamanager.xmldatastore.filter;

import mellano.epi.datamanager.DataMapException;
import mellano.epi.datamanager.xmldatastore.XmlValueMap;
import mellano.epi.reflect.AttributeAccessor;
import mellano.epi.util.TypedCollection;

import java.util.Collection;
import java.util.HashMap;

public class BizsToXmlsApplier extends XmlApplier {

	/**
	 * Cache of appliers keyed by converter manager; getInstance is synchronized, so each manager
	 * receives one instance.
	 */
	private static final HashMap objects = new HashMap();
	public static synchronized BizsToXmlsApplier getInstance(XmlConverterManager converter) {
		BizsToXmlsApplier filter = (BizsToXmlsApplier) objects.get(converter);
		if (filter == null) {
			filter = new BizsToXmlsApplier(converter);
			objects.put(converter, filter);
		}
		return filter;
	}
	protected BizsToXmlsApplier (XmlConverterManager converter) {
		super(converter);
	}

	public boolean intermediateToDomain(XmlValueMap vm, Object fromObj, Object toObj) throws DataMapException {
		// A null source or target is treated as handled, and nothing is written.
		if (fromObj == null || toObj == null) return(true);
			
		// Only the first biz and intermediate attributes take part.
		AttributeAccessor bizAtr = vm.getBizAtrs()[0].getAccessor();
		AttributeAccessor intAtr = vm.getIntermediateAtrs()[0].getAccessor();
		Collection objs = _manager.xmlsToBizs(bizAtr, intAtr, fromObj, toObj);
		// A null result from the manager keeps the existing biz collection.
		if (objs != null) bizAtr.set(toObj, objs);
		return(true);
	}
		
	public boolean intermediateToBiz(XmlValueMap vm, Object fromObj, Object toObj) throws DataMapException {
		return(intermediateToDomain(vm, fromObj, toObj));
	}
		
	public boolean domainToIntermediate(XmlValueMap vm, Object fromObj, Object toObj) throws DataMapException {
		if (fromObj == null || toObj == null) return(true);
			
		AttributeAccessor bizAtr = vm.getBizAtrs()[0].getAccessor();
		AttributeAccessor intAtr = vm.getIntermediateAtrs()[0].getAccessor();
		TypedCollection objs = _manager.bizsToXmls(bizAtr, intAtr, fromObj, toObj);
		// A null TypedCollection keeps the existing intermediate value.
		if (objs != null) intAtr.set(toObj, objs);
		return(true);
	}
		
	public boolean bizToIntermediate(XmlValueMap vm, Object fromObj, Object toObj) throws DataMapException {
		return(domainToIntermediate(vm, fromObj, toObj));
	}
		
}
