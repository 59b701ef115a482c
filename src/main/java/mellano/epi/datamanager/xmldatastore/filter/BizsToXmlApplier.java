/*
 * Converts between a collection of biz values and a single XmlElement on the intermediate object,
 * using _manager's bizsToXml and xmlToBizs. One applier is cached for each converter manager.
 * Because every method returns true, the owning value map treats each call as complete and does
 * not run the base map afterwards.
 */
package mellano.epi.datamanager.xmldatastore.filter;

import mellano.epi.datamanager.DataMapException;
import mellano.epi.datamanager.xmldatastore.XmlValueMap;
import mellano.epi.reflect.AttributeAccessor;
import mellano.epi.xml.XmlElement;

import java.util.Collection;
import java.util.HashMap;

public class BizsToXmlApplier extends XmlApplier {

	/**
	 * One applier for each converter manager, created lazily inside the synchronized getInstance.
	 */
	private static final HashMap objects = new HashMap();
	public static synchronized BizsToXmlApplier getInstance(XmlConverterManager converter) {
		BizsToXmlApplier filter = (BizsToXmlApplier) objects.get(converter);
		if (filter == null) {
			filter = new BizsToXmlApplier(converter);
			objects.put(converter, filter);
		}
		return filter;
	}
	protected BizsToXmlApplier (XmlConverterManager converter) {
		super(converter);
	}

	public boolean intermediateToDomain(XmlValueMap vm, Object fromObj, Object toObj) throws DataMapException {
		// With a null source or target nothing is converted, but true is still returned, so the
		// base map is skipped.
		if (fromObj == null || toObj == null) return(true);
			
		// The map must declare at least one biz and one intermediate attribute; only index zero is
		// used.
		AttributeAccessor bizAtr = vm.getBizAtrs()[0].getAccessor();
		AttributeAccessor intAtr = vm.getIntermediateAtrs()[0].getAccessor();
		Collection bizObjs = _manager.xmlToBizs(bizAtr, intAtr, fromObj, toObj);
		// The collection from the manager replaces the biz attribute only when it is non-null.
		if (bizObjs != null) bizAtr.set(toObj, bizObjs);
		return(true);
	}
		
	public boolean intermediateToBiz(XmlValueMap vm, Object fromObj, Object toObj) throws DataMapException {
		return(intermediateToDomain(vm, fromObj, toObj));
	}
		
	public boolean domainToIntermediate(XmlValueMap vm, Object fromObj, Object toObj) throws DataMapException {
		if (fromObj == null || toObj == null) return(true);
			
		AttributeAccessor bizAtr = vm.getBizAtrs()[0].getAccessor();
		AttributeAccessor intAtr = vm.getIntermediateAtrs()[0].getAccessor();
		XmlElement intObj = _manager.bizsToXml(bizAtr, intAtr, fromObj, toObj);
		// A null XmlElement result leaves the intermediate attribute unchanged.
		if (intObj != null) intAtr.set(toObj, intObj);
		return(true);
	}
		
	public boolean bizToIntermediate(XmlValueMap vm, Object fromObj, Object toObj) throws DataMapException {
		return(domainToIntermediate(vm, fromObj, toObj));
	}
		
}
