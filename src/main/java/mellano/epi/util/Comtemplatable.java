/*
 * Output calls that generated template code makes. The p overloads print values, and setWriter and
 * getWriter exchange the Writer they print to.
 */
package mellano.epi.util;

import java.io.IOException;
import java.io.Writer;

/**
 * @exclude - internal use by comtemplates
 */
public interface Comtemplatable
{
	public void p(Object value)
	throws IOException;

	public void p(int value)
	throws IOException;

	public void p(char value)
	throws IOException;

	public void t(Object value)
	throws IOException;

	public void p(Void value);

	public void setWriter(Writer out);

	public Writer getWriter();
}
