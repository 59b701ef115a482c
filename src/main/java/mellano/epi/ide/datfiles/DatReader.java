package mellano.epi.ide.datfiles;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A generic reader for .DAT data storage files.   The format is simple
 * in design, but tricky to handle.  These files look like
 * 
 * className : "className" = {attribute} :  = "value";
 * 
 * After parsing, they collectively define a set of objects.
 */
public class DatReader {
	// Some constants for speedy string comparison.
	private static final String ADDMEMBER = "addmember";

	/**
	 * The word "unknown" stands for a null reference, an empty list or an unset enum.
	 */
	private static final String UNKNOWN = "unknown";

	private static final String ENUM_SUFFIX = "CN";
	
	/**
	 * Marks "no class name read yet" in list decoding.
	 */
	private static final String UNINITIALIZED = "?";
	
	private static final String[] EMPTY_STR_LIST = new String[0];
	
	
	// Class and field names for workarounds.
	private static String PROC="mellano.epi.ide.extensions.BusinessProcess";
	private static String STEP= "mellano.epi.ide.extensions.Step";
	private static String ALARM="mellano.epi.ide.extensions.Alarm";
	private static String SUBPROCSTEP = "mellano.epi.ide.extensions.SubprocessStep";
	/**
	 * For Foo:"s1".ParentProcess := Bar:"p1"; group 1 is "Foo" (step class) and group 2 is "Bar"
	 * (process class).
	 */
	private static String PROC_STEP_PATTERN = "^(.*):.*\\.ParentProcess := (.*):";
	private static String ALARM_PATTERN = "^(.*):.*\\.TriggerStep :=";
	private static String PROC_STEP_ATR = "ParentProcess";
	private static String ALARM_STEP_ATR = "TriggerStep";

	// Token types that aren't defined in StreamTokenizer:
	private static final int STRING_DELIM = '"';
	private static final int COMMA = ',';
	private static final int COLON = ':';
	private static final int END_DATA = '%';
	private static final int EOS = ';';
	
	// The factory that we use to build our objects.  Set by constructor.
	private DataModelFactory m_dmf;
	
	// Map of names to objects, built when we read.
	private Map<String,Object> m_objects; // An in-memory cache rebuilt on load.
	// The Lexer.
	private StreamTokenizer m_lex;
	// Name of the file being parsed.
	private String m_filename; // set by load()
	// The data we're parsing (needed to initialize class name mappings)
	private String m_contents;
	
	// Support for "mapped attribute names":
	private Map<String,Method> m_setters = new HashMap<String,Method>();
	private Map<String,String> m_atrNames = new HashMap<String,String>();

	/**
	 * Creates a new DatReader instance that uses <CODE>dmf</CODE> for it's
	 * Class and instance management.
	 * @param dmf A DataModelFactory object.
	 */
	public DatReader(DataModelFactory dmf) {
		m_dmf = dmf;

		initAtrMap();
	}
	/**
	 * Reads the .DAT file (abandons existing data)
	 *
	 * @param stream
	 * @return hashmap with objects
	 * @throws Exception
	 */
	public Map<String,Object> load(InputStream stream) throws Exception {
		// All parsing state lives in fields, so loads on one reader must not overlap.
		synchronized(DatReader.this) {
			// The full text is kept because augmentMappings scans it again when a class name
			// cannot be resolved.
			m_contents = readAll(stream);
			if(m_filename == null) {
				// Only a label for exceptions raised by expect.
				m_filename = "<unknown>"; // for error messages
			}

			m_lex = getTokenizer(m_contents);

			m_objects = new HashMap<>();

			while(m_lex.nextToken() != StreamTokenizer.TT_EOF) {
				switch(m_lex.ttype) {
					case StreamTokenizer.TT_WORD: // == Class name or keyword
						// check for keyword
						if (m_lex.sval.equals(ADDMEMBER)) {
							parseAddmember();
						} else { // assume class name.
							parseAttribute();
						}
						break;
					// The '%' end-of-data marker carries no content.
					case END_DATA:
						break; // ignore
					default:
						System.out.println("Unexpected token " + m_lex.sval); break;
				}
			}
			return m_objects;
		}
	}


	/**
	 * Cheapo function that reads entire inputstream and returns it as a string.
	 *
	 * @param stream
	 * @return the stream contents, one "\n" after each line
	 * @throws IOException
	 */
	private String readAll(InputStream stream) throws IOException {
		StringBuilder result = null;

		BufferedReader r = null;

		result = new StringBuilder();
		r = new BufferedReader(new InputStreamReader(stream));
		String str;
		// readLine drops line terminators; appending "\n" keeps the tokenizer's line numbers right
		// and lets the MULTILINE patterns see each line.
		while((str = r.readLine())!= null) {
			result.append(str);
			result.append("\n");
		}
		r.close();

		return result.toString();
	}

	/**
	 * Reads the first object of a particular type from stream,
	 * and returns it's ID.  <B>Note:</B> The class name mapping
	 * only works correctly if the {@link #load} method is called
	 * first with the same stream.  You'll get an Exception otherwise.
	 *
	 * @param c Type of object to search for
	 * @param stream
	 * @return the id of the first object of type c, or null
	 * @throws Exception
	 */
	public String getFirstId(Class<?> c, InputStream stream) throws Exception {
		// Tokenizes the stream directly, but class-name recovery still scans m_contents from the
		// last load.
		synchronized(DatReader.this) {
			m_objects = new HashMap<>();
			m_filename = "<unknown>"; // for error messages

			m_lex = getTokenizer(stream);

			// Starting at this means the loop ends at once if c is assignable from DatReader, and
			// the result is then null.
			Object curObj = this;
			// Stops at end of input or as soon as an addmember created an instance of c.
			while(m_lex.nextToken() != StreamTokenizer.TT_EOF && !c.isAssignableFrom(curObj.getClass())) {
				switch(m_lex.ttype) {
					case StreamTokenizer.TT_WORD: // == object name
						// check for keyword
						if (m_lex.sval.equals(ADDMEMBER)) {
							curObj = parseAddmember();
							if(curObj == null) {
								return null;
							}
						} else { // assume object name.
							parseAttribute();
						}
						break;
					default:
						System.out.println("Unexpected token " + m_lex.sval); break;
				}
			}

			// Need to give object the id string: traverse the hash until we find our object.
			Set<Map.Entry<String,Object>> entries = m_objects.entrySet();
			Iterator<Map.Entry<String,Object>> entryIterator = entries.iterator();
			Map.Entry<String,Object> entry;
			while(entryIterator.hasNext()) {
				entry = entryIterator.next();
				if(entry.getValue() == curObj) {
					String id = entry.getKey();
					// Keys have the form class:id, e.g. "Step:s1" gives "s1".
					return id.substring(id.indexOf(":")+1); // values are classname:id, we just want id
				}
			}
			return null;
		}
	}

	// currently pointing to Addmember
	private Object parseAddmember() throws IOException {
		// parse the list
		// here, we have the class name:
		expect(StreamTokenizer.TT_WORD);
		String className = m_lex.sval;
		expect(',');
		expect(STRING_DELIM);
		String id = m_lex.sval;
		// The number after the id is read and discarded.
		expect(StreamTokenizer.TT_NUMBER);

		// Let's build the object NOW, so we can use its name for attributes
		Object retval = null;
		try {
			// getObj has already retried after augmenting mappings, so a ClassNotFoundException
			// here yields null.
			retval = getObj(className,id);
		} catch(ClassNotFoundException e) {}

		return retval;
	}

	private void expect(int token) throws IOException {
		if(m_lex.nextToken() != token) {
			throw new IllegalStateException("Unexpected token '" +m_lex.sval + "' at line " + m_lex.lineno() + " of " + m_filename);
		}
	}

	// Attribute name and list are as follows:
	// className:"id".attributeName := expression
	//
	// Where the possible expressions are:
	//   "DoubleValue";
	//   classname:"objId";
	//   {cn:"objId","objId",cn:"objId"};
	//   strValue;
	private void parseAttribute() throws Exception {
		String className = m_lex.sval;
		expect(':');
		expect(STRING_DELIM);
		String id = m_lex.sval;

		Object snapObj = getObj(className,id);

		expect(StreamTokenizer.TT_NUMBER); // the tokenizer reads the "." as a number
		expect(StreamTokenizer.TT_WORD);
		String attrName = m_lex.sval;
		expect(COLON);
		expect('='); // Assignment

		Class<?> cl = m_dmf.toClass(className);
		Method setter = findSetter(cl,mappedAtrName(cl,attrName));
		if(setter == null) {
			// In quiet mode the whole statement up to ';' is skipped, so parsing resumes at the
			// next statement.
			if (m_dmf.isQuietCalls()) {
				readToToken(m_lex, EOS);
				return;
			} else {
				throw new Exception("no attribute found for " + attrName +
						" in " + snapObj.getClass());
			}
		}

		// Use setter.getParameterTypes as a hint when decoding value.
		Object value = decodeValues(setter.getParameterTypes()[0]);
		// Decoders may stop before the ';'. This realigns the tokenizer and does not advance if
		// ';' is already current.
		readToToken(m_lex,EOS); // skip to end, regardless of type.
		setter.invoke(snapObj,value);
	}

	// Find setter fn using the set<attributename> pattern.
	private Method findSetter(Class<?> c, String atrName) {
		String key = toKey(c.getName(),atrName);

		// Check cache 1st:
		Method m = m_setters.get(key);
		// Only hits are cached; a missing setter is searched again on each attribute.
		if (m != null)
			return m;

		// Not found.  Look
		String setterName = "set" + atrName;
		// The name match ignores case, so attribute "name" finds setName.
		Method[] methods = c.getMethods();
		for(int i = 0; i < methods.length; i++) {
			// look for setFoo with one parameter.
			if(methods[i].getReturnType() == void.class &&
					methods[i].getParameterTypes().length == 1 &&
					methods[i].getName().equalsIgnoreCase(setterName)) {
				// Cache and return:
				m_setters.put(toKey(c.getName(),atrName),methods[i]);
				return methods[i];
			}
		}
		return null;
	}

	private void readToToken(StreamTokenizer tokenizer, int token) throws Exception {
		// Tests the current token before reading, so a tokenizer already on token stays put.
		while(tokenizer.ttype != token && tokenizer.ttype != StreamTokenizer.TT_EOF) {
			tokenizer.nextToken();
		}
	}


	// On entry, m_lex is positioned after the ":=" of the attribute.
	// Reads and returns the attribute value, using type as a hint.
	private Object decodeValues(Class<?> type) throws Exception {
		if(type == boolean.class || type == Boolean.class) { // translate to Java boolean
			expect(StreamTokenizer.TT_WORD); // may be "true" or "false" or "unknown"
			// Anything but "true" in any case, including "unknown", gives false.
			return Boolean.valueOf(m_lex.sval);
		} else if(type == int.class) {
			m_lex.nextToken();
			if(m_lex.ttype == StreamTokenizer.TT_NUMBER) {
				// The cast truncates toward zero, so 3.9 becomes 3. A non-number gives 0.
				return (int)m_lex.nval;
			} else {
				return 0;
			}
		} else if(type == double.class) {
			m_lex.nextToken();
			if(m_lex.ttype == StreamTokenizer.TT_NUMBER) {
				return m_lex.nval;
			} else {
				return 0.0;
			}
		} else if(type.isArray()) { // needs special handling
			return decodeList(type);
		} else if(type == String.class) { // Simple string
			m_lex.nextToken();
			if(m_lex.ttype == STRING_DELIM) {
				return m_lex.sval;
			} else {
				return "";
			}
		} else if(mellano.epi.reflect.Enum.class.isAssignableFrom(type) || mellano.epi.ide.reflect.Enum.class.isAssignableFrom(type)) { // EPI enum
			return snapToJavaEnum(type);
		} else { // must be a unique_id of an object. Look up in hash.
			// Format of this object is: <ClassName> : <string id> ;
			expect(StreamTokenizer.TT_WORD);
			if(m_lex.sval.equals(UNKNOWN)) {
				return null;
			}
			String clsName = m_lex.sval;
			expect(COLON);
			expect(STRING_DELIM);
			String objid = m_lex.sval;

			// A forward reference creates the instance now; its own attribute lines fill it in
			// later.
			Object obj = getObj(clsName,objid);
			return obj;
		}
	}


	private StreamTokenizer getTokenizer(InputStream stream) {
		StreamTokenizer lex = new StreamTokenizer(new BufferedReader(new InputStreamReader(stream)));
		return initTokenizer(lex);
	}


	private StreamTokenizer getTokenizer(String s) {
		StreamTokenizer lex = new StreamTokenizer(new StringReader(s));
		return initTokenizer(lex);
	}


	private StreamTokenizer initTokenizer(StreamTokenizer lex) {
		// Quoted text becomes one token of type '"', with the contents in sval.
		lex.quoteChar(STRING_DELIM);
		lex.slashSlashComments(true);
		// Adds underscore so names like foo_bar form a single word.
		lex.wordChars(95,95); // _ is a word character.
		return lex;
	}

	// Looks up object by classname, creates a new instance if not found.
	private Object getObj(String classname, String objname) throws ClassNotFoundException {
		String key = toKey(classname,objname);
		Object retval = m_objects.get(key);
		// Objects are keyed by class:id, so one id under two class names gives two objects.
		if(retval == null) {
			try {
				Class<?> c = m_dmf.toClass(classname);
				retval = m_dmf.newInstance(c,objname);
				m_objects.put(key,retval);
			} catch(ClassNotFoundException e) {
				// Last chance: try to fix by augmenting mappings.
				augmentMappings(m_dmf,m_contents);
				Class<?> c = m_dmf.toClass(classname);
				retval = m_dmf.newInstance(c,objname);
				m_objects.put(key,retval);
			}
		}
		return retval;
	}

	// Hard-coded workaround for class mappings for BPs and alarms.
	private void augmentMappings(DataModelFactory dmf, String data) {
		BufferedReader b = new BufferedReader(new StringReader(data));
		// Keeps only lines naming ParentProcess or TriggerStep, so the patterns scan less text.
		CharSequence chars = pruneData(b,PROC_STEP_ATR,ALARM_STEP_ATR);
		// Leaves the factory in quiet mode for all later calls.
		dmf.setQuietCalls(true);

		Pattern bpPattern = Pattern.compile(PROC_STEP_PATTERN,Pattern.MULTILINE);
		Matcher m = bpPattern.matcher(chars);
		while(m.find()) {
			String stepClass = m.group(1);
			String bpClass = m.group(2);
			dmf.addClassMapping(stepClass,STEP);
			dmf.addClassMapping(bpClass,PROC);
		}

		Pattern alarmPat = Pattern.compile(ALARM_PATTERN,Pattern.MULTILINE);
		Matcher am = alarmPat.matcher(chars);
		while(am.find()) {
			String match = am.group(1);
			dmf.addClassMapping(match,ALARM);
		}
		dmf.addClassMapping("SubprocessStep",SUBPROCSTEP);
	}

	// Reads all lines from r and keeps only the lines that contain any of the filter strings.
	// Returns the result as a string.
	private CharSequence pruneData(BufferedReader r, String filter1, String filter2) {
		try {
			StringBuilder result = new StringBuilder();
			String str;
			while((str = r.readLine())!= null) {
				if(str.contains(filter1) || str.contains(filter2)) {
					result.append(str);
					result.append("\n");
				}
			}
			return result;
		} catch(Exception e) {
			// On a read error no pattern matches, and only the SubprocessStep mapping is added.
			return "";
		}
	}


	private Object snapToJavaEnum(Class<?> targetType) throws Exception {
		expect(StreamTokenizer.TT_WORD); // should be enum val (or unknown)
		// Since Snap IDL implements enums with CN on the values:
		// enum Status { ....; completeCN }
		// we have to handle a special case here:
		String sname = m_lex.sval;
		String jname = sname;
		if(m_lex.sval.equals(UNKNOWN)) { //unknown enumerator
			return null;
		} else if(sname.endsWith(ENUM_SUFFIX)) {
			// strip the suffix
			jname = sname.substring(0,sname.length()-ENUM_SUFFIX.length());
		}
		Method valueOf = targetType.getMethod("valueOf",new Class[] {String.class});
		try {
			return valueOf.invoke(null,new Object[] {jname});
		} catch(Exception e) { // Try lowercase 1st letter:
			// The second try, e.g. "Complete" to "complete". If this fails too, the exception
			// propagates.
			String ucname = jname.substring(0,1).toLowerCase() + jname.substring(1);
			return valueOf.invoke(null,new Object[] {ucname});
		}
	}

	private String toKey(String classname,String id) {
		return classname + ":" + id;
	}

	private Object decodeList(Class<?> type) {
		try {
			// List format is: {type1:"id1","id2",type2:"id3"}
			Class<?> elementType = type.getComponentType();
			if(elementType.equals(String.class)) {
				return decodeStrList();
			} else {
				return decodeObjList(elementType);
			}
		} catch(IOException e) {
		} catch(ClassNotFoundException e) {
			System.out.printf("Could not decode line \n");
			e.printStackTrace();
		}
		// return empty list:
		return Array.newInstance(type.getComponentType(), 0);
	}

	private String[] decodeStrList() throws IOException {
		List<String> strs = new ArrayList<String>();
		// Consumes the closing ';', so the caller's readToToken does not advance further.
		while(m_lex.nextToken() != EOS) {
			switch(m_lex.ttype) {
				case StreamTokenizer.TT_WORD:
					if(m_lex.sval.equals(UNKNOWN)) { // empty list
						// Returns before the ';', and the caller skips the rest.
						return EMPTY_STR_LIST;
					} else {
						System.out.printf("Got unexpected word '%s'\n",m_lex.sval);
					} break;
				case STRING_DELIM: 
					strs.add(m_lex.sval);
					break;
				default: break;
			}
		}
		String[] retval = new String[strs.size()];
		strs.toArray(retval);
		return retval;
	}

	// Read a list of objects from m_lex.
	private Object decodeObjList(Class<?> elementType) throws IOException, ClassNotFoundException {
		List<Object> objs = new ArrayList<Object>();
		String classname = UNINITIALIZED; // classname persists across commas.
		String objname = UNINITIALIZED;
		while(m_lex.nextToken() != EOS) {
			switch(m_lex.ttype) {
				case StreamTokenizer.TT_WORD: // either 'unknown' or a class name
					if(m_lex.sval.equals(UNKNOWN)) { // empty list
						return Array.newInstance(elementType,0);
					}
					classname = m_lex.sval;
					objname = UNINITIALIZED;
					break;
				case STRING_DELIM: // id of an object
					objname = m_lex.sval;
					if(classname.equals(UNINITIALIZED)) {
						System.out.printf("Got object name %s without classname\n",objname);
					}
					// Each id uses the class name read last.
					objs.add(getObj(classname,objname));
					break;
				case COMMA: // reset object name; the class name carries over
					objname = UNINITIALIZED; break;
				default: break; // ignore everything else
			}
		}
		// An array of the exact element type and size, so the setter receives its declared
		// parameter type.
		Object results = Array.newInstance(elementType,objs.size());
		results = objs.toArray((Object[])results);
		return results;
	}


	// Hook for attribute name mappings; currently none are defined.
	private void initAtrMap() {
	}

	private String mappedAtrName(Class<?> c, String atrName) {
		// With no entries in m_atrNames, the attribute name is returned unchanged.
		String retval = m_atrNames.get(toKey(c.getName(),atrName));
		if(retval == null) {
			retval = atrName;
		}
		return retval;
	}
}
