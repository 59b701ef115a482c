package mellano.epi.datamanager.example;

import mellano.epi.datamanager.ConstraintType;
import mellano.epi.datamanager.DataManagerException;
import mellano.epi.datamanager.DataManagerFactory;
import mellano.epi.datamanager.DataMap;
import mellano.epi.datamanager.DataMapException;
import mellano.epi.datamanager.Direction;
import mellano.epi.datamanager.Side;
import mellano.epi.datamanager.Transaction;
import mellano.epi.lock.Lock;
import mellano.epi.reflect.Attribute;
import mellano.epi.reflect.PersistentQuery;
import mellano.epi.reflect.Transactional;
import mellano.epi.session.EpiSessionContext;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Base of the example business classes (a data map takes any instance of its business class's
 * superclass as the business side). It keeps which attributes are known and which changed, reads
 * an attribute not yet known from the data store when it is asked for, and tells the session's
 * transaction when the object is created, changed or removed. A temporary
 * object (one without a key when created: an example or a probe) tells the transaction nothing.
 */
public abstract class ExampleObject implements PersistentQuery, Transactional {

    private String lastModifierId;
    boolean isNew, isDeleted, loading, temporary;
    final Set determined = new LinkedHashSet();
    private final Set modified = new LinkedHashSet();

    Attribute atr(String name) {
        return Attribute.getAttribute(getClass(), name);
    }

    static Transaction xa() {
        return EpiSessionContext.getCurrentSession().getTransaction();
    }

    /** Reads an attribute of a stored object from its data store the first time it is asked for. */
    void read(String atrName) {
        Attribute a = atr(atrName);
        if (!loading && !temporary && !isNew && !determined.contains(a)) {
            try {
                DataManagerFactory.get().readAttribute(this, a);
            } catch (DataManagerException e) {
                throw new IllegalStateException(e.toString(), e);
            }
        }
    }

    /** Records a set attribute, and a change of a stored object in the current transaction. */
    void changed(String atrName) {
        Attribute a = atr(atrName);
        determined.add(a);
        if (!loading && !temporary && !isNew && !Transaction.isSuspended()) {
            if (modified.isEmpty()) {
                xa().update(this);
            }
            modified.add(a);
        }
    }

    public byte[] getMarshalledKey() { return String.valueOf(getPrimaryKey()).getBytes(); }
    public Lock getLock() { return null; }

    public boolean isDetermined(Attribute a) { return determined.contains(a); }
    public void setUndetermined(Attribute a) { determined.remove(a); }
    public void refresh(boolean isNew) { determined.clear(); determined.add(getPrimaryKeyAttribute()); }
    public Attribute[] getDeterminedAttributes() {
        return (Attribute[]) determined.toArray(new Attribute[determined.size()]);
    }
    public boolean canLoad(Attribute[] atrs) { return true; }

    public void remove() {
        isDeleted = true;
        xa().delete(this);
    }

    public void addCardinalityConstraint(ConstraintType op, String mc, Object val) {
        throw new UnsupportedOperationException();
    }
    public void addCardinalityConstraint(ConstraintType op, String mc, DataMap dm, Object val) {
        throw new UnsupportedOperationException();
    }
    public void addCardinalityConstraint(ConstraintType op, String mc, DataMap dm, Object val0, Object[] vals) {
        throw new UnsupportedOperationException();
    }
    public int getClassSortIdForXA() { return 0; }
    public String getLastModifierId_() { return lastModifierId; }
    public void setLastModifierId_(String s) { lastModifierId = s; }

    public void invalidate(boolean sessionScope) { }
    public void invalidate(boolean sessionScope, long refreshTm) { }
    public Object getConstraints_() { return this; }

    /** Takes the attributes from a row of the data map, without recording changes. */
    public Attribute[] load(DataMap dm, Object from, Attribute[] atrs, Side side, boolean refresh)
            throws DataMapException {
        loading = true;
        try {
            return dm.mapObjectNoChecks(from, this, atrs, side, Direction.intermediateToBizCN, refresh);
        } finally {
            loading = false;
        }
    }
    public Attribute[] load(DataMap dm, Object[] from, Attribute[] atrs, Side side, boolean refresh)
            throws DataMapException {
        return load(dm, from[0], atrs, side, refresh);
    }

    public boolean isNew() { return isNew; }
    public boolean isDeleted() { return isDeleted; }
    public boolean isUpdated() { return !modified.isEmpty(); }
    public Attribute[] getModifiedAttributes() {
        return (Attribute[]) modified.toArray(new Attribute[modified.size()]);
    }
    public void preCommitNew() { }
    public void commit(long commitTm) { isNew = false; modified.clear(); }
    public void rollback() { modified.clear(); }
    public boolean verifyTransactionOwnership() { return true; }
}
