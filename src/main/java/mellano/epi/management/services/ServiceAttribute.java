/*
 * Holds one named attribute value as a string array, along with whether it may be written, the
 * name of its expected type and an enum flag. setValue replaces the array and raises a modified
 * flag. The flag stays set until setUnModified clears it, so callers can tell which attributes
 * changed since the last reset.
 */
package mellano.epi.management.services;

import java.io.Serializable;

public class ServiceAttribute implements Serializable
{
	static final long serialVersionUID = 4500820110167440741L;

	private boolean writable;
	private String expectedType;
	private String atrName;
	private String[] value;
	/**
	 * Starts false; only setValue sets it and only setUnModified clears it.
	 */
	private boolean modified=false;
	private boolean isEnum = false;

	public ServiceAttribute(String atrName, String[] value, boolean writable, String expectedType)
	{	  
		this(atrName, value, writable, expectedType, false );
	}

	public ServiceAttribute(String atrName, String[] value, boolean writable, String expectedType, boolean isEnum)
	{	   
		this.atrName = atrName;
		this.value = value;
		this.writable = writable;
		this.expectedType = expectedType;
		this.isEnum = isEnum;
	}

	public String[] getValue()
	{
		return value;
	}

	/**
	 * This method sets the value field and set the modified flag.
	 * @param value
	 */
	public void setValue(String[] value)
	{
		this.value = value;
		this.modified = true;
	}

	public boolean isModified()
	{
		return this.modified;
	}

	public boolean isEnumType()
	{
		return this.isEnum;
	}

	public void setUnModified()
	{
		this.modified=false;
	}

	public String getAtrName()
	{
		return atrName;
	}

	public boolean isWritable()
	{
		return writable;
	}

	public String getExpectedType()
	{
		return expectedType;
	}
}
