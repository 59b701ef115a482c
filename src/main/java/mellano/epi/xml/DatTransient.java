package mellano.epi.xml;

import java.util.Collection;

/**
 * A DatIdentified which can have some of its attributes defined as transient.
 * 
 * Introspection of the bean is utilized in the process of XMLization.
 * Normally, if a bean has a read_Something() Write_Something() pair of methods,
 * the attribute "Something" will be stored in the XML. 
 * 
 * However, if the Something attribute has not yet been initialized ( either
 * its just a DataLink to a remote value, or just encapsulates a transient,
 * like when Something is a socket), probably you do not want to write this
 * attribute to the XML.
 * In this case, the bean should implement DatTransient, and return a Collection
 * of the DatIdentifier.LocKeys of the attributes to be excluded from the
 * default XMLization process.
 */
public interface DatTransient
{
  /** return the Collection of LocKeys for the attributes to be left untouched.
    * @return the LocKeys of the attributes to be exluded in the XMLization process. 
    */
  Collection getTransientAttributes();
  
} // end of interface
