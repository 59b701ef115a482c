/*
 * Handles long and Long values as decimal text. encode and encodeElement write them, and decode,
 * set and setArray parse them with Long parsing, so primitive long fields and long arrays are
 * filled directly through the accessor or java.lang.reflect.Array.
 */
package mellano.epi.xml.format;

import mellano.epi.reflect.AttributeAccessor;
import mellano.epi.xml.IllegalValueException;

import java.lang.reflect.Array;

public class LongFormat extends ObjectFormater {
    @Override
	public String getName(){
        return Long.class.getName();
    }

    @Override
	public String encode(Object obj){
        Long tmp = (Long)obj;
        if(tmp.intValue()<Long.MAX_VALUE && tmp.intValue()>Long.MIN_VALUE)
            return tmp.toString();
        return null;
    }

    @Override
	public String encodeElement(Object obj,int ndx){
        return String.valueOf(Array.getLong(obj, ndx));
    }

    @Override
	public Object decode(String data) throws IllegalValueException {
        return Long.valueOf(data);
    }

    @Override
	public void set(Object obj,String dat,AttributeAccessor prop) throws IllegalValueException {
        // Long.parseLong throws NumberFormatException for malformed text or a value beyond the
        // long range.
        prop.setLong(obj, Long.parseLong(dat));
    }

    @Override
	public void setArray(Object obj,String dat,int ndx) throws IllegalValueException {
        Array.setLong(obj, ndx, Long.parseLong(dat));
    }
}
