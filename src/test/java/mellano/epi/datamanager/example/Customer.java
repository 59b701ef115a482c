package mellano.epi.datamanager.example;

import mellano.epi.datamanager.Transaction;
import mellano.epi.reflect.Attribute;
import mellano.epi.reflect.BusinessObject;
import mellano.epi.reflect.CacheUtility;
import mellano.epi.reflect.ObjectFactory;
import mellano.epi.reflect.WeakTransientObjectCache;

import java.io.Serializable;

/**
 * Example business class of the example data map (table CUSTOMER): a customer with a name, an
 * age and a parent customer. Its factory makes a new object (one the transaction creates) while
 * no mapping has suspended the transaction, else a stored object being loaded.
 */
public class Customer extends ExampleObject {

    public static final String atch__Customer__PrimaryKey = "Id";

    private static final WeakTransientObjectCache CACHE = new WeakTransientObjectCache();

    static {
        CacheUtility.register(Customer.class, CACHE, new ObjectFactory() {
            public BusinessObject create(Serializable pk) {
                Customer c = new Customer();
                c.id = (String) pk;
                if (pk == null) {
                    c.temporary = true;
                } else if (Transaction.isSuspended()) {
                    CACHE.set(pk, c);
                } else {
                    c.isNew = true;
                    c.determined.add(c.atr("Id"));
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

    public String getId() { return id; }
    public void setId(String id) { this.id = id; determined.add(atr("Id")); }
    public String getName() { read("Name"); return name; }
    public void setName(String name) { this.name = name; changed("Name"); }
    public int getAge() { read("Age"); return age; }
    public void setAge(int age) { this.age = age; changed("Age"); }
    public Customer getParent() { read("Parent"); return parent; }
    public void setParent(Customer parent) { this.parent = parent; changed("Parent"); }

    public Serializable getPrimaryKey() { return id; }
    public Attribute getPrimaryKeyAttribute() { return atr("Id"); }
    public boolean setPrimaryKey(Serializable pk) { setId((String) pk); return true; }

    public String toString() { return "Customer[" + id + "]"; }
}
