package mellano.epi.util;

import mellano.epi.error.EpiIllegalArgumentException;

import java.util.Collection;
import java.util.Set;

/**
 * This TypedSet class is a delegating type safe wrapper class for any set. That
 * is, it conforms to the Set interface and has another class doing the real
 * work.
 *   
 */
@SuppressWarnings("unchecked")
public class TypedSet extends SetDelegator implements TypedCollection {
	static final long serialVersionUID = -3121472312001313451L;

    // /////////////////// Filed for TypedCollection stuff /////////////////

    /**
     * @serial This class defines the type of elements that are allowed in the
     *         set. This class acts as the blueprint class and is not possible
     *         to change..
     */
    private transient Class contentType;

    // Used in the super constructor when you need to specify whether
    // verification is done or not
    private static boolean DO_NOT_VERIFY = false;
    private static boolean VERIFY = true;

    /**
     * This is a convenience constructor for classes that wish to give up the
     * flexibility of being able to specify the delegate Set used at
     * construction, but still want the functionality of TypedSets. This
     * constructor uses a UniqueList as the delegate Set.
     * 
     * @param contentClass The blueprint class that describes the type of
     *            objects that can be in this list.
     */
    public TypedSet(Class contentClass) {
        // UniqueList is based on ArrayList, so this set iterates in insertion order.
        this(contentClass, (Set) new UniqueList());
    }

    /**
     * Creates a TypedSet backed by the given Set. This one does the
     * verification that the Set contents are valid against the blueprint.
     * 
     * @param contentClass the blueprint class that defines the type of objects
     *            that can be in the set.
     * @param set the Set that will provide the backing to this object. All
     *            modification operations will effect the backing colection and
     *            vice versa.
     */
    public TypedSet(Class contentClass, Set set) {
        // Existing contents are type-checked. Nulls already in set pass the check and stay.
        this(contentClass, set, VERIFY);
    }

    /**
     * Internal constructor to create a TypedSet. This constructor allows you to
     * specify whether the provided set will be verified that it is type safe.
     * This removes type verication and added coding complexity when dealing
     * with creating new TypedSets as a result of method calls
     * 
     * @param contentClass the blueprint that defines the type of objects that
     *            can be in the set.
     * @param set the set that is used to do the work for all the calls.
     * @param verify set to <code>true</code> to verify that everything in
     *            set is a member of contentClass. Set to false to skip the
     *            check.
     * @throws IllegalArgumentException if the set is verified and contains an
     *             element of the wrong type.
     */
    private TypedSet(Class contentClass, Set set, boolean verify) {
        super(set);
        contentType = contentClass;
        if (verify && (TypedHelper.verifyCollection(contentClass, set) == null)) {
            String msg = Msg.def.get(Msg.expInvInstCollCN, "set");
            throw new EpiIllegalArgumentException(msg);
        }
    }

    public Object duplicate() {
        Set dupe = TypedHelper.duplicateSet((Set) delegate);
        // The copy holds elements already checked here, so verification is skipped.
        return new TypedSet(contentType, dupe, DO_NOT_VERIFY);
    }

    /**
     * Creates an empty TypedSet without duplicating the internal set - only
     * the contentType is reused
     * 
     * @return an empty TypedSet with the same content type
     */
    public Object duplicateEmpty() {
        Set dupe = TypedHelper.duplicateSetEmpty((Set) delegate);
        return new TypedSet(contentType, dupe, DO_NOT_VERIFY);
    }

    public Class getContentType() {
        return contentType;
    }

    // /////////////////// Overriden Methods /////////////////
    public boolean add(Object o) {
        // Only add and addAll need a type check, since a Set has no positional inserts or set
        // method.
        return TypedHelper.add(contentType, delegate, o);
    }

    public boolean addAll(Collection c) {
        return TypedHelper.addAll(contentType, delegate, c);
    }

    // ////////////////// SERIALIZATION STUFF /////////////////////
    private void readObject(java.io.ObjectInputStream stream) throws java.io.IOException,
            ClassNotFoundException {
        // Restores only the content type, in the order writeObject wrote it.
        contentType = (Class) stream.readObject();
    }

    private void writeObject(java.io.ObjectOutputStream stream) throws java.io.IOException {
        stream.writeObject(contentType);
    }
}
