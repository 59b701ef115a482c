/*
 * Formats java.util.Date values by passing both directions to the static toString and toDate
 * methods of CalendarFormat, so the text layout is whatever CalendarFormat defines.
 */
package mellano.epi.xml.format;

import mellano.epi.xml.IllegalValueException;

import java.util.Date;

public class XmlDateFormat extends ObjectFormater {
    @Override
	public String getName() {
        return Date.class.getName();
    }

    @Override
	public String encode(Object obj){
        return CalendarFormat.toString((Date)obj);
    }

    @Override
	public Object decode(String data) throws IllegalValueException {
        return CalendarFormat.toDate(data);
    }
}
