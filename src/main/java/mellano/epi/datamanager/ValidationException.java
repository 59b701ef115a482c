/*
 * Exception for a failed validation of a DataMap. It carries the list of errors found, usually
 * ValidationErrorInfo entries, and getMessage appends each error on its own tab-indented line
 * after the localized base text and the map info.
 */
package mellano.epi.datamanager;

import java.util.Collections;
import java.util.List;

public class ValidationException extends DataMapException {
	static final long serialVersionUID = -7908711046734514775L;
	private List errors = Collections.EMPTY_LIST;
	public ValidationException(DataMap map, List errors) {
		super(map, Msg.def.get(Msg.expValidErrorCN) + " : " + map.getInfo());
		this.errors = errors;
	}
	public ValidationException(DataMap map, ValidationErrorInfo vie) {
		super(map, Msg.def.get(Msg.expValidErrorCN) + " : " + map.getInfo());
		// A single error is wrapped in an immutable one-element list, so getMessage handles both
		// constructors the same way.
		this.errors = Collections.singletonList(vie);
	}
	
	public String getMessage() {
		StringBuffer buf = new StringBuffer(super.getMessage());
		// A null error list, possible through the first constructor, leaves only the base message.
		if (errors != null) {
			int n = errors.size();
			for (int i = 0; i < n; ++i)
				buf.append("\n\t").append(errors.get(i));
		}
		return buf.toString();
	}
}
