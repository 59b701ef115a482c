package mellano.epi.domains;

import mellano.epi.error.AssertionException;
import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.reflect.Msg;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;

/**   

A Type of class that provides a set of string Values which
have both a "coded" form and a "decodable" form.  This is particularly
useful in GUI and batch processing where a relatively long English string
phrase is indicative of a concise or "coded" value useful for program
logic.  The decode and decode/coded maps don't need to be 1:1
and the decodable phrase doesn't have to be in English.

 */
public abstract class EncodedStringType implements EnumeratedDomain {
    /**
     * Position in this list equals each value's index, set in addCode. Every per-language decode
     * list is parallel to it.
     */
    protected List possibleValues = new ArrayList();
    /**
     * Keyed by Locale.getLanguage() only, so locales that differ just by country share one decode
     * list.
     */
    private Map locales = new HashMap (3);
    
    public boolean isValid(Object t) {
        return possibleValues.contains(t);
    }

    /** the default value of this domain. */
    private Object defaultValue = null;

    /** set the default value of this domain. */
    public void setDefaultValue(Object v) {
        if (this.isValid(v)) 
            defaultValue = v;
        else 
            if (v != null)
                throw new EpiIllegalArgumentException(v.toString());
            else
                throw new EpiIllegalArgumentException("null");
    }

    /** get the default value of this domain. */
    public Object getDefaultValue() { return defaultValue; }

    /**
     *    EncodedStrings are permanently "fixed" instances of enumerated
     *    Strings.  Each one carries a code and can be decoded into a
     *    locale-specific phrase through its type.
     */
    public abstract static class EncodedString implements Serializable {
        static final long serialVersionUID = -6640475381152609565L;
        protected String code;
        protected transient EncodedStringType type;
        protected transient int index = -1;

        /**
         *   Returns the string representing the object when serialized.
         *   Lookups are done with this string, so it should be a constructed
         *   value which is unique within a type.
         */
        public String toString() {
            // code is null only before init().
            return code == null? "(null)" : code;
        }

        /**
         *   Returns a decodable version of this encoded string using 
         *   the specified Locale.
         */
        public String getDecode(Locale thisLocale) {
            // type is transient. readResolve swaps in the registered instance, which carries a
            // type; before init() type is null.
            return type.decode(this, thisLocale);
        }


        /**
         *  Returns the non-decodable "code" version of the encoded string.
         */
        public String getCode() {
            return code;
        }


        public EncodedStringType getType() {
            return type;
        }


        /**  
         *   One-time initialization method for EncodedString instances.
         */
        public EncodedString init(String code, EncodedStringType type, int index) {
            // Locks the same monitor as the domain's synchronized methods.
            synchronized(type) {
                // Only the first call takes effect. Later calls leave the fields unchanged and
                // just return this.
                if (this.code == null && this.type == null && this.index == -1) {
                    if (code == null)
                        throw new EpiIllegalArgumentException
                            (Msg.def.get(Msg.expNullArgCN, "code"));
                    this.code = code;
                    this.type = type;
                    this.index = index;
                }
            }
            return this;
        }

        protected int getTypeIndex() { return index; }

        /**
         *  Resolves a freshly deserialized EncodedString by looking
         *  in the table for its Type to find the registered version.
         */
        protected Object readResolve() throws ObjectStreamException {
            // Returns the registered instance, so deserialized values keep identity with existing
            // ones. An unknown code throws NoSuchElementException.
            return findByCode(this.getClass(), code);
        }
    }

    public EncodedString findByDecode(Locale thisLocale, String decode) {
        List lpvs = getDecodes(thisLocale);
        if (lpvs != null) {
            // Unset decode slots hold a code, so a code string can also match here.
            int index = lpvs.indexOf(decode);
            if (index >= 0) {
                return (EncodedString) possibleValues.get(index);
            }
        }
        throw new NoSuchElementException(decode);
    }   

    public EncodedString findByDecodeOrCode
        (Locale thisLocale, String decodeOrCode) {
        EncodedString retval = null;
        try {
            retval = findByDecode(thisLocale, decodeOrCode);
        } catch (NoSuchElementException nse) {
        }
        // When a string is both a decode and a code, the decode wins.
        if (retval == null)
            retval = findByCode(decodeOrCode);
        return retval;
    }

    public EncodedString findByCode(String code) {
        for (int i = 0; i < possibleValues.size(); i++) {
            EncodedString es = (EncodedString) possibleValues.get(i);
            // A null code matches nothing, so the loop ends and NoSuchElementException is thrown.
            if (es.getCode().equals(code))
                return es;
        }
        // otherwise...
        throw new NoSuchElementException(code);
    }   

    public Iterator iterator() { return possibleValues.iterator(); }

    public static EncodedString findByCode
        (Class encodedStringClass, String code) {
        try {
            // The value class must be nested in its type class. Class.forName initializes that
            // class, running static initializers that may construct and register the type.
            Class typeClass = 
                Class.forName(encodedStringClass.getDeclaringClass().getName());
            EncodedStringType typeInstance = (EncodedStringType)
                registeredClasses.get(typeClass);
            if (typeInstance == null)
                try {
                    // Needs an accessible no-arg constructor. Constructing through the protected
                    // constructor registers the instance.
                    typeInstance = (EncodedStringType)
                        typeClass.newInstance();
                } catch (Exception e) {
                    throw new AssertionException
                        ("can't construct a domain object", e);
                }
        
            return typeInstance.findByCode(code);
        } catch (ClassNotFoundException cnfe) {
            throw new AssertionException
                ("can't access a domain class", cnfe);
        }
    }   


    public static EncodedStringType getInstance(Class vsubclass) {
        // Classes that are not EncodedString yield null.
        if (EncodedString.class.isAssignableFrom(vsubclass)) {
            Class typeClass = vsubclass.getDeclaringClass();
            return getInstanceByType(typeClass);
        } else {
            return null;
        }
    }

    public static EncodedStringType getInstanceByType(Class typeClass) {
        EncodedStringType typeInstance = null;
        
        if (EncodedStringType.class.isAssignableFrom(typeClass)) {
            typeInstance = (EncodedStringType)
                registeredClasses.get(typeClass);
            if (typeInstance == null) {
                try {
                    // this loop is to invoke the static declaration code
                    // if the constructor by itself doesn't do this.
                    Field[] fields = typeClass.getDeclaredFields();
                    for (int i = 0; i < fields.length; i++) {
                        if (Modifier.isStatic(fields[i].getModifiers())) {
                            try {
                                // Reading a static field forces class initialization. One
                                // successful read is enough.
                                fields[i].get(null);
                                break;
                            } catch (Exception ignored) {
                            }
                        }
                    }
                } catch (Exception ignored) {
                }
                // This is still null if class initialization registered no instance.
                typeInstance = (EncodedStringType)
                    registeredClasses.get(typeClass);
            }
        }
        return typeInstance;
    }

    private static Map registeredClasses = new HashMap();

    /**
     *   Allows the initialization of domain details without incurring
     *   conflicts when an existing instance of a subclass has been
     *   registered.
     */
    protected EncodedStringType() {

        Class cls = this.getClass();

        synchronized (cls) {
            EncodedStringType existing = 
                (EncodedStringType) registeredClasses.get(cls);
            if (existing != null) {
                // copy any of the existing instance's state data...
                this.locales = existing.locales;
                // The list and map are shared by reference. Additions through either instance are
                // visible to both.
                this.possibleValues = existing.possibleValues;
            } else {
                // possibleValues and locales are already initialized here, but subclass fields are
                // not.
                this.init();
                registeredClasses.put(cls, this);
            }
        }

    }

    /**
     * This constructor neither runs init() nor registers. The instance keeps its own empty list
     * and map.
     */
    protected EncodedStringType(String thisType) {
    }

    /**
     *   Any additions after this method is called will generate an exception.
     */
    protected void preventAdditions() {
        // New codes and new languages then throw UnsupportedOperationException. Existing decode
        // lists stay modifiable, so addDecode for a language already present still succeeds.
        possibleValues = Collections.unmodifiableList(possibleValues);
        locales = Collections.unmodifiableMap(locales);
    }

    public synchronized EncodedString addCode(String code) {
        // A duplicate code returns the existing value. Otherwise n becomes the new value's index.
        int n = possibleValues.size();
        for (int i = 0; i < n; i++) {
            EncodedString es = (EncodedString) possibleValues.get(i);
            if (es.getCode().equals(code))
                return es;
        }
        EncodedString vv;
        try {
            vv = (EncodedString) getValueClass().newInstance();
        } catch (InstantiationException ie) {
            throw new AssertionException
                ("can't construct a domain object", ie);
        } catch (IllegalAccessException iae) {
            throw new AssertionException
                ("can't construct a domain object", iae);
        }
        vv.init(code, this, n);
        possibleValues.add(vv);
        return vv;
    }

    protected synchronized void addDecode
        (EncodedString es, Locale thisLocale, String decodable) {
        List lpvs = getDecodes(thisLocale);
        if (lpvs == null) {
            lpvs = new ArrayList();
            setDecodes(thisLocale, lpvs);
        }
        int index = es.getTypeIndex();
        // Example: index 2 on an empty list adds es's code three times, then position 2 is
        // replaced with the phrase.
        while (lpvs.size() < index+1) {
            lpvs.add(es.getCode());
        }
        lpvs.set(index, decodable);
    }   


    /**
     *   Sub-classes must implement this to initialize any class-specific state data.
     */
    abstract protected void init();

    abstract protected Class getValueClass();

    protected String getTypeName() {
        String clsName = getValueClass().getName();
        // Example: "p.Outer$Inner" gives "Inner". With no '$', indexOf returns -1, so the whole
        // name is returned.
        return clsName.substring(clsName.indexOf('$')+1);
    }

    protected synchronized void setDecodes
        (Locale thisLocale, List lpvs) {
        locales.put(thisLocale.getLanguage(), lpvs);
    }

    protected synchronized List getDecodes(Locale thisLocale) {
        // A null locale has no decodes, so decode falls back to the code.
        if (thisLocale == null) return null;
        return (List) locales.get(thisLocale.getLanguage());
    }

    private String decode(EncodedString es, Locale thisLocale) {
        int index;
        List lpvs = getDecodes(thisLocale);
        // Falls back to the code when the language has no list or the list is too short for this
        // index.
        if (lpvs == null ||
            ((index = es.getTypeIndex()) >= lpvs.size()
             || index < 0))
            return es.getCode();
        else
            return (String) lpvs.get(index);
    }

}
