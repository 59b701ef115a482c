/*
 * Default Formatter for plain objects and the base of the type-specific formatters. encode writes
 * String.valueOf for a non-null value and null for null, and decode returns the text unchanged.
 * Every setter here goes through decode, so a subclass that overrides only decode also changes
 * what set, setAsObj, setArray and setMap store.
 */
package mellano.epi.xml.format;

import mellano.epi.reflect.AttributeAccessor;
import mellano.epi.xml.IllegalValueException;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.util.Map;

public class ObjectFormater implements Formatter {
    @Override
	public String getName(){
        return Object.class.getName();
    }

    @Override
	public String encode(Object obj){
        if (obj != null && obj.getClass () == String.class ) {
            // round-trip the string through UTF-8
            String str = (String) obj;
            try {
                byte [] encBytes = str.getBytes ("UTF-8");
                return new String (encBytes, "UTF-8");
            } catch (UnsupportedEncodingException ue) {
                return String.valueOf(obj);
            }
        }
        else if(obj!=null)
            return String.valueOf(obj);
        return null;
    }

    @Override
	public String encodeElement(Object obj,int ndx){
        // Array.get boxes primitive elements, so each element goes through encode, which
        // subclasses may override.
        return encode(Array.get(obj, ndx));
    }

    @Override
	public Object decode(String data) throws IllegalValueException {
        return data;
    }

    @Override
	public void set(Object obj,String dat,AttributeAccessor prop) throws IllegalValueException {
        prop.set(obj, decode(dat));
    }

    @Override
	public void setAsObj(Object obj,String dat,AttributeAccessor prop) throws IllegalValueException {
        prop.set(obj, decode(dat));
    }

    @Override
	public void setArray(Object obj,String dat,int ndx) throws IllegalValueException {
        // Array.set unboxes the decoded value for a primitive array, and a type mismatch throws
        // IllegalArgumentException.
        Array.set(obj, ndx, decode(dat));
    }

    @Override
	public void setMap(Object obj,String dat,AttributeAccessor prop,String key) throws IllegalValueException {
        // The map has to exist on the target already, because it is read here and not created, and
        // a null map fails at put.
        Map col = (Map)prop.get(obj);
        col.put(key,decode(dat));
    }
}
