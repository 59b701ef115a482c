package mellano.epi.ide.reflect;

import java.util.Arrays;

/**
 * SnapEnum is a wrapper for SOM_enumTP types.
 */
public class SnapEnum
{
  /**
   * labels, values and javaLabels are parallel arrays indexed by the same rank and must have equal
   * length.
   */
  final SnapClass cls;
  final String name;
  private final String[] labels;
  private final int[] values;
  private final String[] javaLabels;

  /**
   * Constructs a snap enum for enum defined in IDL
   * @param cls Snap class for which the enum is constructed
   * @param name Snap enum name
   * @param typeRef native reference to the Snap enum type
   * @throws IllegalArgumentException thrown when <code>typeRef</code> is nil
   */
  SnapEnum(SnapClass cls, String name, long typeRef) throws IllegalArgumentException
  {
    // Rejected before any native call, so no enum is built from a nil type.
    if (typeRef == 0) {
      throw new IllegalArgumentException("nil SOM_typeTP reference");
    }

    this.cls = cls;
    this.name = name;
    // The arrays are fetched once; the enum does not change after construction.
    labels = NgetStringValues(typeRef);
    values = NgetIntValues(typeRef);
    javaLabels = NgetJavaStringValues(typeRef);
  }

  /**
   * Returns the name of this SnapEnum type.
   * @return the name of this <code>SnapEnum</code>
   */
  public String getName()
  {
    return name;
  }

  /**
   * Returns the declaring class, i.e., the class that contains this enum.
   * @return the declaring class
   */
  public SnapClass getDeclaringClass()
  {
    return cls;
  }

  /**
   * Returns the Java label corresponding to the specified snap label in this <code>SnapEnum</code>.
   * @param snapLabel Snap label of the enum
   * @return Java label corresponding to the specified snap label
   */
  public String snapLabel2JavaLabel(String snapLabel) {
    // Looks up by rank in labels. With assertions disabled, an unknown label gives rank -1 and
    // javaLabels[-1] throws ArrayIndexOutOfBoundsException.
    int rank = Arrays.asList(labels).indexOf(snapLabel);
    assert(rank >= 0): "Snap enum label '" + snapLabel + "' in enum type " + getDeclaringClass().getName() + "::" + getName() + " does not exist.";  //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$//$NON-NLS-4$
    return javaLabels[rank];
  }
  
  /**
   * Returns the Snap label corresponding to the specified Java label in this <code>SnapEnum</code>.
   * @param javaLabel Java label of the enum
   * @return Snap label corresponding to the specified Java label
   */
  public String javaLabel2SnapLabel(String javaLabel) {
    // Same rank lookup in the other direction, with the same behaviour for unknown labels.
    int rank = Arrays.asList(javaLabels).indexOf(javaLabel);
    assert(rank >= 0): "Java enum label '" + javaLabel + "' in enum type " + getDeclaringClass().getName() + "::" + getName() + " does not exist.";  //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$//$NON-NLS-4$
    return labels[rank];
  }
  
  /**
   * Gets the value of the specified Snap label in this <code>SnapEnum</code> instance
   * @param label snap label of the enumeration constant
   * @return value of the enumeration constant
   * @throws IllegalArgumentException thrown when the enumeration constant with the given name does not exist
   */
  public int getValueForSnapLabel(String label) throws IllegalArgumentException
  {
    // Linear scan; with duplicate labels the first match wins.
    for (int i = 0; i < labels.length; i++)
    {
      if (labels[i].equals(label)) {
        return values[i];
      }
    }
    throw new IllegalArgumentException("no such label \"" + label + "\"");
  }

  /**
   * Gets the value of the specified Java label in this <code>SnapEnum</code> instance,
   * falling back to the Snap labels.
   * @param label Java label of the enumeration constant
   * @return value of the enumeration constant
   * @throws IllegalArgumentException thrown when the enumeration constant with the given name does not exist
   */
  public int getValueForJavaLabel(String label) throws IllegalArgumentException
  {
    // Java labels are checked first. A label that is one constant's Java label and another's Snap
    // label resolves to the Java label's constant.
    for (int i = 0; i < javaLabels.length; ++i)
    {
      if (javaLabels[i].equals(label)) {
        return values[i];
      }
    }
    for (int i = 0; i < labels.length; ++i)
    {
      if (labels[i].equals(label)) {
        return values[i];
      }
    }
    throw new IllegalArgumentException("no such label \"" + label + "\"");
  }

  /**
   * Returns the label corresponding to the specified Snap enum value in this <code>SnapEnum</code>.
   * @param value value of the enumeration constant
   * @return label corresponding to the specified snap enum value
   * @throws IllegalArgumentException thrown when the enumeration constant with the given value does not exist
   */
  public String getSnapLabelForValue(int value) throws IllegalArgumentException {
    // With duplicate values the first label wins.
    for (int i = 0; i < labels.length; i++) {
      if (values[i] == value) {
        return labels[i];
      }
    }
    // an unmatched zero value maps to null
    if (value == 0) { 
      return null;
    }
    throw new IllegalArgumentException("no such value: " + value);
  }

  /**
   * Returns the Java label corresponding to the specified enum value in this <code>SnapEnum</code>.
   * @param value value of the enumeration constant
   * @return Java label corresponding to the specified enum value
   * @throws IllegalArgumentException thrown when the enumeration constant with the given value does not exist
   */
  public String getJavaLabelForValue(int value) throws IllegalArgumentException {
    // Indexes values by the length of javaLabels, which relies on the arrays being parallel.
    for (int i = 0; i < javaLabels.length; i++) {
      if (values[i] == value) {
        return javaLabels[i];
      }
    }
    // an unmatched zero value maps to null
    if (value == 0) { 
      return null;
    }
    throw new IllegalArgumentException("no such value: " + value);
  }
  
  /**
   * Gets the String labels of this <code>SnapEnum</code>
   * @return copied <code>String</code> array labels of this <code>SnapEnum</code>
   */
  public String[] getSnapLabels()
  {
    // Returns a fresh array, so callers cannot alter the cached labels; the strings themselves are
    // shared.
    String[] retval = new String[labels.length];
    for (int i = 0; i < labels.length; ++i)
    {
      retval[i] = labels[i]; // makes the copy safe
    }
    return retval;
  }

  /**
   * JNI method to get the String values of this <code>SnapEnum</code>
   * @param typeRef Snap pointer to the type
   * @return <code>String</code> array with all values of this <code>SnapEnum</code>
   */
  private static native String[] NgetStringValues(long typeRef);

  /**
   * JNI method to get the int values of this <code>SnapEnum</code>
   * @param typeRef Snap pointer to the type
   * @return <code>int</code> array with all int values of this <code>SnapEnum</code>
   */
  private static native int [] NgetIntValues(long typeRef);

  /**
   * JNI method to get the Java string values of this <code>SnapEnum</code>
   * @param typeRef Snap pointer to the type
   * @return <code>String</code> array with all values of this <code>SnapEnum</code>
   */
  private static native String[] NgetJavaStringValues(long typeRef);

}
