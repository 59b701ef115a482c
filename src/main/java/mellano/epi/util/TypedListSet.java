package mellano.epi.util;

import mellano.epi.error.EpiIllegalArgumentException;

import java.util.Collection;
import java.util.List;

/**
 * This TypedListSet class is a delegating type safe wrapper class for any list.
 * That is, it conforms to the List interface and has another class doing the
 * real work.
 * 
 *  
 */
@SuppressWarnings("unchecked")
public class TypedListSet extends ListDelegator implements ListSet, TypedCollection {
    static final long serialVersionUID = 4366328992814581377L;

    // /////////////////// Filed for TypedCollection stuff /////////////////

    /**
     * @serial This class defines the type of elements that are allowed in the
     *         listset. This class acts as the blueprint.
     */
    private transient Class contentType;

    // Used in the super constructor when you need to specify whether
    // verification is done or not
    private static boolean DO_NOT_VERIFY = false;
    private static boolean VERIFY = true;

    /**
     * This constructor uses a UniqueList as the default ListSet implementation.
     * 
     * @param contentClass The blueprint class that describes the type of
     *            objects that can be in this listset.
     */
    public TypedListSet(Class contentClass) {
        // The new UniqueList is empty, so verification passes at once.
        this(contentClass, (ListSet) new UniqueList());
    }

    /**
     * Creates a TypedListSet backed by the given ListSet, verifying its
     * contents against the blueprint.
     * 
     * @param contentClass the blueprint that defines the type of objects that
     *            can be in the list.
     * @param listset the ListSet delegate that is used to do the work for all
     *            the calls.
     */
    public TypedListSet(Class contentClass, ListSet listset) {
        // Existing contents are type-checked. Nulls already in listset pass the check and stay.
        this(contentClass, listset, VERIFY);
    }

    /**
     * Internal constructor to create a TypedListSet. This constructor allows
     * you to specify whether the provided ListSet will be verified that it is
     * type safe. This removes type verication and added coding complexity when
     * dealing with creating new TypedListSets as a result of method calls
     * 
     * @param contentClass the blueprint that defines the type of objects that
     *            can be in the list.
     * @param listset the ListSet delegate that is used to do the work for all
     *            the calls.
     * @param verify set to <code>true</code> to verify that everything in
     *            listset is a member of contentClass. Set to false to skip the
     *            check.
     * @throws IllegalArgumentException if the listset is verified and
     *             contains an element of the wrong type.
     */
    private TypedListSet(Class contentClass, ListSet listset, boolean verify) {
        super(listset);
        contentType = contentClass;
        // Runs after super(listset), so a failing check throws with the delegate left as it was.
        if (verify && (TypedHelper.verifyCollection(contentClass, listset) == null)) {
            String msg = Msg.def.get(Msg.expInvInstCollCN, "listset");
            throw new EpiIllegalArgumentException(msg);
        }
    }

    public Object duplicate() {
        // The copy holds elements already checked here, so verification is skipped.
        ListSet dupe = TypedHelper.duplicateListSet((ListSet) delegate);
        return new TypedListSet(contentType, dupe, DO_NOT_VERIFY);
    }

    /**
     * Creates an empty TypedListSet without duplicating the internal list -
     * only the contentType is reused
     * 
     * @return an empty TypedListSet with the same content type
     */
    public Object duplicateEmpty() {
        // Only the content type carries over. The empty delegate's class comes from
        // TypedHelper.duplicateListSetEmpty.
        ListSet dupe = TypedHelper.duplicateListSetEmpty((ListSet) delegate);
        return new TypedListSet(contentType, dupe, DO_NOT_VERIFY);
    }

    public Class getContentType() {
        return contentType;
    }

    // /////////////////// Overriden Methods /////////////////

    public void add(int index, Object element) {
        // The type check runs first, so a value of the wrong type throws even when the delegate
        // would refuse it as a duplicate. Uniqueness is left to the delegate.
        TypedHelper.add(contentType, (List)delegate, index, element);
    }

    public boolean add(Object o) {
        return TypedHelper.add(contentType, delegate, o);
    }

    public boolean addAll(Collection c) {
        return TypedHelper.addAll(contentType, delegate, c);
    }

    public boolean addAll(int index, Collection c) {
        return TypedHelper.addAll(contentType, (List)delegate, index, c);
    }

    public Object set(int index, Object element) {
        // Only the type is checked here. Whether set keeps the contents unique depends on the
        // delegate.
        return TypedHelper.set(contentType, (List)delegate, index, element);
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
