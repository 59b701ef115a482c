/*
 * Writes a TimeZone as its ID and reads an ID back with TimeZone.getTimeZone. Null is rejected in
 * both directions with the package's illegal-argument error.
 */
package mellano.epi.xml.format;

import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.xml.IllegalValueException;

import java.util.TimeZone;

public class TimeZoneFormat extends ObjectFormater {
    @Override
	public String getName(){
        return TimeZone.class.getName();
    }

    @Override
	public String encode(Object obj){
        if(obj==null)
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.errInvArgCN, "obj"));
      if(obj instanceof TimeZone){
        TimeZone d = (TimeZone)obj;
        return d.getID();
      }
      // An object that is not a TimeZone encodes as an empty string.
      return "";
    }

    @Override
	public Object decode(String data) throws IllegalValueException {
        if(data == null)
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.errInvArgCN, "data"));
    // getTimeZone returns GMT for an ID it does not recognise, so bad text decodes without any
    // error.
    return TimeZone.getTimeZone(data);
    }
}
