package mellano.epi.xml;

/**
 * Describes a generic object resolver that associates an identifier with a
 * object. The intended use is for resource resolution when dealing with more
 * than one implementation of a class family.
 */
public interface ObjectResolver {
	/**
	 * returns the Java class that this resolver can return objects for.
	 * Implementors of this interface should take care to return the class or
	 * superclass that it can handle.
	 */
	public Class getClassFamilyToResolve();
	/**
	 * returns the object associated with identifier. This method only returns
	 * the objects of the Java class that can be returned by the reslover.
	 */
	public Object resolve(Class expectedType, String identifier)
		throws DatFormatException;

}
