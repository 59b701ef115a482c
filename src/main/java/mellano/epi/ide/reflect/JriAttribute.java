package mellano.epi.ide.reflect;

/** JRI wrapper around an EPI attribute. */
public class JriAttribute extends JriEntity
{
	public static final JriAttribute[] ZERO_ATTRIBUTES = new JriAttribute[0];
	
	/** Returns the attribute map type, if this is a map */
	public JriClass getMapType() { return JriClass.makeClass(getMapType(ptr)); }

	/** Returns the attribute type */
	public JriClass getType() { return JriClass.makeClass(getType(ptr)); }

	/** Returns the attribute collection type, if this is a collection */
	public JriClass getCollectionType() { return JriClass.makeClass(getCollectionType(ptr)); }
	
	/** Returns true iff this attribute is the primary key of the specified class */
	public boolean isPrimaryKey(JriClass cls)
	{
		// The primary key is named by the class's "PrimaryKey" attachment and matched by exact
		// name. A class without that attachment gives false.
		String pkName = cls.findAttachment("PrimaryKey");
		return (pkName != null && pkName.equals(getName()));
	}
	
	/** Returns true iff this attribute is a virtual one */
	public boolean isVirtual()
	{
		// Always false for this type.
		return false;
	}
	
	/** Returns the attribute name */
	public String getName() { return getId(); }
	
	/** Returns true iff this attribute is abstract. */
	public boolean isAbstract()
	{
		return isAbstract(ptr);
	}

	/** Constructor */
	JriAttribute(int ptr) { super(ptr); }

	/**
	 * A zero native pointer yields null rather than a wrapper.
	 */
	static JriAttribute makeAttribute(int ptr) { return ptr != 0 ? new JriAttribute(ptr) : null; }

	private native static int getMapType(int ptr);
	private native static int getType(int ptr);
	private native static int getCollectionType(int ptr);
	private native static boolean isAbstract(int ptr);
}
