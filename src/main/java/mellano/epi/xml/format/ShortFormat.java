/*
 * Handles short and Short values as decimal text. encode and encodeElement write them, and decode,
 * set and setArray parse them with Short parsing, so primitive short fields and short arrays are
 * set directly.
 */
package mellano.epi.xml.format;

import mellano.epi.reflect.AttributeAccessor;
import mellano.epi.xml.IllegalValueException;

import java.lang.reflect.Array;

public class ShortFormat extends ObjectFormater {
    @Override
	public String getName(){
        return Short.class.getName();
    }

    @Override
	public String encode(Object obj){
        // obj must be a Short. A null makes intValue throw NullPointerException.
        Short tmp = (Short)obj;
        if(tmp.intValue()<=Short.MAX_VALUE && tmp.intValue()>=Short.MIN_VALUE)
            return tmp.toString();
        return null;
    }

    @Override
	public String encodeElement(Object obj,int ndx){
        return Short.toString(Array.getShort(obj, ndx));
    }

    @Override
	public Object decode(String data) throws IllegalValueException {
        // Text outside -32768 to 32767, such as "40000", throws NumberFormatException instead of
        // wrapping around.
        return Short.valueOf(data);
    }

    @Override
	public void set(Object obj,String dat,AttributeAccessor prop) throws IllegalValueException {
        prop.setShort(obj, Short.parseShort(dat));
    }

    @Override
	public void setArray(Object obj,String dat,int ndx) throws IllegalValueException {
        Array.setShort(obj, ndx, Short.parseShort(dat));
    }
}
