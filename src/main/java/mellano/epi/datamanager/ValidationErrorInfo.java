/*
 * Records one validation failure: the attribute name, the expression evaluated and the throwable
 * it raised. toString combines these three with the full stack trace that getTraceAsString renders
 * into a string.
 */
package mellano.epi.datamanager;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ValidationErrorInfo  {
	String atrName;
	String expression;
	Throwable throwable;
	public ValidationErrorInfo(String name, String expr, Throwable t) {
		atrName = name;
		expression = expr;
		throwable = t;
	}
    public Throwable getException() { return throwable; }
	public String toString() {
		return "ValidationError: attribute = " + atrName +
		", expression = " + expression + ", exception = " + throwable + "\n" + getTraceAsString();
	}
	public String getTraceAsString() {
		StringWriter sw = new StringWriter();
		// toString also calls this, so with a null throwable both methods throw
		// NullPointerException.
		throwable.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}
}
