/*
 * Turns a Locale into its toString text, and rebuilds a Locale from text shaped as language,
 * language_country or language_country_variant. decode first looks for an available JVM Locale
 * that matches every part given, and builds a new Locale only when none matches. A null argument
 * to either method raises the package's illegal-argument error.
 */
package mellano.epi.xml.format;

import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.xml.IllegalValueException;

import java.util.Locale;
import java.util.StringTokenizer;

public class LocaleFormat extends ObjectFormater {
    @Override
	public String getName(){
        return Locale.class.getName();
    }

    @Override
	public String encode(Object obj){
        if(obj==null)
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.errInvArgCN, "obj"));
        return obj.toString();
    }

    @Override
	public Object decode(String data) throws IllegalValueException {
        // cntry and var stay null when the text has fewer parts, and that picks the matching
        // branch in the loop below.
        String lang,cntry=null,var=null;
        if(data == null)
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.errInvArgCN, "data"));
        if(data.indexOf("_")==-1)
            lang=data;
        else {
            StringTokenizer st = new StringTokenizer(data, "_");
            lang = st.nextToken();
            // Text like "en_", with nothing after the underscore, gives only one token, so this
            // nextToken throws NoSuchElementException.
            cntry = st.nextToken();
            if (st.hasMoreTokens()) var = st.nextToken();
        }
        // The first match in the available list is returned, so "en" yields whichever English
        // locale comes first, and that one may carry a country.
        Locale[] vms = Locale.getAvailableLocales();
        for(int ndx=0;ndx<vms.length;ndx++){
            if(cntry==null){
                if(lang.equals(vms[ndx].getLanguage()))
                    return vms[ndx];
            }
            else {
                if (var == null) {
                    if (lang.equals(vms[ndx].getLanguage()) && cntry.equals(vms[ndx].getCountry()))
                        return vms[ndx];
                }
                else if (lang.equals(vms[ndx].getLanguage()) && cntry.equals(vms[ndx].getCountry())
                        && var.equals(vms[ndx].getVariant()))
                    return vms[ndx];
            }
        }
        // Missing parts become empty strings because the Locale constructor rejects null
        // arguments.
        return new Locale(lang,cntry==null?"":cntry,var==null?"":var);
    }

}
