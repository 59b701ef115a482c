/*
 * Handles int and Integer values as decimal text. encode and encodeElement write them, and decode,
 * set and setArray parse them, so primitive int fields and int arrays are filled through the
 * accessor or java.lang.reflect.Array without going through the generic boxed path.
 */
package mellano.epi.xml.format;

import mellano.epi.reflect.AttributeAccessor;
import mellano.epi.xml.IllegalValueException;

import java.lang.reflect.Array;

public class IntegerFormat extends ObjectFormater {
    @Override
	public String getName(){
        return Integer.class.getName();
    }

    @Override
	public String encode(Object obj){
        Integer tmp = (Integer)obj;
        if(tmp.intValue()<=Integer.MAX_VALUE && tmp.intValue()>=Integer.MIN_VALUE)
            return tmp.toString();
        return null;
    }

    @Override
	public String encodeElement(Object obj,int ndx){
        return String.valueOf(Array.getInt(obj,ndx));
    }

    @Override
	public Object decode(String data) throws IllegalValueException {
        return Integer.valueOf(data);
    }

    @Override
	public void set(Object obj,String dat,AttributeAccessor prop) throws IllegalValueException {
        // Integer.parseInt throws NumberFormatException for text such as "12a" or a value beyond
        // the int range.
        prop.setInt(obj, Integer.parseInt(dat));
    }

    @Override
	public void setArray(Object obj,String dat,int ndx) throws IllegalValueException {
        Array.setInt(obj,ndx,Integer.parseInt(dat));
    }
}
