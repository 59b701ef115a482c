package mellano.epi.datamanager.example;

import mellano.epi.datamanager.ConstraintType;
import mellano.epi.datamanager.DataMap;
import mellano.epi.datamanager.DataMapException;
import mellano.epi.datamanager.Direction;
import mellano.epi.datamanager.Side;
import mellano.epi.datamanager.Transaction;
import mellano.epi.lock.Lock;
import mellano.epi.reflect.Attribute;
import mellano.epi.reflect.CacheUtility;
import mellano.epi.reflect.ObjectFactory;
import mellano.epi.reflect.PersistentQuery;
import mellano.epi.reflect.Transactional;
import mellano.epi.reflect.WeakTransientObjectCache;
import mellano.epi.session.EpiSessionContext;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Example business class of the example data map (table CUSTOMER): a customer with a name, an
 * age and a parent customer. It keeps which attributes are known and which changed, and tells
 * the session's transaction when it is created, changed or removed. A temporary object (one
 * without a key when created: an example or a probe) tells the transaction nothing.
 */
public class Customer implements PersistentQuery, Transactional {

    public static final String atch__Customer__PrimaryKey = "Id";

    private static final WeakTransientObjectCache CACHE = new WeakTransientObjectCache();

    static {
        CacheUtility.register(Customer.class, CACHE, new ObjectFactory() {
            public mellano.epi.reflect.BusinessObject create(Serializable pk) {
                Customer c = new Customer();
                c.id = (String) pk;
                if (pk == null) {
                    c.temporary = true;
                } else if (Transaction.isSuspended()) {
                    // a mapping suspends the transaction while it loads a stored object
                    CACHE.set(pk, c);
                } else {
                    c.isNew = true;
                    c.determined.add(atr("Id"));
                    CACHE.addNew(pk, c);
                    xa().create(c);
                }
                return c;
            }
        }, false);
    }

    private String id;
    private String name;
    private int age;
    private Customer parent;
    private String lastModifierId;
    private boolean isNew, isDeleted, loading, temporary;
    private final Set determined = new LinkedHashSet();
    private final Set modified = new LinkedHashSet();

    static Attribute atr(String name) {
        return Attribute.getAttribute(Customer.class, name);
    }

    private static Transaction xa() {
        return EpiSessionContext.getCurrentSession().getTransaction();
    }

    private void changed(String atrName) {
        Attribute a = atr(atrName);
        determined.add(a);
        if (!loading && !temporary && !isNew && !Transaction.isSuspended()) {
            if (modified.isEmpty()) {
                xa().update(this);
            }
            modified.add(a);
        }
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; determined.add(atr("Id")); }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; changed("Name"); }
    public int getAge() { return age; }
    public void setAge(int age) { this.age = age; changed("Age"); }
    public Customer getParent() { return parent; }
    public void setParent(Customer parent) { this.parent = parent; changed("Parent"); }

    public Serializable getPrimaryKey() { return id; }
    public byte[] getMarshalledKey() { return id.getBytes(); }
    public Lock getLock() { return null; }

    public boolean isDetermined(Attribute a) { return determined.contains(a); }
    public void setUndetermined(Attribute a) { determined.remove(a); }
    public void refresh(boolean isNew) { determined.clear(); determined.add(atr("Id")); }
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

    public Attribute getPrimaryKeyAttribute() { return atr("Id"); }
    public boolean setPrimaryKey(Serializable pk) { setId((String) pk); return true; }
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

    public String toString() { return "Customer[" + id + "]"; }
}
