/*
 * Implements the JdkCompatibilityHelper operations on top of 1.5+ library classes. Boxing uses
 * valueOf. The atomic types and both concurrent-map factories are thin subclasses of
 * java.util.concurrent classes that add the helper interfaces. Thread IDs come from Thread.getId,
 * and padding comes from String.format. Jar bytes are built in memory and then packed with the
 * Pack200 packer; unpackBytes reverses that step. The cache map keeps values null-tolerant by
 * storing a private sentinel in place of null, and translating it back when reading, removing and
 * exposing entries.
 */
package mellano.epi.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import org.apache.commons.compress.java.util.jar.Pack200;
import java.util.zip.Deflater;

/**
 * Jdk15Helper is the class that implements the methods in JdkCompatibilityHelper
 * appropriately for running under JDK 1.5 code
 * 
 */
class Jdk15Helper extends JdkCompatibilityHelper {

  /** indicates default timezone used for anything in pack200 bytes */ 
  private static final String PACK_DEFAULT_TIMEZONE = "com.sun.java.util.jar.pack.default.timezone";
  
  /**
   * @see mellano.epi.util.JdkCompatibilityHelper#makeInteger(int)
   */
  public Integer makeInteger(int n) {
    // valueOf may return a cached instance; for Integer, values -128 to 127 are always cached, so
    // equal small values can be ==.
    return Integer.valueOf(n);
  }
  
  /**
   * @see mellano.epi.util.JdkCompatibilityHelper#makeDouble(double)
   */
  public Double makeDouble(double n) {
    return Double.valueOf(n);
  }
  
  /**
   * @see mellano.epi.util.JdkCompatibilityHelper#makeLong(long)
   */
  public Long makeLong(long n) {
    return Long.valueOf(n);
  }
  
  /**
   * @see mellano.epi.util.JdkCompatibilityHelper#makeShort(short)
   */
  public Short makeShort(short n) {
    return Short.valueOf(n);
  }
  
  /**
   * @see mellano.epi.util.JdkCompatibilityHelper#makeFloat(float)
   */
  public Float makeFloat(float n) {
    return Float.valueOf(n);
  }
  
  /**
   * @see mellano.epi.util.JdkCompatibilityHelper#makeByte(byte)
   */
  public Byte makeByte(byte n) {
    return Byte.valueOf(n);
  }
  
  /**
   * @see mellano.epi.util.JdkCompatibilityHelper#makeCharacter(char)
   */
  public Character makeCharacter(char n) {
    return Character.valueOf(n);
  }

  /**
   * @see mellano.epi.util.JdkCompatibilityHelper#toPlainString(java.math.BigDecimal)
   */
  public String toPlainString(BigDecimal n) {
    if (n != null) {
      // toPlainString never uses exponent notation: new BigDecimal("1E+3") gives "1000". A null
      // input gives an empty string instead of throwing.
      return n.toPlainString();
    }
    return "";
  }
  
  /**
   * @see mellano.epi.util.JdkCompatibilityHelper#createAtomicBoolean()
   */
  public JdkHelperAtomicBoolean createAtomicBoolean() {
    return new EpiAtomicBoolean15();
  }
  
  /**
   * getAndSet is inherited from AtomicBoolean, which satisfies the interface.
   */
  private static class EpiAtomicBoolean15
      extends AtomicBoolean
      implements JdkHelperAtomicBoolean
  {
    /** Needed by java ojbect serialization */
    static final long serialVersionUID = 1L;
  }
  
  /**
   * @see mellano.epi.util.JdkCompatibilityHelper#createAtomicInteger()
   */
  public JdkHelperAtomicInteger createAtomicInteger() {
    return new EpiAtomicInteger15();
  }
  
  /**
   * @see mellano.epi.util.JdkCompatibilityHelper#createAtomicInteger(int)
   */
  public JdkHelperAtomicInteger createAtomicInteger(int value) {
    return new EpiAtomicInteger15(value);
  }

  /**
   * Every interface method is satisfied by an inherited AtomicInteger method; the constructors
   * only forward the initial value.
   */
  private static class EpiAtomicInteger15
      extends AtomicInteger
      implements JdkHelperAtomicInteger
  {
    /** Needed by java ojbect serialization */
    static final long serialVersionUID = 1L;
    
    public EpiAtomicInteger15()
    {
    }
    
    public EpiAtomicInteger15(int value)
    {
      super(value);
    }
  }
  
  /**
   * @see mellano.epi.util.JdkCompatibilityHelper#getCurrentThreadId()
   */
  public String getCurrentThreadId() {
    // Uses the id the JVM assigns to the thread, turned into a decimal string.
    return Long.toString(Thread.currentThread().getId());
  }
  
  public String padWithLeadingZeros(Number n, int l) {
    // Builds the format pattern at run time: l=5 gives "%05d", so 42 becomes "00042" and -42
    // becomes "-0042". %d accepts only integral types, so a Double or Float argument makes
    // String.format throw IllegalFormatConversionException.
    return String.format("%0"+l+"d", n);
  }
  
  /** 
   * @see JdkCompatibilityHelper#createConcurrentHashMap()
   */
  public JdkHelperConcurrentHashMap createConcurrentHashMap() {
    return new EpiConcurrentHashMap15();
  }
  
  /**
   * @see JdkCompatibilityHelper#createConcurrentReaderHashMap()
   */
  public JdkHelperConcurrentHashMap createConcurrentReaderHashMap() {
    // On this path both factories return the same ConcurrentHashMap-based type.
    return new EpiConcurrentHashMap15();
  }
  
  /**
   * Only adds the helper interface; elements() is inherited from
   * java.util.concurrent.ConcurrentHashMap.
   */
  private static class EpiConcurrentHashMap15 extends ConcurrentHashMap
      implements JdkHelperConcurrentHashMap {
    /** Needed by java ojbect serialization */
    static final long serialVersionUID = 1L;
  }

  /** 
   * @throws FileNotFoundException 
   * @see JdkCompatibilityHelper#getJarredBytes(File[])
   */
  public byte[] getJarredBytes(File[] clsFiles) throws FileNotFoundException, IOException {
    // Works in two passes over one buffer: first it writes a plain jar, then it packs that jar
    // with Pack200, and only the packed form is returned.
    final ByteArrayOutputStream os = new ByteArrayOutputStream();
    final JarOutputStream jar = new JarOutputStream(os);
    // Entries are stored without deflation; the bytes are repacked right after this.
    jar.setLevel(Deflater.NO_COMPRESSION);
  
    JarEntry baseEntry = null;
    byte[] contents = null;
    final int numC = clsFiles.length;
    for (int c = 0; c < numC; c++) {
      // The whole file is read into memory. Entries are named by base name only, so duplicate
      // names make putNextEntry throw a ZipException.
      contents = JdkCompatibilityHelper.readFileIntoByteAr(clsFiles[c]);
      baseEntry = new JarEntry(clsFiles[c].getName());
      baseEntry.setSize(contents.length);
      jar.putNextEntry(baseEntry);
      jar.write(contents);
    }
    // Closing writes the central directory, which JarInputStream needs in order to read the jar
    // back.
    jar.close(); // also flushes
    // The jar bytes are copied out before the reset at 726; reset discards the buffer's contents.
    final ByteArrayInputStream bais = new ByteArrayInputStream(os.toByteArray());
    final JarInputStream jis = new JarInputStream(bais);
    Pack200.Packer packer = Pack200.newPacker();
    // Sets the timezone property named by the constant. unpackBytes sets the same property on the
    // unpacker, so both directions use the same setting.
    packer.properties().put(PACK_DEFAULT_TIMEZONE, "true");
    // Reuses the same stream for the packed output; its earlier contents were already copied into
    // bais.
    os.reset();
    packer.pack(jis, os);
    jis.close();
    return os.toByteArray(); 
  }
  
  /**
   * @see JdkCompatibilityHelper#unpackBytes(byte[])
   */
  public byte[] unpackBytes(byte[] pack200Bytes) throws IOException {
    // Turns bytes from getJarredBytes back into plain jar bytes, using the same timezone property
    // as the packer.
    Pack200.Unpacker unpacker = Pack200.newUnpacker();
    unpacker.properties().put(PACK_DEFAULT_TIMEZONE, "true");
    final ByteArrayInputStream bis = new ByteArrayInputStream(pack200Bytes);  
    final ByteArrayOutputStream bos = new ByteArrayOutputStream();
    JarOutputStream jos = new JarOutputStream(bos);
    unpacker.unpack(bis, jos);
    // The jar must be closed before toByteArray, so that its trailing directory is part of the
    // returned bytes.
    jos.close();
    final byte[] unpackedBytes = bos.toByteArray();
    return unpackedBytes;
  }
  
  /**
   * @see mellano.epi.util.JdkCompatibilityHelper#createCacheMap()
   */
  public JdkHelperCacheMap createCacheMap() {
    return new CacheHashMap15();
  }
  
  // Map implementation for use with JdkHelperCacheMap objects.
  // This map supports null mapped values by substituting a static NULL object when needed.
  private static final class CacheHashMap15
      extends ConcurrentHashMap
      implements JdkHelperCacheMap
  {   
    private static final long serialVersionUID = 1L;

    // this static field is the NULL mapped value substitute
    private static final Object NULL = new Object();

    /**
     * java.util.concurrent.ConcurrentHashMap rejects null values, so null must become the sentinel
     * before the call; a null key still throws NullPointerException.
     */
    public boolean remove(Object key, Object value)
    {
      if (value == null)
      {
        value = NULL;
      }
      return super.remove(key, value);
    }

    public int size()
    {
      return super.size();
    }

    public boolean isEmpty()
    {
      return super.isEmpty();
    }

    public boolean containsKey(Object key)
    {
      // Keys are not substituted; a null key makes the superclass throw NullPointerException.
      return super.containsKey(key);   
    }

    public boolean containsValue(Object value)
    {
      // Null-valued mappings are stored as the sentinel, so the search must look for that.
      if (value == null)
      {   
        value = NULL;
      }
      return super.containsValue(value);   
    }
        
    public Object get(Object key)
    {
      // Returns null both for a missing key and for a key mapped to null; containsKey tells them
      // apart.
      Object value = super.get(key);
      if (value == NULL)
      {
        // substitute null value
        value = null;
      }
      return value;
    }
   
    public Object put(Object key, Object value)
    {
      if (value == null)
      {   
        // substitute null value
        value = NULL;
      }
      // The previous value may be the sentinel and is translated back before returning.
      Object oldvalue = super.put(key, value);
      if (oldvalue == NULL)
      {
        // substitute null oldvalue
        oldvalue = null;
      }
      return oldvalue;
    }

    public Object remove(Object key)
    {
      Object value = super.remove(key);
      if (value == NULL)
      {
        // substitute null value
        value = null;
      }
      return value;
    }

    public void putAll(Map t)
    {
      // Sends each entry through this class's put, so null values in t are stored as the sentinel
      // and are not passed to the superclass, which would reject them.
      for (Iterator it = t.entrySet().iterator(); it.hasNext();)
      {
        Map.Entry e = (Map.Entry)it.next();
        put(e.getKey(), e.getValue());
      }
    }
   
    public void clear()
    {
      super.clear();
    }
    
    /**
     * Returns the superclass's live key view; changes through it reach the map.
     */
    public ConcurrentHashMap.KeySetView/*<Object>*/ keySet()
    {
      return super.keySet();
    }

    /**
     * Returns a snapshot list without sentinels, so null-valued mappings are left out, and changes
     * to the list do not reach the map.
     */
    public Collection/*<Object>*/ values()
    {
      // remove all NULL values in the collection 
      Collection vals = new ArrayList(super.values());
      while (vals.remove(NULL));
      return vals;
    }

    /**
     * A HashSet snapshot of wrappers. Set changes stay local, while setValue on a wrapper is
     * forwarded to the underlying entry.
     */
    public Set/*<MapEntry>*/ entrySet()
    {
      // copy the set of entries filtering the values using MapEntry 
      Set entries = super.entrySet();
      Set copy = new HashSet();
      for (Iterator it = entries.iterator(); it.hasNext();)
      {
        copy.add(new MapEntry((Map.Entry)it.next()));
      }
      return copy;
    }
    
    // This class is responsible for substituting NULL values in the
    // original map entry coming back with proper null values
    // compatible with the Map interface.  Also the equals method is over-
    // ridden such that the delagate's equals method will be invoked.
    private static final class MapEntry implements Map.Entry
    {
      Map.Entry entry;
      
      MapEntry(Map.Entry entry)
      {
        this.entry = entry;
      }

      public Object getKey() {
        return entry.getKey();
      }

      public Object getValue() {
        Object value = entry.getValue();
        // Translates the sentinel back into null.
        if (value == NULL)
        {
          value = null;
        }
        return value;
      }
    
      public Object setValue(Object value) {
        if (value == null)
        {
          // Stores null as the sentinel before delegating.
          value = NULL;
        }
        Object oldvalue = entry.setValue(value);
        if (oldvalue == NULL)
        {
          oldvalue = null;
        }
        return oldvalue;
      }
      
      public boolean equals(Object o) {
        // Unwraps a MapEntry argument, so two wrappers compare by their underlying entries.
        if (o instanceof MapEntry)
        {
          return entry.equals(((MapEntry)o).entry);
        }
        return entry.equals(o);
      }
      
      public int hashCode() {
        return entry.hashCode();
      }
    }   
  }  
  
}
