/*
 * Builds a converter from a startup parameter map: it reads a converter name, filter mode,
 * external locale and date pattern, derives date and number formats from that locale, and binds
 * each named XML data store to itself. Stores then ask setApplier for an applier per value map and
 * direction, which yields a symbolic, object or simple applier fetched with this converter, or the
 * no-op applier. The filter mode decides which simple conversions are allowed, and all settings
 * are fixed after construction.
 */
package mellano.epi.datamanager.xmldatastore.filter;

import mellano.epi.datamanager.DataStore;
import mellano.epi.datamanager.Side;
import mellano.epi.datamanager.ValueMapKind;
import mellano.epi.datamanager.xmldatastore.Msg;
import mellano.epi.datamanager.xmldatastore.XmlDataStore;
import mellano.epi.datamanager.xmldatastore.XmlDataStoreManager;
import mellano.epi.datamanager.xmldatastore.XmlDataStoreManagerFactory;
import mellano.epi.datamanager.xmldatastore.XmlValueMap;
import mellano.epi.domains.EncodedStringType;
import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerCls;
import mellano.epi.management.ConfigurableCls;
import mellano.epi.management.ManagementException;
import mellano.epi.reflect.Attribute;
import mellano.epi.reflect.AttributeAccessor;
import mellano.epi.reflect.AttributeType;
import mellano.epi.util.TypedCollection;
import mellano.epi.xml.XmlElement;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class XmlConverterManager extends ConfigurableCls implements XmlConverterManagerMBean {
	private final static Log log=LogManagerCls.findLog(XmlConverterManager.class);
	
	// Configuration parameters:
	protected static final String xmlDsListCN="XmlDataStoreList";
	/**
	 * Keys read from the startup map; the constructor throws ManagementException when any of them
	 * is absent, and the store list must also be an array.
	 */
	protected static final String converterNameCN="ConverterName";
	protected static final String filterModeCN="FilterMode";
	protected static final String languageCN="LanguageCode";
	protected static final String countryCN="CountryCode";
	protected static final String dateFormatCN="DateFormat";
	
	/**The JVM Locale values*/
	public static final Locale systemType = Locale.getDefault();
	
	/**The Locale values of the external system, used for the external operations*/
	protected final Locale extSystemType;

	/**The date format for the external system, used for the XML DataStore external processing.*/
	protected final SimpleDateFormat dateFormat;
	
	/**The number format for the external system, used for the XML DataStore external processing.*/
	protected final NumberFormat numberFormat;

	/**The filter mode, controls the automatic filters*/
	protected final FilterMode mode;
	
	/**The list of XML data stores in the converter*/
	protected final List managedDataStores=new ArrayList();
	
	/**Converter Name*/
	protected final String converterName;
	
	
	public XmlConverterManager(HashMap startupMap) throws ManagementException {
		super(startupMap);
		// Get the converter name parameter:
		converterName = (String) startupMap.get(converterNameCN);
		if (converterName == null)
			throw new ManagementException(Msg.def.get(21, converterNameCN));
		
		// Get the filter mode parameter:
		String filterMode = (String) startupMap.get(filterModeCN);
		if (filterMode == null)
			throw new ManagementException(Msg.def.get(21, filterModeCN));
		
		// Make up the filter mode instance:
		mode=FilterMode.valueOf(filterMode);

		// Get the Locale configuration parameters:
		String languageCode=(String) startupMap.get(languageCN);
		String countryCode=(String) startupMap.get(countryCN);
		if (languageCode==null)
			throw new ManagementException(Msg.def.get(21, languageCN));
		if (countryCode==null)
			throw new ManagementException(Msg.def.get(21, countryCN));
		// Both codes are required; for example language "it" and country "IT" give the locale used
		// by the date and number formats below.
		extSystemType=new Locale(languageCode,countryCode);

		// Get the Date format pattern:
		String pattern=(String) startupMap.get(dateFormatCN);
		if (pattern==null)
			throw new ManagementException(Msg.def.get(21, dateFormatCN));
		// The pattern is interpreted with the external locale, so month and day names follow that
		// system rather than the JVM default.
		dateFormat=new SimpleDateFormat(pattern,extSystemType);
		
		// Get the number format of the external system:
		numberFormat=NumberFormat.getInstance(extSystemType);

		// Get the list of XML data stores:
		Object attrObj=startupMap.get(xmlDsListCN);
		// Only an array is accepted; a single string value or a collection fails here like a
		// missing key.
		if (attrObj==null || !attrObj.getClass().isArray())
			throw new ManagementException(Msg.def.get(21, xmlDsListCN));

		// Register data stores in this converter:
		XmlDataStoreManager mng=XmlDataStoreManagerFactory.get();
		Object[] attrRaws=(Object[]) attrObj;
		for(int i=0, n=attrRaws.length; i<n; ++i) {
			String dataStoreName=((String)attrRaws[i]).trim();
			XmlDataStore ds=(XmlDataStore)DataStore.find(dataStoreName);
			if (ds==null)
				throw new ManagementException(Msg.def.get(18, dataStoreName));
			// Stores are bound and initialized one at a time, so if a later name is not found,
			// earlier stores have already been bound to this converter and initialized although
			// construction fails.
			ds.setConverter(this);
			mng.initXmlDataStore(ds);
			managedDataStores.add(ds);
		}
	}

	// MBean members:
	public String getConverterName() {
		return converterName;
	}
	
	public String[] getDataStoreNames() {
		int n=managedDataStores.size();
		String[] names=new String[n];
		for(int i=0; i<n; ++i) names[i]=managedDataStores.get(i).toString();
		return names;
	}
	
	public String getLanguageCode() {
		return extSystemType.getLanguage();
	}
	
	public String getCountryCode() {
		return extSystemType.getCountry();
	}
	
	public String getDateFormatPattern() {
		return dateFormat.toPattern();
	}
	
	public String getFilterModeName() {
		return mode.toString();
	}
	
	// XmlConverterManager public members:
	public XmlApplier getNoOpApplier() { return XmlApplier.noopApplierCN; }
	public FilterMode getFilterMode() {return mode;}
	public Locale getExtSystemType() {return extSystemType;}
	public DateFormat getDateFormat() {return dateFormat;}
	public NumberFormat getNumberFormat() {return numberFormat;}
	/**
	 * Chooses a converter by type pair alone, without consulting the filter mode: a String
	 * intermediate side takes the numeric, boolean, encoded-string or date converters, an Enum
	 * side only encoded strings. An unknown pair yields null rather than the no-op applier, so
	 * callers must check for it.
	 */
	public XmlApplier getApplier(Class bizClass,Class intClass) { // WARNING: not all cases are covered
		if (bizClass == null)
			throw new EpiIllegalArgumentException(Msg.def.get(21,"bizClass"));
		if (intClass == null)
			throw new EpiIllegalArgumentException(Msg.def.get(21,"intClass"));
		if (intClass == String.class) {
			if (bizClass != String.class && AttributeType.isPrimitive(bizClass)) {
				if (bizClass == Byte.class||bizClass == byte.class) return ByteToXmlStr.getInstance(this);
				else if (bizClass == Integer.class||bizClass == int.class) return IntegerToXmlStr.getInstance(this);
				else if (bizClass == Long.class||bizClass == long.class) return LongToXmlStr.getInstance(this);
				else if (bizClass == Double.class||bizClass == double.class) return DoubleToXmlStr.getInstance(this);
				else if (bizClass == Float.class||bizClass == float.class) return FloatToXmlStr.getInstance(this);
				else if (bizClass == Boolean.class||bizClass == boolean.class) return BooleanToXmlStr.getInstance(this);
			}
			else if (EncodedStringType.EncodedString.class.isAssignableFrom(bizClass)) return CodeToDecode.getInstance(this);
			else if (Date.class.isAssignableFrom(bizClass)) return DateToXmlStr.getInstance(this);
		}
		else if (mellano.epi.reflect.Enum.class.isAssignableFrom(intClass)) {
			if (EncodedStringType.EncodedString.class.isAssignableFrom(bizClass)) return EncodedStrToXmlEnum.getInstance(this);
		}
		
		// Return null if do not know how to process:
		return null;
	}
	
	/**Creates and returns the skilled XmlApplier instance for an attribute mapped in the provided value map.
	 * The skill depends on the configured filter mode.
	 * @param vm the directed binding
	 * @param toSide the map direction, one of {@link Side#intermediateCN} or {@link Side#bizCN}.
	 * @return the applier for the mapping, or the no-op applier if none applies
	 */
	public final XmlApplier setApplier(XmlValueMap vm,Side toSide) {
		boolean needApplier = false;
		if (toSide == Side.bizCN) {
			// A user filter on the target side suppresses automatic conversion: the method then
			// ends with the no-op applier.
			if (!vm.getIsUserFilterToDmn()) {
				if (vm.getMapKind() == ValueMapKind.normalCN) {
					needApplier = true;
				} else if (vm.getMapKind() == ValueMapKind.thisMapCN) {
					// thisMap bindings bypass the mode check and the one-to-one rule; their
					// applier depends only on which side has the single attribute.
					return getSymbolicApplier(vm);
				}
			} 
		} else {
			if (!vm.getIsUserFilterToInt()) {
				if (vm.getMapKind() == ValueMapKind.normalCN) {
					needApplier = true;
				} else if (vm.getMapKind() == ValueMapKind.thisMapCN) {
					return getSymbolicApplier(vm);
				}
			}
		}
		if (needApplier) {
			Attribute[] bizAtrs = vm.getBizAtrs();
			Attribute[] intAtrs = vm.getIntermediateAtrs();
			
			// Only one-to-one bindings get a typed applier; e.g. two business attributes mapped to
			// one element fall through to the no-op applier.
			if (bizAtrs.length == 1 && intAtrs.length == 1) {
				
				// A mode whose value does not exceed the none level disables all automatic
				// appliers for normal bindings.
				if (mode.getValue() > FilterMode.noneEnumValCN) {
					AttributeAccessor bizAtrAcc = bizAtrs[0].getAccessor();
					AttributeAccessor intAtrAcc = intAtrs[0].getAccessor();
					Class bizCls = bizAtrAcc.getType(); 
					Class intCls = intAtrAcc.getType();
					
					// A business type that is not simple is treated as an object or collection; a
					// simple business type needs a simple intermediate type too, otherwise the
					// pair is only logged at debug level and the no-op applier is returned.
					if ( !isSimpleDataMap(bizCls,Side.bizCN))
						return getObjectApplier(bizAtrAcc, intAtrAcc, vm);	
					else if (isSimpleDataMap(intCls,Side.intermediateCN))
						return getSimpleApplier(bizAtrAcc, intAtrAcc, vm);
					else
						if (log.canLogDebug()){
							log.debug(mellano.epi.datamanager.xmldatastore.Msg.def.get(39,vm.display(), bizCls.getName(), intCls.getName()));
						}
				}
			}
		}
		return getNoOpApplier();
		
	}
	
	/**
	 * Collection business attributes pair with a TypedCollection (many elements) or an XmlElement
	 * (one element); single values likewise with TypedCollection or, for any reference type, a
	 * single element applier.
	 */
	protected XmlApplier getObjectApplier(AttributeAccessor bizAtrAcc,AttributeAccessor intAtrAcc,XmlValueMap vm){
		Class bizCls = bizAtrAcc.getType(); 
		Class intCls = intAtrAcc.getType();
		if (Collection.class.isAssignableFrom(bizCls)) {
			if (intCls == TypedCollection.class) 
				return BizsToXmlsApplier.getInstance(this);
			else if (XmlElement.class.isAssignableFrom(intCls))
				return BizsToXmlApplier.getInstance(this);
		}
			 
		else {
			if (intCls == TypedCollection.class) 
				return BizToXmlsApplier.getInstance(this);
			else if (Object.class.isAssignableFrom(bizCls))
				return BizToXmlApplier.getInstance(this);
		}
		// Reached for a collection paired with another intermediate type, or for a primitive
		// class, which Object is not assignable from; unlike the simple case this logs a warning.
		log.warning(mellano.epi.datamanager.xmldatastore.Msg.def.get(39,vm.display(), bizCls.getName(), intCls.getName()));
		return getNoOpApplier();
	}

	
	
	/**
	 * Each simple conversion is gated by mode: numeric and boolean only in the all mode, dates
	 * from the date level upward, encoded strings only above it. For example a Date attribute in
	 * date mode gets DateToXmlStr, but an encoded string in that mode gets the no-op applier.
	 */
	protected XmlApplier getSimpleApplier(AttributeAccessor bizAtrAcc,AttributeAccessor intAtrAcc,XmlValueMap vm){
		Class intType = intAtrAcc.getType(); 
		Class dmType = bizAtrAcc.getType();
		if (intType == String.class) {
			// String to String needs no conversion, so the no-op applier is returned in any mode.
			if (dmType == String.class) 
				return getNoOpApplier();
			else if (bizAtrAcc.isPrimitive() && mode == FilterMode.allCN) {
				// A primitive type outside these six falls through to the debug log and the no-op
				// applier.
				if (dmType == Byte.class||dmType == byte.class) return ByteToXmlStr.getInstance(this);
				else if (dmType == Integer.class||dmType == int.class) return IntegerToXmlStr.getInstance(this);
				else if (dmType == Long.class||dmType == long.class) return LongToXmlStr.getInstance(this);
				else if (dmType == Double.class||dmType == double.class) return DoubleToXmlStr.getInstance(this);
				else if (dmType == Float.class||dmType == float.class) return FloatToXmlStr.getInstance(this);
				else if (dmType == Boolean.class||dmType == boolean.class) return BooleanToXmlStr.getInstance(this);
				else System.out.println("Unsupported Java Native type - " + dmType.getName());
			}
			else if (EncodedStringType.EncodedString.class.isAssignableFrom(dmType) && mode.getValue() > FilterMode.dateEnumValCN) 
				return CodeToDecode.getInstance(this);
			else if (Date.class.isAssignableFrom(dmType)&&mode.getValue() >= FilterMode.dateEnumValCN) 
				return DateToXmlStr.getInstance(this);
		}
		else if (mellano.epi.reflect.Enum.class.isAssignableFrom(intType)){
			// An Enum element only accepts encoded strings; any other business type falls through.
			if (EncodedStringType.EncodedString.class.isAssignableFrom(dmType)) {
				if (mode.getValue() > FilterMode.dateEnumValCN) return EncodedStrToXmlEnum.getInstance(this);
			}
			
		}
		if (log.canLogDebug())
			log.debug(mellano.epi.datamanager.xmldatastore.Msg.def.get(39,vm.display(), dmType.getName(), intType.getName()));
		return getNoOpApplier();
	}
	
	/**
	 * Requires exactly one attribute on one side and none on the other; any other shape gets the
	 * no-op applier. With only a business attribute, the applier is chosen by whether its type is
	 * a Collection.
	 */
	protected XmlApplier getSymbolicApplier(XmlValueMap vm){
		Attribute[] bizAtrs = vm.getBizAtrs();
		Attribute[] intAtrs = vm.getIntermediateAtrs();
		
		if (bizAtrs.length == 0 && intAtrs.length == 1) {
			AttributeAccessor intAtrAcc = intAtrs[0].getAccessor();
			Class intCls = intAtrAcc.getType(); 
			if (intCls == TypedCollection.class) 
				return SymbolicToXmlsApplier.getInstance(this);
			else if (XmlElement.class.isAssignableFrom(intCls))
				return SymbolicToXmlApplier.getInstance(this);
		}
		else if (intAtrs.length == 0 && bizAtrs.length == 1) {
			AttributeAccessor bizAtrAcc = bizAtrs[0].getAccessor();
			Class bizCls = bizAtrAcc.getType(); 
			if (Collection.class.isAssignableFrom(bizCls)) 
				return SymbolicToBizsApplier.getInstance(this);
			else 
				return SymbolicToBizApplier.getInstance(this);
		}
		return getNoOpApplier();
	} 
	
	/**
	 * The two sides use different rules: a business type is simple if it is an epi primitive, an
	 * encoded string or a Date; an intermediate type if it is an epi primitive or an enum. Any
	 * other side value uses the intermediate rule.
	 */
	public static boolean isSimpleDataMap(Class type,Side atrSide){
		if (atrSide == Side.bizCN) 
			return AttributeType.isEpiPrimitive(type)||
				EncodedStringType.EncodedString.class.isAssignableFrom(type)||
				Date.class.isAssignableFrom(type);
		return AttributeType.isEpiPrimitive(type)||AttributeType.isEnum(type);
		
	}
}
