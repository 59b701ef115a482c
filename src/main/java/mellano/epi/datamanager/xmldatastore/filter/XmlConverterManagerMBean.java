/*
 * Management getters exposing a converter's name, store names, locale codes, date pattern and
 * filter mode.
 */
package mellano.epi.datamanager.xmldatastore.filter;

import mellano.epi.management.Configurable;

public interface XmlConverterManagerMBean extends Configurable {
	String getConverterName();	
	String[] getDataStoreNames();
	String getLanguageCode();
	String getCountryCode();
	String getDateFormatPattern();
	String getFilterModeName();
}
