package mellano.epi.datamanager.jdbc;

import mellano.epi.reflect.LocalizedEnum;
import mellano.epi.util.ArrayUtil;
import mellano.epi.util.LocalizedStringMap;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Locale;
import java.util.NoSuchElementException;

/**
 * This enum provides a type safe enumeration that lists the databases that are
 * supported.
 */
public final class DbType implements Serializable, LocalizedEnum {
    /**
     * Keeps serialized forms readable while this value stays unchanged.
     */
    static final long serialVersionUID = 5230100476176261433L;

    // these 2 are in every enum
    public final int value;
    private final String name;

    /**
     * The constructor is private, so the six constants below are the only instances.
     */
    private DbType(String name, int value) {
        this.value = value;
        this.name  = name;
    }
    public String toString() {
        return name;
    }
    public String toString(Locale l) {
        String packageName = "mellano.epi.datamanager.jdbc";
        // The lookup key is "DbType_" plus the internal name, e.g. "DbType_db2".
        String key = "DbType_"+name;
        String retval = LocalizedStringMap.findString
            (l, packageName, key, ArrayUtil.emptyStringArrayCN);
        // A missing or empty translation falls back to the internal name; the message is printed
        // only when the mellano.epi.DEVEL system property is set.
        if ((retval==null) || retval.equals("")) {
            if (System.getProperty("mellano.epi.DEVEL") != null) {
                System.out.println("Failed to localize "
                                   + packageName+":"+key+" in Locale "+l);
            }
            retval = toString();
        }
        return retval;
    }
    public static DbType valueOf(String s) {
        final int num = objects.length;
        for (int i=0; i<num; i++) {
            if (objects[i].name.equals(s)) return objects[i];
        }
        throw new NoSuchElementException("DbType.valueOf "+s);
    }
    /**
     * Matches the localized names, so the same string can match in one locale and fail in another;
     * no match throws NoSuchElementException.
     */
    public static DbType valueOf(String s, Locale l) {
        final int num = objects.length;
        for (int i=0; i<num; i++) {
            if (objects[i].toString(l).equals(s))  return objects[i];
        }
        throw new NoSuchElementException("DbType.valueOf "+ s);
    }
    /**
     * Each case must stay in step with the value given to the matching constant.
     */
    public static DbType valueOf(int val) {
        switch (val) {
        case anyEnumValCN: return anyCN;
        case oracleEnumValCN: return oracleCN;
        case mssqlEnumValCN: return mssqlCN;
        case db2EnumValCN: return db2CN;
        case postgresqlEnumValCN: return postgresqlCN;
        case otherEnumValCN: return otherCN;
        default: throw new NoSuchElementException("DbType.valueOf "+val);
        }
    }

    /**
     * Returns all the objects of this type as an array
     * @return the objects of this type
     */
    public static final DbType [] getObjects() {
        // A copy is returned, so callers cannot alter the internal array.
        final DbType[] retVal = new DbType[objects.length];
        for (int i=0; i<objects.length; i++) {
            retVal[i] = objects[i];
        }
        return retVal;
    }

    /**
     * DbType instance anyCN is set for all the databases
     */
    public static final DbType anyCN = new DbType("any", 0);
    public static final DbType oracleCN = new DbType("oracle", 1);
    /**
     * SQL server
     */
    public static final DbType mssqlCN = new DbType("mssql", 2);
    public static final DbType db2CN = new DbType("db2", 3);
    public static final DbType postgresqlCN = new DbType("postgresql", 4);
    /**
     * this is for other databases that need to be supported but for whome, the
     * SqlDialect is similar to oracle but not oracle.
     */
    public static final DbType otherCN = new DbType("other", 5);
    /**
     * DbType enum value for any database
     */
    public static final int anyEnumValCN = 0;
    public static final int oracleEnumValCN = 1;
    /**
     * SQL server
     */
    public static final int mssqlEnumValCN = 2;
    public static final int db2EnumValCN = 3;
    public static final int postgresqlEnumValCN = 4;
    /**
     * this is for other databases that need to be supported but for whom, the
     * SqlDialect is similar to oracle but not oracle.
     */
    public static final int otherEnumValCN = 5;

    // filled after the instances above have been created
    private static final DbType[] objects = new DbType[6];
    /**
     * Array index equals each constant's value. This runs from the static block, which must stay
     * below the array declaration, or objects would still be null here.
     */
    private static void init() {
        int i=-1;
        objects[++i] = anyCN;
        objects[++i] = oracleCN;
        objects[++i] = mssqlCN;
        objects[++i] = db2CN;
        objects[++i] = postgresqlCN;
        objects[++i] = otherCN;
    }
    static {
        init();
    }

    public int getValue() {
        return value;
    }

    // keeps the instances unique after deserialization
    private Object readResolve() throws ObjectStreamException {
        // An unknown value throws NoSuchElementException out of deserialization.
        return valueOf(value);
    }
}
