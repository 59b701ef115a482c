package mellano.epi.util;

import mellano.epi.error.EpiIllegalStateException;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;

import com.mellano.config.core.util.security.UAMSSecurityContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

/**
 * <p>Parsing and utilities for args.</p>
**/
public class ArgsParser {
	private static final Log log = LogManagerFactory.get().find(ArgsParser.class);
	private final String[] m_args;
	/**
	 * Matching starts case sensitive; setIsCaseSensitive changes it for all later lookups.
	 */
	private boolean m_isCaseSensitive = true;//default is case sensitive parsing
	/**
	 * Starts empty rather than null, so property lookups work when no argument file is given.
	 */
	private Properties m_argFileProperties = new Properties();
	private String m_argFileKey = null;
	/* key name to look for in input parms (command line) for argument file - contents of which should be put in the input parms*/
	public static final String DEFAULT_ARG_FILE_ARGNAME = "-credentials";
	
	/** Create an ArgsParser instance. */
	public ArgsParser(String[] i_args)
	{
		// A null array becomes empty, so the length checks below never meet a null.
		if(i_args == null) {
			m_args = new String[0];
		} else {
			m_args = i_args;
		}
	}

    /**
     * Create an ArgsParser instance that will parse properites from a file that is provided as an argument on command line - values
     * from it will propagate to input parms and will be returned with getargumentvalue*() methods. If your argument key was -file then
     * you will run your utility like this -file something.properties -otherargs
     * 
     * @param i_args arguments provided from the command line.
     * @param argFileKey a key in the i_args of the parameter to look for to match an argument - if this is found the file with this name
     *  shall be parsed and keys from it will be loaded too and will be transparently available with get*value methods.
     */
    public ArgsParser(String[] i_args, String argFileKey) {
        this(i_args);
        m_argFileKey = argFileKey;
        // At this point the properties are still empty, so the file name can only come from the
        // command line.
        String fName = getArgumentValue(argFileKey);
        if (fName != null) {
            // A file that cannot be read makes the constructor throw EpiIllegalStateException.
            m_argFileProperties = loadPropertiesFile(fName);
        }
    }
    /**
     * Loads properties file for argument
     * 
     * @param propsFileTail
     * @return
     */
    private static Properties loadPropertiesFile(String propsFileTail) {
        InputStream is = null;
        try {
            // First tries a file system path, then a class path resource; a relative resource name
            // resolves against ArgsParser's package.
            File f = new File(propsFileTail);
            if (f.exists()) {
                is = new FileInputStream(f);
            }
            else {
                is = ArgsParser.class.getResourceAsStream(propsFileTail);
            }

            // Neither a file nor a resource was found.
            if (is == null) {
                String m = Msg.def.get(Msg.errFailedToFindPropFileCN, propsFileTail, ArgsParser.class.getName());
                throw new EpiIllegalStateException(m);
            }

            Properties props = new Properties();
            props.load(is);
            return props;
        } catch (Exception t) {
            String m = Msg.def.get(Msg.errFailedToFindPropFileCN, propsFileTail, ArgsParser.class.getName());
            throw new EpiIllegalStateException(m, t);
        } finally {
            // Close errors are ignored so they cannot hide the result or the original exception.
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
            }
        }
    }
	/**
	 * Return whether argument key parsing is case sensitive or not.
	 * If the parsing is case insensitive, the keys "-u" and "-U" would map to the same value.
	 * The default is that the parsing is case sensitive.
	 */
	public boolean isCaseSensitive()
	{
		return m_isCaseSensitive;
	}

	/**
	 * Set whether argument key parsing is case sensitive or not.
	 * If the parsing is case insensitive, the keys "-u" and "-U" would map to the same value.
	 */
	public void setIsCaseSensitive(boolean val)
	{
		m_isCaseSensitive = val;
	}
	/**
	 * Returns a string value of an argument (i.e "-parm1") from a String array, or null if no such argument exists
	 * IMPORTANT!!! the values of the argument must start with a '-' character AND/OR
	 * the argument shoul be the last argument in the array (i.e. a list of KEY-VALUE pairs)
	 * @param i_args args array
	 * @param argName argument key name (with the '-' character)
	 */
	public static String getArgumentValue(String[] i_args, String argName)
	{
		// The static helpers build a fresh parser with no argument file and case-sensitive
		// matching.
		ArgsParser ap = new ArgsParser(i_args);
		return ap.getArgumentValue(argName);
	}
	/**
	 * Returns a string value of an argument (i.e "-parm1") from a String array, or null if no such argument exists
	 * IMPORTANT!!! the values of the argument must start with a '-' character AND/OR
	 * the argument shoul be the last argument in the array (i.e. a list of KEY-VALUE pairs)
	 * @param argName argument key name (with the '-' character)
	 */
	public String getArgumentValue(String argName)
	{
		//validate input
		if (m_args.length <= 0) return null;
		if ((argName == null) || (argName.trim().length() <= 0)) return null;

		// A value from the argument file takes precedence over the command line.
		String propertiesValue = getArgFromProperties(argName);
		if (propertiesValue != null) {
			return propertiesValue;
		}
		
		//search for value that follows argument name
		for (int x=0; x < m_args.length; x++)
		{
			// Only the first occurrence counts, and the value is the next token whatever it starts
			// with: {"-u","-p"} gives "-p" for "-u".
			if (argNamesAreEqual(m_args[x], argName))
			{
				//the remaining arguments are not value arg. This means no value was provided - else the next argument is the value
				if ((x+1) >= m_args.length) return null;

				//If the next argument is an empty string, consider this to be no value was provided
				if (m_args[x+1].length() <= 0) return null;

				//return value and exit
				return m_args[x+1];
			}
		}

		//no such argument found - return null
		return null;

	}

	/**
	 * Returns a string value of an argument (i.e "-parm1") from a String array, or defValue if no such argument exists
	 * IMPORTANT!!! the values of the argument must start with a '-' character AND/OR
	 * the argument shoul be the last argument in the array (i.e. a list of KEY-VALUE pairs)
	 * @param i_args args array
	 * @param argName argument key name (with the '-' character)
	 */
	public static String getArgumentValue(String[] i_args, String argName, String defValue)
	{
		ArgsParser ap = new ArgsParser(i_args);
		return ap.getArgumentValue(argName, defValue);
	}

	/**
	 * Returns a string value of an argument (i.e "-parm1") , or defValue if no such argument exists
	 * IMPORTANT!!! the values of the argument must start with a '-' character AND/OR
	 * the argument shoul be the last argument in the array (i.e. a list of KEY-VALUE pairs)
	 * @param argName argument key name (with the '-' character)
	 */
	public String getArgumentValue(String argName, String defValue)
	{
		if (isArgumentPresent(argName) == false)
		{
			return defValue;
		}

	        //Since the argument is present then return its value
		return getArgumentValue(argName);
	}

	/**
	 * Returns a string array of values of an argument (i.e "-parm1 -parm2 -parm3" for -parm1 argument) from a String array, or an empty array if no such argument exists
   	 * IMPORTANT!!! the values of the argument must start with a '-' character AND/OR
   	 * the argument shoul be the last argument in the array (i.e. a list of KEY-VALUE pairs)
   	 * @param argName argument key name (with the '-' character)
   	 */
	public static String[] getArgumentValues(String[] i_args, String argName)
	{
		ArgsParser ap = new ArgsParser(i_args);
		return ap.getArgumentValues(argName);
	}

	/**
	 * Returns a string array of values of an argument (i.e "-parm1 -parm2 -parm3" for -parm1 argument), or an empty array if no such argument exists
   	 * IMPORTANT!!! the values of the argument must start with a '-' character AND/OR
   	 * the argument shoul be the last argument in the array (i.e. a list of KEY-VALUE pairs)
   	 * @param argName argument key name (with the '-' character)
   	 */
	public String[] getArgumentValues(String argName) {
	    //validate input
	    if (m_args.length <= 0) return null;
	    // An empty argument array or a blank name gives null; an empty array comes back only when
	    // the name is absent.
	    if ( (argName == null) || (argName.trim().length() <= 0)) return null;

	    String propertiesValue = getArgFromProperties(argName);
        if (propertiesValue != null) {
            // A file value is split on single spaces: "a b" gives {"a","b"}, and "a  b" gives
            // {"a","","b"}.
            return propertiesValue.split(" ");
        }

        String[] res = null;

        //search for value that follows argument name
        for (int x = 0; x < m_args.length; x++) {
            if (argNamesAreEqual(m_args[x], argName)) {
                int count = 0;
                //the remaining arguments are not value arg. This means no value was provided - else the next argument is the value
                if ( (x + 1) >= m_args.length){
                    return null;
                }
                //If the next argument is an empty string, consider this to be no value was provided
                if (m_args[x + 1].length() <= 0) {
                    return null;
                }
                // Counts the run of following tokens that are non-empty and do not start with '-';
                // {"-f","a","b","-x"} gives 2 for "-f".
                for(int y = x; ((y <= m_args.length) && ((y+1) < m_args.length) && (m_args[y+1].length() > 0) && (m_args[y+1].charAt(0) != '-')); y++) {
                	count = count + 1;
                }
                // The next token starts with '-', so no values follow.
                if (count == 0){
                	return null;
                }
                res = new String[count];
                for(int y = 0; y < count; y++) {
                	res[y] = m_args[x+(y+1)];
                }
                
                //return value and exit
                return res;
            }
        }

        //no such argument found - return empty array
        return new String[0];

    }

	/**
	 * Returns a boolean indication of whether an argument (i.e "-parm1") is present in the argument array
	 * @param i_args args array
	 * @param argName argument key name (with the '-' character)
	 */
	public static boolean isArgumentPresent(String[] i_args, String argName)
	{
		ArgsParser ap = new ArgsParser(i_args);
		return ap.isArgumentPresent(argName);
	}

	/**
	 * Returns a boolean indication of whether an argument (i.e "-parm1") is present in the argument array
	 * @param argName argument key name (with the '-' character)
	 */
	public boolean isArgumentPresent(String argName)
	{
		//validate input
		if (m_args.length <= 0) return false;
		if ( (argName == null) || (argName.trim().length() == 0)) return false;

		String propertiesValue = getArgFromProperties(argName);
		if (propertiesValue != null) {
			return true;
		}
		
		//search for the argument name
		for (int x=0; x < m_args.length; x++)
		{
			if (argNamesAreEqual(m_args[x], argName))
			{
				return true;
			}
		}

		//no such argument found - return false
		return false;
	}

	public static java.lang.String argsToString(String[] i_args)
	{
		ArgsParser ap = new ArgsParser(i_args);
		return ap.toString();
	}

	/**
	 * Each token is followed by one space, so {"a","b"} gives "a b ".
	 */
	public String toString() {
	    if(m_args == null) {
	        return "";
	    }
	    String str = "";
	    for (int i=0; i< m_args.length; i++)	{
	        str += m_args[i]+" ";
	    }
	    return str;
	}

	/**
	  * Returns true if usage was requested within the argument array:<br>
	  *	Anywhere in the array there's a single-token which is one of:<br>
	  *	"-?" "-h" "-help" "--help" in any combination of upper and lower case
	  */
	public static boolean isUsageRequested(String[] i_args)
	{
		ArgsParser ap = new ArgsParser(i_args);
		// The static form always ignores case, so "-HELP" counts; the instance form follows the
		// parser's setting.
		ap.m_isCaseSensitive = false;
		return ap.isUsageRequested();
	}

	/**
	  * Returns true if usage was requested within the argument array:<br>
	  *	Anywhere in the array there's a single-token which is one of:<br>
	  *	"-?" "-h" "-help" "--help", compared by the case sensitivity of this parser
	  */
	public boolean isUsageRequested() {
	    String[] helpArgs = {"-?", "-h", "-help", "--help"};
	    for (int i=0; i < m_args.length; i++) {
			String arg = m_args[i];
			for (int j=0; j < helpArgs.length; j++) {
				if (argNamesAreEqual(arg, helpArgs[j])) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns whether the two argument names are equal - by the rules of case sensivity defined in m_isCaseSensitive.
	 * @param argA argument name 1.
	 * @param argB argument name 2.
	 */
	private boolean argNamesAreEqual(String argA, String argB)
	{
		//a null value is never equal to a non-null value
		if ((argA == null) && (argB != null)) return false;
		if ((argA != null) && (argB == null)) return false;

		//two null values are equal
		if ((argA == null) && (argB == null)) return true;

		//given that none of the values are null, do the .equals test
		if (m_isCaseSensitive == true)
		{
			// Both are non-null here.
			return argA.equals(argB);
		}
		else
		{
			return argA.equalsIgnoreCase(argB);
		}
	}
	
	/**
	 * Returns the value of an argument in the properties file
	 * @param argKey
	 * @return
	 */
	private String getArgFromProperties(String argKey) {
		// A null key gives null.
		if (argKey == null) {
			return null;
		}
		String val = null;
		if (!m_isCaseSensitive) {
			for (Enumeration<String> keys = (Enumeration<String>)m_argFileProperties.propertyNames(); keys.hasMoreElements();) {
				String key = keys.nextElement();
				if (argKey.equalsIgnoreCase(key)) {
					val = m_argFileProperties.getProperty(key);
					break;
				}
			}
		} 
		else {
			val = m_argFileProperties.getProperty(argKey);
		}
		// Values from the file go through getDecryptedValue, so encrypted entries are returned
		// decrypted.
		val = getDecryptedValue(argKey, val);
		return val;
	}
	
	/** Creates an array of arguments from the keys and values in a properties file*/
	private String[] getArgsFromProperties() {
		List<String> argList = new ArrayList<String>();
		// Pairs come in the order propertyNames yields them, which need not match the file. Keys
		// are added as written, without a leading '-'.
		for (Enumeration<String> keys = (Enumeration<String>)m_argFileProperties.propertyNames(); keys.hasMoreElements();) {
			String key = keys.nextElement();
			argList.add(key);
			String val = m_argFileProperties.getProperty(key);
			val = getDecryptedValue(key, val);
			if (val != null) {
				argList.add(val);
			}
		}
		return argList.toArray(new String[]{});
	}
	
    /**
     * Returns the decrypted string if it is not null and if it was earlier encrypted
     * 
     * @param key is a destriptive key not necessarily used in encryption
     * @param val is the string value to be decrypted (if encrypteds)
     * @return the decrypted value 
     */
    private static String getDecryptedValue(String key, String val) {
        // A null value passes through untouched.
        if (val == null) {
            return val;
        }
        UAMSSecurityContext context = null;
        try {
            // Each call opens its own security context and always logs it out in the finally
            // block.
            context = new UAMSSecurityContext("SysCtcUser", "ASC");
            if (context.isEncrypted(val)) {
                val = context.decrypt(val);
            }
        } catch (Throwable t) {
            // On any failure the value is returned as it was, not decrypted, and only a warning is
            // logged.
            log.warning(Msg.def.get(Msg.errUnableToDecryptValueCN, key), t);
            
        } finally {
            if (context != null)
                try {
                    context.logout();
                } catch (Throwable t2) {}
        }
        return val;
    }

	/** Return the processed args - with the argument specified in the constructor fully exploded */
	public String[] getProcessedArgs()
	{
		// With no file properties this returns the array given to the constructor itself, not a
		// copy.
		if (m_argFileProperties.size() == 0) {
			return m_args;
		}
		
		List<String> argList = new ArrayList<String>();
		
		for (int i=0, num=m_args.length; i<num; i++) {
			if (argNamesAreEqual(m_args[i], m_argFileKey)) {
				// Skips the file-name token that follows the key and puts the file's pairs in its
				// place; {"-credentials","c.properties","-x"} with u=bob in the file gives
				// {"u","bob","-x"}.
				i++; //there should be another parameter - the name of the argument file
				String[] propertiesArgs = getArgsFromProperties();
				if (propertiesArgs != null) {
					for (int j=0, numj=propertiesArgs.length; j<numj; j++) {
						argList.add(propertiesArgs[j]);
					}
				}
			} else {
				argList.add(m_args[i]);
			}
		}
		
		return argList.toArray(new String[]{});		
	}
}
