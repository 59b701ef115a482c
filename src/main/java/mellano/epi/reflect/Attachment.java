package mellano.epi.reflect;

import mellano.epi.util.JdkCompatibilityHelperFactory;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

/** Attachments are static string constants that can be added to model classes to
associate arbitrary values for a given model entity.  These constants should be 
of the form:

atch<delimiter><entity name><delimiter><attachment name>

Delimiters can either be $ or double underscore (__).  So examples are:

atch$Model$description
atch__ClsBase__version
atch__ClsController__numRecsPerLoad

*/
public class Attachment {
    /** refers to constant name of the attachment, e.g. version 
    */
    private String name;
    
    /** Logical value attached to the entity 
    */
    private String value;
    
    /** Entity this attachment is attached to
    */
    private String entityName;

    private static final String dollarDelimiter = "$";
    
    private static final String underscoreDelimiter = "__";
    
    private static final String prefix = "atch";
    private static final String prefixPlusDollarDelim = prefix+dollarDelimiter;
    private static final String prefixPlusUnderscoreDelim = prefix+underscoreDelimiter;

    public Attachment (String entityName , String name , String value) {
        this.entityName = entityName;
    	this.name = name;
        this.value = value;
    }
    
    /** Uses default mechanism for discovering Attachments for a class.  Default implemention 
    looks at all public static final String fields (constants) in the class definition and picks
    ones of the form atch$ModelName$AtchName.  The value of the attachment is the value of the field.
    The collections of Attachments returned is unmodifiable.  To target a specific entity, 
    see findAttachments( cls, entityName ) 
    */
    static public Collection findAttachments (Class cls) {
        return findAttachments (cls, ReflectionAtchLoader.loader);
    }
    
    /** Targets a given model entity name and uses default mechanism for discovering 
    Attachments for a class, see findAttachments( cls ) 
    */
    static public Collection findAttachments (Class cls, String entityName) {
        return findAttachments (cls, entityName, ReflectionAtchLoader.loader);
    }

    /** Lets client code use custom mechanism for discoving Attachments, used if a custom
    AtchLoader derived class provided.
    */
    static public Collection findAttachments (Class cls, 
                                              AtchLoader loader) {
        AtchInfo info = AtchInfo.findOrCreate (cls, loader);
        return info.allAttachments;
    }
        
    /** Lets client code use custom mechanism for discoving Attachments, used if a custom
    AtchLoader derived class provided.
    */
    static public Collection findAttachments (Class cls, String entityName, 
                                              AtchLoader loader) {
        AtchInfo info = AtchInfo.findOrCreate (cls, loader);
        return info.getAttachmentsForEntity (entityName);
    }
    
    public String getName () {
        return name;
    }
    
    public String getValue () {
        return value;
    }
    
    public String getEntityName () {
        return entityName;
    }
    
    @Override
    public String toString () {
        return entityName + ":" + name + "=" + value;
    }
       
    /**
     * Subclasses decide which fields are enumerated and how a field's value is read.
     * createAtchFromFieldName does the name parsing for all loaders.
     */
    public static abstract class AtchLoader {
        public abstract Collection loadAttachments (Class cls);
                
        protected Attachment createAtchFromFieldName (String fieldName, 
                                                      Object fieldObj) {
            // An empty delimiter means neither prefix matched, and null is returned. The dollar
            // form is tested first.
            String delimiter = "";
            if (fieldName.startsWith (prefixPlusDollarDelim)) {
                delimiter = dollarDelimiter;
            } else if (fieldName.startsWith (prefixPlusUnderscoreDelim)) {
                delimiter = underscoreDelimiter;
            }                
                // Check that the split token occurs only once
                // after the prefix.
            if (delimiter.length() > 0) {
                // Use lastIndexOf but validate with what found
                // on forward string for split token.
                int split = fieldName.lastIndexOf (delimiter);
                
                // The delimiter must occur exactly once after the prefix: its last position must
                // equal the first one found past the prefix. For "atch__ClsBase__version" both are
                // 13, giving entity "ClsBase" and name "version". "atch__A__b__c" and "atch$foo"
                // (4 against -1) give null.
                if (split == fieldName.indexOf 
                                        (delimiter,(prefix.length()+delimiter.length()))) {
                    String entityName = 
                        fieldName.substring (prefix.length()+delimiter.length(), split);
                    String atchName = fieldName.substring (split+delimiter.length());
                    // Empty parts are rejected; "atch$$x" would give an empty entity name.
                    if ((atchName.length()>0) && (entityName.length()>0)) {
                        try {
                            String value = getFieldValue (fieldObj);
                            return new Attachment (entityName, atchName, value);
                        } catch (Exception e) {
                            // for robustness, a single exception during reflection 
                            // or whatever will not cease operation, instead this 
                            // attachment's value will be set as empty.
                            return new Attachment (entityName, atchName, "");
                        }
                    }
                }
            }
            // Null means the field is not an attachment, and loaders skip it.
            return null;
        }

        protected abstract String getFieldValue (Object fieldObj) 
                                                                throws Exception;
    }
    
    /**
     * Reads public static final String fields, including inherited public ones, since getFields is
     * used. The value is read with a null instance because the fields are static.
     */
    private static class ReflectionAtchLoader extends AtchLoader {
        public static ReflectionAtchLoader loader = new ReflectionAtchLoader();
                
        @Override
        public Collection loadAttachments (Class cls) {
            Collection c = new ArrayList();
            
            Field[] fields = cls.getFields();
            for (int i=0; i<fields.length; i++) {
                int fieldAccess = fields[i].getModifiers();
                if (Modifier.isStatic (fieldAccess) && 
                    Modifier.isFinal (fieldAccess) &&
                    fields[i].getType() == String.class) {
                    Field f = fields[i];
                    String name = f.getName();
                    Attachment atch = createAtchFromFieldName (name, f);
                    if (atch != null) {
                        c.add (atch);
                    }
                }
            }
                        
            return c;
        }
        
        @Override
        protected String getFieldValue (Object fieldObj) 
                                                    throws Exception {
            Field f = (Field) fieldObj;
            return (String) f.get (null);
        }
    }
    
    private static class AtchInfo {
        /**
         * The cache is keyed by class only. The loader passed on the first lookup of a class
         * decides its attachments for all later calls, whatever loader they pass.
         */
        private static Map classToAtchInfoMap = 
            JdkCompatibilityHelperFactory.get().createConcurrentHashMap();
                        
        public Class cls;
        public Collection allAttachments;
        private Map entityNameToAtchsMap;
                
        private AtchInfo (Class cls, AtchLoader loader) {
            this.cls = cls;
            Collection attachments = loader.loadAttachments (cls);
            // Empty results share Collections.EMPTY_LIST. Otherwise callers get an unmodifiable
            // view of the loaded list.
            if (attachments.isEmpty()) {
                allAttachments = Collections.EMPTY_LIST;
            } else {                                
                allAttachments = Collections.unmodifiableCollection (attachments);
            }
        }
                
        public static AtchInfo findOrCreate (Class cls, AtchLoader loader) {
            // Lookup and insert are separate steps, so concurrent first calls may each build an
            // AtchInfo; the later put replaces the earlier one.
            AtchInfo info = (AtchInfo) classToAtchInfoMap.get (cls);
            if (info == null) {
                info = new AtchInfo (cls, loader);
                classToAtchInfoMap.put (cls, info);
            }
            
            return info;
        }
        
        public Collection getAttachmentsForEntity (String entityName) {
            // The per-entity map is created on the first entity lookup.
            if (entityNameToAtchsMap == null) {
                entityNameToAtchsMap = 
                    JdkCompatibilityHelperFactory.get().createConcurrentHashMap();
            }
            
            Collection retval = 
                (Collection) entityNameToAtchsMap.get (entityName);
            // Entity names match case-sensitively. An entity with no attachments is cached as the
            // empty list, so later lookups of that name skip the scan.
            if (retval == null) {
                Iterator i = allAttachments.iterator();
                while (i.hasNext()) {
                    Attachment atch = (Attachment) i.next();
                    if (atch.getEntityName().equals (entityName)) {
                        if (retval == null) {
                            retval = new ArrayList();
                        }
                        retval.add (atch);
                    }
                }
                
                if (retval == null) {
                    retval = Collections.EMPTY_LIST;
                } else {
                    retval = Collections.unmodifiableCollection (retval);
                }
                entityNameToAtchsMap.put (entityName, retval);
            }
                        
            return retval;
        }
    }
}
