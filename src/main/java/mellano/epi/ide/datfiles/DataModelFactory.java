package mellano.epi.ide.datfiles;

/**
 * A simple interface that allows you to dynamically load and save any kind of
 * "data model" in any particular data format.
 *
 * @see DatReader
 */
public interface DataModelFactory {
	/**
	 * Returns a new instance of class c, using <CODE>name</CODE> as its id.
	 * If a name mangling is appropriate for this model, then apply that to name as well.
	 * @param c Class of instance to return
	 * @param name The ID of the new instance.
	 * @return a new instance
	 */
	public Object newInstance(Class c, String name); // Name is for ID

	/**
	 * Returns the Class object associated with the class or interface with the given string name.
	 * This performs the same job as Class.forName(), but introduces the ability to supply a mapping.
	 * Typically, you'd use a table from old names to new names and find the new version of
	 * className in the table.
	 *
	 * @param className
	 * @return the Class for className
	 */
	public Class toClass(String className) throws ClassNotFoundException;

	/**
	 * Set whether to use extensions to the snapplication, such as new Step types, etc.
	 * @param pack name of package where extensions are located
	 * @param use true <==> <CODE>pack</CODE> contains extensions
	 */
	public void useExtensions(String pack, boolean use);
	/**
	 * Add a mapping between an old name and a current name.  This is used to map in old class names.
	 * @param oldName
	 * @param newName
	 */
	public void addClassMapping(String oldName, String newName);

	/**
	 * If True, then attribute-setting methods (calls to "setXXXX" object methods) do not throw exceptions.
	 * @param quietSetters
	 */
	public void setQuietCalls(boolean quietSetters);
	/**
	 * If True, then errors in reading setters are quietly ignored.
	 * @return whether calls are quiet
	 */
	public boolean isQuietCalls();
}
