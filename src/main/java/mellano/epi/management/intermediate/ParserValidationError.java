package mellano.epi.management.intermediate;

import org.xml.sax.SAXParseException;

public class ParserValidationError extends ValidationError
{


	/**
	 * Returns a descriptive message for the specified throwable, which
	 * may be a SAXParseException if caused by a parsing error.
	 */
	private static String formatMessage(Throwable t)
	{
		// A parse error becomes "[line,column]: message", for example "[12,5]: ..."; for other
		// throwables a null message is appended as "null".
		StringBuffer buf = new StringBuffer();

		if (t instanceof SAXParseException)
		{
			SAXParseException e = (SAXParseException)t;

			buf.append("[");
			buf.append(e.getLineNumber());
			buf.append(",");
			buf.append(e.getColumnNumber());
			buf.append("]: ");
			buf.append(e.getMessage());
		}
		else
		{
			buf.append(t.getMessage());
		}

		return buf.toString();
	}


	private final Throwable throwable;

	ParserValidationError(EpiApplication app, ValidationType type, Throwable t)
	{
		// formatMessage is static because it runs before super() returns, when no instance method
		// may be called.
		super(app, type, formatMessage(t));
		this.throwable = t;
	}

	/**
	 * Returns the actual throwable that gave rise to this error.
	 */
	public Throwable getThrowable()
	{
		return this.throwable;
	}

	public int getLineNumber()
	{
		// Returns -1 when the cause is not a SAXParseException.
		if (throwable instanceof SAXParseException)
		{
			SAXParseException e = (SAXParseException)throwable;

			return e.getLineNumber();
		}

		return -1;
	}

	public int getColumnNumber()
	{
		if (throwable instanceof SAXParseException)
		{
			SAXParseException e = (SAXParseException)throwable;

			return e.getColumnNumber();
		}

		return -1;
	}
}
