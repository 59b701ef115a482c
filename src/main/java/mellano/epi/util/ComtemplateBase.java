/*
 * Base class for generated template code. The p overloads write to m_Writer, so setWriter must be
 * called first; otherwise m_Writer is null and the first write throws NullPointerException.
 */
package mellano.epi.util;

import mellano.epi.error.EpiUnsupportedOperationException;

import java.io.IOException;
import java.io.Writer;

/**
 * @exclude - for internal (generated) comtemplate code only!
 */
abstract public class ComtemplateBase
	implements Comtemplatable
{
	/**
	 * @exclude
	 */
	Writer m_Writer;

	/**
	 * @exclude
	 */
	public void setWriter(Writer writer)
	{
		m_Writer = writer;
	}

	/**
	 * @exclude
	 */
	public Writer getWriter()
	{
		return m_Writer;
	}

	/**
	 * @exclude
	 */
	public void p(Object value)
	throws IOException
	{
		// String.valueOf writes "null" for a null value instead of throwing.
		m_Writer.write(String.valueOf(value));
	}

	/**
	 * @exclude
	 */
	public void p(char value)
	throws IOException
	{
		// Writes the character itself, whereas p(int) writes decimal digits: p(65) writes "65".
		m_Writer.write(value);
	}

	/**
	 * @exclude
	 */
	public void p(int value)
	throws IOException
	{
		m_Writer.write(String.valueOf(value));
	}

	/**
	 * @exclude
	 */
	public void p(Void value)
	{

	}


	/**
	 * @exclude
	 */
	public void t(Object value)
	throws IOException
	{
		// Every call throws, so generated code must not call t on this base.
		throw new EpiUnsupportedOperationException(Msg.def.get(Msg.errDoNotUseComtemplatetCN));
	}
}
