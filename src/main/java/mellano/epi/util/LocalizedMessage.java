package mellano.epi.util;

import mellano.epi.error.EpiIllegalStateException;

import java.lang.reflect.Constructor;
import java.util.Locale;

/**
 * Retains the information necessary to dynamically localize messages.
 */
@SuppressWarnings("unchecked")
public class LocalizedMessage extends AbstractMessage
{
	private static final long serialVersionUID = -8031899426774877131L;

	/**
	 * Constructs an message that can generate a localized string and store it with or without
	 * any stack related information.
	 * @param localizedStringMapClass the class that defines the text of the messages
	 * @param key the index of the message in the localized string map class.
	 * @param stackInfo true if stack information should be stored and appended when the
	 *      message is localized.
	 */
	public LocalizedMessage(Class localizedStringMapClass, int key, boolean stackInfo) 
	{
		// With no parameters the stored array is null, and localize hands that null to the map's
		// get unchanged.
		String[] args = null ;
		create(localizedStringMapClass, key, stackInfo, args) ;
	}
	
	/**
	 * Constructs an message that can generate a localized string with data dependent parameters
	 * and store it with or without any stack related information.
	 * @param localizedStringMapClass the class that defines the text of the messages
	 * @param key the index of the message in the localized string map class.
	 * @param stackInfo true if stack information should be stored and appended when the
	 *      message is localized.
	 * @param param1 this is passed as a parameter to the MessageFormat associated with the key.
	 */
	public LocalizedMessage(Class localizedStringMapClass, int key, boolean stackInfo, String param1) 
	{
		String[] args = {param1} ;
		create(localizedStringMapClass, key, stackInfo, args) ;
	}
	
	/**
	 * Constructs an message that can generate a localized string with data dependent parameters
	 * and store it with or without any stack related information.
	 * @param localizedStringMapClass the class that defines the text of the messages
	 * @param key the index of the message in the localized string map class.
	 * @param stackInfo true if stack information should be stored and appended when the
	 *      message is localized.
	 * @param param1 this is passed as a parameter to the MessageFormat associated with the key.
	 * @param param2 this is passed as a parameter to the MessageFormat associated with the key.
	 */
	public LocalizedMessage(Class localizedStringMapClass, int key, boolean stackInfo, String param1, String param2) 
	{
		String[] args = {param1, param2} ;
		create(localizedStringMapClass, key, stackInfo, args) ;
	}

	/**
	 * Constructs an message that can generate a localized string with data dependent parameters
	 * and store it with or without any stack related information.
	 * @param localizedStringMapClass the class that defines the text of the messages
	 * @param key the index of the message in the localized string map class.
	 * @param stackInfo true if stack information should be stored and appended when the
	 *      message is localized.
	 * @param args these are passed as parameters to the MessageFormat associated with the key.
	 */
	public LocalizedMessage(Class localizedStringMapClass, int key, boolean stackInfo, String[] args) 
	{
		// The array is stored without copying, so later changes by the caller show up in the
		// localized text.
		create(localizedStringMapClass, key, stackInfo, args) ;
	}
	
    /**
	 * Retrieves a localized message and dynamically felds in any data dependent parameters.
	 * Optionally appends stack information to the message.
	 * @param locale the locale in which the message should be localize.  This cannot be null.
	 * @return an internationalized version of the message, optionally followed by stack information.
	 * @throws EpiIllegalStateException if the message could not be localized
	 */
	public String localize(Locale locale)
    {
		try
		{
			// The map class needs a public constructor taking a Locale. A new map instance is
			// built on every call, so each call resolves its own locale.
			Constructor constructor = localizedStringMapClass.getConstructor(new Class[] {Locale.class});
			LocalizedStringMap lsm = (LocalizedStringMap)constructor.newInstance(new Object[]{locale});
			String localizedStr = lsm.get(key, params) ; 
			// Example of the appended suffix: "\n        at a.b.Foo.bar(Foo.java:42)". The fields
			// are null when stack info was not requested at construction.
			if (bStackInfo)
				localizedStr += "\n        at " + className + "." + methodName + "(" + fileName + ":" + lineNumber + ")";
			return localizedStr ;
		}
		catch(Exception e)
		{
			// Any failure is rethrown as EpiIllegalStateException naming the map class. This
			// covers reflection, a missing resource and formatting.
			throw new EpiIllegalStateException(Msg.def.get(Msg.errLocalStrMapReflectCN, localizedStringMapClass.getName()), e) ;
		}
    }
    
    protected Class getLocalizedStringMapClass()
    {
    	return localizedStringMapClass ;
    }
    
    protected int getKey()
    {
    	return key ;
    }
    
    protected String[] getParameters()
    {
    	return params ;
    }
    
    /**
     * Shared by all constructors. The location is captured here, so it reflects where the message
     * was created, not where it is localized.
     */
    private void create(Class localizedStringMapClass, int key, boolean stackInfo, String[] args)
    {
		bStackInfo = stackInfo ;
		// TraceInfo is only built on request. Otherwise the four location fields stay null.
		if (stackInfo)
		{
			TraceInfo ti = new TraceInfo(getClass()) ;	
			lineNumber  = ti.getLineNumber() ;
			className   = ti.getClassName() ; 
			fileName   	= ti.getFileName() ; 
			methodName  = ti.getMethodName() ;		
		}
		this.key = key ;
        params = args ;
        this.localizedStringMapClass = localizedStringMapClass ;
    }
	
    /**
     * The location getters return null unless stack info was requested.
     */
    public String getLineNumber() 
    {
    	return lineNumber ;
    }

	public String getClassName() 
	{
		return className ;
	}

	public String getFileName() 
	{
		return fileName ;
	}

	public String getMethodName() 
	{
		return methodName ;
	}

    private boolean bStackInfo ;
	private String lineNumber ;
	private String className ;
	private String fileName ;
	private String methodName ;
	private String[] params ;
	private Class localizedStringMapClass  ;
	private int key ;
}
