/*
 * Defines a fixed set of seven value-map kinds as singleton instances, each with a name and an int
 * value. The static table keeps them in value order and backs the lookups by name, by localized
 * name and by int, which throw NoSuchElementException for unknown input. Deserialized instances
 * are swapped back for the singletons, so ValueMap can keep comparing kinds with ==.
 */
package mellano.epi.datamanager;

import mellano.epi.reflect.LocalizedEnum;
import mellano.epi.util.ArrayUtil;
import mellano.epi.util.LocalizedStringMap;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Locale;
import java.util.NoSuchElementException;

/**
 * A Serializable enum replacement for the kinds of value maps.
 */
public final class ValueMapKind implements Serializable, LocalizedEnum
{
	static final long serialVersionUID = -210247115580803546L;

	public final int value;
	private final String name;

	public static final ValueMapKind normalCN = new ValueMapKind("normal", 0);

	public static final ValueMapKind pkMapCN = new ValueMapKind("pkMap", 1);

	public static final ValueMapKind classMapCN = new ValueMapKind("classMap", 2);

	public static final ValueMapKind iteratorCN = new ValueMapKind("iterator", 3);

	public static final ValueMapKind relationalCN = new ValueMapKind("relational", 4);

	public static final ValueMapKind fkMapCN = new ValueMapKind("fkMap", 5);

	public static final ValueMapKind thisMapCN = new ValueMapKind("thisMap", 6);

	public static final int normalEnumValCN = 0;

	public static final int pkMapEnumValCN = 1;

	public static final int classMapEnumValCN = 2;

	public static final int iteratorEnumValCN = 3;

	public static final int relationalEnumValCN = 4;

	public static final int fkMapEnumValCN = 5;

	public static final int thisMapEnumValCN = 6;

	/**
	 * Indexed by value: slot i holds the kind whose value is i, for example classMapCN at index 2.
	 */
	private static final ValueMapKind[] objects = new ValueMapKind[7];
	static {
		// Static initializers run in textual order, so the constants above already exist here;
		// moving this block above them would fill the table with nulls.
		init();
	}

	private static void init() {
		int i = -1;
		objects[++i] = normalCN;
		objects[++i] = pkMapCN;
		objects[++i] = classMapCN;
		objects[++i] = iteratorCN;
		objects[++i] = relationalCN;
		objects[++i] = fkMapCN;
		objects[++i] = thisMapCN;
	}

	private ValueMapKind(
		String name, int value
	) {
		this.value = value;
		this.name = name;
	}

	public String toString() {
		return name;
	}

	public String toString(Locale l) {
		String packageName = "mellano.epi.datamanager";
		String key = "ValueMapKind_" + name;
		String retval = LocalizedStringMap.findString(l, packageName, key, ArrayUtil.emptyStringArrayCN);
		// Falls back to the plain name when no localized string is found or it is empty; the DEVEL
		// property only adds a console notice.
		if (retval == null || retval.equals("")) {
			if (System.getProperty("mellano.epi.DEVEL") != null) { System.out.println("Failed to localize " + packageName + ":" + key + " in Locale " + l);
}			retval = toString();
		}
		return retval;
	}

	public static ValueMapKind valueOf(String s) {
		int	num = objects.length;
		for (int i=0; i<num; i++) {
			if (objects[i].name.equals(s)) { return objects[i];
}		}
		throw new NoSuchElementException("ValueMapKind.valueOf "+s);
	}

	/**
	 * Matches against each kind's localized text, so a kind whose text fails to localize matches
	 * on its plain name, such as "pkMap".
	 */
	public static ValueMapKind valueOf(String s, Locale l) {
		int num = objects.length;
		for (int i=0; i<num; i++) {
			if (objects[i].toString(l).equals(s)) { return objects[i];
}		}
		throw new NoSuchElementException("ValueMapKind.valueOf "+s);
	}

	/**
	 * Each case constant must equal the value passed to its constructor, for example 5 for
	 * fkMapCN.
	 */
	public static ValueMapKind valueOf(int val) {
		switch (val) {
			case normalEnumValCN:
				return normalCN;
			case pkMapEnumValCN:
				return pkMapCN;
			case classMapEnumValCN:
				return classMapCN;
			case iteratorEnumValCN:
				return iteratorCN;
			case relationalEnumValCN:
				return relationalCN;
			case fkMapEnumValCN:
				return fkMapCN;
			case thisMapEnumValCN:
				return thisMapCN;
			default:
			throw new NoSuchElementException("ValueMapKind.valueOf "+val);
		}
	}

	/**
	 * Copies the table so callers cannot change the shared lookup array.
	 */
	static public final ValueMapKind[] getObjects() {
		ValueMapKind[] retVal = new ValueMapKind[objects.length];
		for (int i=0; i<objects.length; i++) {
			retVal[i] = objects[i];
		}
		return retVal;
	}

	public int getValue() {
		return value;
	}

	/**
	 * Maps a deserialized copy to the existing constant with the same value.
	 */
	private Object readResolve() throws ObjectStreamException {
		return valueOf(value);
	}
}
