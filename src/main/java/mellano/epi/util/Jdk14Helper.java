/*
 * Implements the JdkCompatibilityHelper operations using only pre-1.5 library classes. Boxing goes
 * through constructors. The atomic types are plain fields guarded by the object's own monitor.
 * Thread IDs are serial numbers handed out the first time each thread asks. Zero padding counts
 * missing digits. Jar packing stays uncompressed-format jar bytes in memory. The cache map writes
 * a private sentinel object wherever a caller passes a null value, and turns that sentinel back
 * into null on every read, remove and entry access.
 */
package mellano.epi.util;

import mellano.epi.concurrent.ConcurrentHashMap;
import mellano.epi.concurrent.ConcurrentReaderHashMap;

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
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

/**
 * Jdk14Helper is the class that implements the methods in JdkCompatibilityHelper
 * appropriately for running under JDK 1.4 code
 * 
 * 
 */
class Jdk14Helper extends JdkCompatibilityHelper {
  
  /**
   * @see mellano.epi.util.JdkCompatibilityHelper#makeInteger(int)
   */
  public Integer makeInteger(int n) {
    // Uses the constructor, so each call allocates a new object: two calls with the same n give
    // results that are equal but never ==.
    return new Integer(n);
  }
  
  /**
   * @see mellano.epi.util.JdkCompatibilityHelper#makeDouble(double)
   */
  public Double makeDouble(double n) {
    return new Double(n);
  }
  
  /**
   * @see mellano.epi.util.JdkCompatibilityHelper#makeLong(long)
   */
  public Long makeLong(long n) {
    return new Long(n);
  }
  
  /**
   * @see mellano.epi.util.JdkCompatibilityHelper#makeShort(short)
   */
  public Short makeShort(short n) {
    return new Short(n);
  }
  
  /**
   * @see mellano.epi.util.JdkCompatibilityHelper#makeFloat(float)
   */
  public Float makeFloat(float n) {
    return new Float(n);
  }
  
  /**
   * @see mellano.epi.util.JdkCompatibilityHelper#makeByte(byte)
   */
  public Byte makeByte(byte n) {
    return new Byte(n);
  }
  
  /**
   * @see mellano.epi.util.JdkCompatibilityHelper#makeCharacter(char)
   */
  public Character makeCharacter(char n) {
    return new Character(n);
  }

  /**
   * @see mellano.epi.util.JdkCompatibilityHelper#toPlainString(java.math.BigDecimal)
   */
  public String toPlainString(BigDecimal n) {
    if (n != null) {
      // A null input gives an empty string instead of throwing; any other value is rendered by
      // BigDecimal.toString.
      return n.toString();
    }
    return "";
  }
  
  /**
   * @see mellano.epi.util.JdkCompatibilityHelper#createAtomicBoolean()
   */
  public JdkHelperAtomicBoolean createAtomicBoolean() {
    return new EpiAtomicBoolean14();
  }

  /**
   * Supplies only getAndSet, the single operation the interface declares, guarded by the
   * instance's monitor.
   */
  private static class EpiAtomicBoolean14 implements JdkHelperAtomicBoolean
  {
      /**
       * A new instance starts false.
       */
      private boolean m_booleanValue = false;

      /**
       * @see mellano.epi.util.JdkHelperAtomicBoolean#getAndSet(boolean)
       */
      public synchronized boolean getAndSet(boolean newValue)
      {
          // The read and the write happen under one lock, so two concurrent callers can never both
          // receive the same old value.
          boolean oldValue = m_booleanValue;
          m_booleanValue = newValue; 
          return oldValue;
      }
  } 

  /**
   * @see mellano.epi.util.JdkCompatibilityHelper#createAtomicInteger()
   */
  public JdkHelperAtomicInteger createAtomicInteger() {
    return new EpiAtomicInteger14();
  }

  /**
   * @see mellano.epi.util.JdkCompatibilityHelper#createAtomicInteger(int)
   */
  public JdkHelperAtomicInteger createAtomicInteger(final int value) {
    return new EpiAtomicInteger14(value);
  }

  /**
   * Every method, including plain get and set, is synchronized on the instance, which makes each
   * operation indivisible and makes each write visible to later readers on other threads.
   */
  private static class EpiAtomicInteger14 implements JdkHelperAtomicInteger
  {
    /**
     * Left at 0 when the no-argument constructor is used.
     */
    private int m_intValue;

    public EpiAtomicInteger14()
    {
    }

    public EpiAtomicInteger14(int value)
    {
      m_intValue = value;
    }

    /** 
     * @see mellano.epi.util.JdkHelperAtomicInteger#get()
     */
    public synchronized int get()
    {
      return m_intValue;
    }

    /** 
     * @see mellano.epi.util.JdkHelperAtomicInteger#set(int)
     */
    public synchronized void set(final int newValue)
    {
      m_intValue = newValue;
    }

    /** 
     * @see mellano.epi.util.JdkHelperAtomicInteger#getAndSet(int)
     */
    public synchronized int getAndSet(final int newValue)
    {
      final int ret = m_intValue;
      m_intValue = newValue;
      return ret;
    }

    /** 
     * @see mellano.epi.util.JdkHelperAtomicInteger#compareAndSet(int, int)
     */
    public synchronized boolean compareAndSet(final int expect, final int update)
    {
      // The comparison and the write happen under the same lock, so no other thread can change the
      // value between them.
      if (m_intValue == expect)
      {
        m_intValue = update;
        return true;
      } else
      {
        return false;
      }
    }

    /** 
     * @see mellano.epi.util.JdkHelperAtomicInteger#weakCompareAndSet(int, int)
     */
    public synchronized boolean weakCompareAndSet(final int expect, final int update)
    {
      // Calls compareAndSet while already holding this monitor; Java monitors are reentrant, so
      // this does not block. It fails only when the value differs from expect, never spuriously.
      return compareAndSet(expect, update);
    }

    /** 
     * @see mellano.epi.util.JdkHelperAtomicInteger#getAndIncrement()
     */
    public synchronized int getAndIncrement()
    {
      // Post-increment returns the old value. Overflow wraps: Integer.MAX_VALUE becomes
      // Integer.MIN_VALUE, and the call returns Integer.MAX_VALUE.
      return m_intValue++;
    }

    /** 
     * @see mellano.epi.util.JdkHelperAtomicInteger#getAndDecrement()
     */
    public synchronized int getAndDecrement()
    {
      // Post-decrement returns the value from before the change.
      return m_intValue--;
    }

    /** 
     * @see mellano.epi.util.JdkHelperAtomicInteger#getAndAdd(int)
     */
    public synchronized int getAndAdd(final int delta)
    {
      // The old value is saved first because the addition overwrites the field.
      final int ret = m_intValue;
      m_intValue += delta;
      return ret;
    }

    /** 
     * @see mellano.epi.util.JdkHelperAtomicInteger#incrementAndGet()
     */
    public synchronized int incrementAndGet()
    {
      // Pre-increment returns the value after the change.
      return ++m_intValue;
    }

    /** 
     * @see mellano.epi.util.JdkHelperAtomicInteger#decrementAndGet()
     */
    public synchronized int decrementAndGet()
    {
      return --m_intValue;
    }

    /** 
     * @see mellano.epi.util.JdkHelperAtomicInteger#addAndGet(int)
     */
    public synchronized int addAndGet(final int delta)
    {
      m_intValue += delta;
      return m_intValue;
    }

    /** 
     * @see mellano.epi.util.JdkHelperAtomicInteger#intValue()
     */
    public synchronized int intValue()
    {
      return m_intValue;
    }

    /** 
     * @see mellano.epi.util.JdkHelperAtomicInteger#longValue()
     */
    public synchronized long longValue()
    {
      // The int is widened implicitly. For floatValue, ints beyond 2^24 can round: 16777217
      // becomes 16777216.0f.
      return m_intValue;
    }

    /** 
     * @see mellano.epi.util.JdkHelperAtomicInteger#floatValue()
     */
    public synchronized float floatValue()
    {
      return m_intValue;
    }

    /** 
     * @see mellano.epi.util.JdkHelperAtomicInteger#doubleValue()
     */
    public synchronized double doubleValue()
    {
      return m_intValue;
    }
  }

  /**
   * @see mellano.epi.util.JdkCompatibilityHelper#getCurrentThreadId()
   */
  public String getCurrentThreadId() {
    // The first call on a thread fires initialValue, which assigns that thread its number; later
    // calls on the same thread return the same string. The first thread to ask gets "0", the next
    // "1", and so on.
    return Long.toString(((Long) s_threadSerialNumTLS.get()).longValue());
  }
  /**
   * Counter shared by all threads; it is read and advanced only inside initialValue.
   */
  private static long s_threadSerialNum = 0;
  private static ThreadLocal s_threadSerialNumTLS = new ThreadLocal() {

    /** 
     * @see java.lang.ThreadLocal#initialValue()
     */
    protected synchronized Object initialValue() {
      // The lock is the single static ThreadLocal object, so increments from different threads are
      // serialized. Numbers follow the order of first calls, not the order in which threads were
      // created.
      return new Long(s_threadSerialNum++);
    }
  };

  /**
   * Adds one zero for each power of ten from 10^1 up to 10^(l-1) that exceeds n, then appends n.
   * For n=42 and l=5: 42<10 fails, while 42<100, 42<1000 and 42<10000 hold, giving "000"+"42" =
   * "00042". A number with l or more digits gets no zeros.
   */
  public String padWithLeadingZeros(Number n, int l) {
    // The capacity l is only a starting size; the buffer grows if more characters are appended.
    StringBuffer buf = new StringBuffer(l);
    // every number has at least one digit, so padding starts at 10^1
    for (int i = 1; i < l; i++) {
      if (n.longValue() < Math.pow(10, i)) {
        buf.append("0");
      }
    }
    buf.append(String.valueOf(n));
    return buf.toString();
  }

  /** 
   * @see JdkCompatibilityHelper#createConcurrentHashMap()
   */
  public JdkHelperConcurrentHashMap createConcurrentHashMap() {
    return new EpiConcurrentHashMap14();
  }

  /**
   * @see JdkCompatibilityHelper#createConcurrentReaderHashMap()
   */
  public JdkHelperConcurrentHashMap createConcurrentReaderHashMap() {
    return new EpiConcurrentReaderHashMap14();
  }

  /**
   * Declares no members of its own, so the elements() required by the interface must come from the
   * superclass.
   */
  private static class EpiConcurrentHashMap14 extends ConcurrentHashMap
      implements JdkHelperConcurrentHashMap {
    /** Needed by java ojbect serialization */
    static final long serialVersionUID = 1L;
  }

  private static class EpiConcurrentReaderHashMap14 extends ConcurrentReaderHashMap
      implements JdkHelperConcurrentHashMap {
    /** Needed by java ojbect serialization */
    static final long serialVersionUID = 1L;
  }

  /** 
   * @throws FileNotFoundException 
   * @see JdkCompatibilityHelper#getJarredBytes(File[])
   */
  public byte[] getJarredBytes(File[] clsFiles) throws FileNotFoundException, IOException {
    // Builds a jar entirely in memory. Each file becomes one entry named by its base name, so
    // directories are dropped; two files with the same base name make putNextEntry throw a
    // ZipException.
    final ByteArrayOutputStream os = new ByteArrayOutputStream();
    final JarOutputStream jar = new JarOutputStream(os);
    JarEntry baseEntry = null;
    byte[] contents = null;
    final int numC = clsFiles.length;
    for (int c = 0; c < numC; c++) {
      // The whole file is read into memory before its entry is written.
      contents = JdkCompatibilityHelper.readFileIntoByteAr(clsFiles[c]);
      baseEntry = new JarEntry(clsFiles[c].getName());
      // Records the uncompressed length of the entry.
      baseEntry.setSize(contents.length);
      jar.putNextEntry(baseEntry);
      jar.write(contents);
    }
    // Closing writes the archive's central directory. It must come before toByteArray, or the
    // returned bytes would not form a complete jar.
    jar.close(); // also flushes
    return os.toByteArray();
  }

  /**
   * @throws IOException 
   * @see JdkCompatibilityHelper#unpackBytes(byte[])
   */
  public byte[] unpackBytes(byte[] pack200Bytes) throws IOException {
    // throw since this is only available in JDK 1.5 
    throw new UnsupportedOperationException("Only supported using JDK 1.5");
  }
  
  /**
   * @see mellano.epi.util.JdkCompatibilityHelper#createCacheMap()
   */
  public JdkHelperCacheMap createCacheMap() {
    return new CacheHashMap14();
  }

  // Map implementation for use with JdkHelperCacheMap objects.
  // This map supports null mapped values by substituting a static NULL object when needed.
  private static final class CacheHashMap14 extends ConcurrentHashMap
      implements
        JdkHelperCacheMap
  {
    private static final long serialVersionUID = 1L;

    // this static field is the NULL mapped value substitute
    private static final Object NULL = new Object();

    /**
     * Maps a null value to the sentinel, so remove(key, null) can remove a mapping that was stored
     * by put(key, null).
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
      // Keys are never substituted, so this needs no translation; a null key is handled entirely
      // by the superclass.
      return super.containsKey(key);   
    }

    public boolean containsValue(Object value)
    {
      // A mapping to null is stored as the sentinel, so that is what must be searched for.
      if (value == null)
      {   
        value = NULL;
      }
      return super.containsValue(value);   
    }
        
    public Object get(Object key)
    {
      // A null result means either that no mapping exists or that the key maps to null;
      // containsKey tells the two cases apart.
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
      // The previous stored value may itself be the sentinel, so it is translated back before
      // being returned.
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
      // The removed value is translated the same way as in get.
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
      super.putAll(t);
    }
   
    public void clear()
    {
      super.clear();
    }
    
    public Set/*<Object>*/ keySet()
    {
      // Returns the superclass's key set as is; keys need no translation.
      return super.keySet();
    }

    /**
     * Copies the values into a new list and removes every sentinel. Entries mapped to null are
     * therefore left out rather than shown as null, and the list is a snapshot that does not write
     * back to the map.
     */
    public Collection/*<Object>*/ values()
    {
      // remove all NULL values in the collection 
      Collection vals = new ArrayList(super.values());
      while (vals.remove(NULL));
      return vals;
    }

    /**
     * Returns a new HashSet snapshot of wrapped entries. Adding or removing set elements does not
     * change the map, but setValue on a wrapper goes through to the underlying entry.
     */
    public Set/*<MapEntry>*/ entrySet()
    {
      // copy the set of entries filtering the values using MapEntry 
      Set entries = super.entrySet();
      // Each wrapper's hashCode and equals forward to the wrapped entry, so the HashSet treats
      // wrappers the same way it would treat the originals.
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
      /**
       * The superclass entry whose stored value may be the sentinel.
       */
      Map.Entry entry;
      
      MapEntry(Map.Entry entry)
      {
        this.entry = entry;
      }

      public Object getKey() {
        return entry.getKey();
      }

      /**
       * Turns the sentinel back into null.
       */
      public Object getValue() {
        Object value = entry.getValue();
        if (value == NULL)
        {
          value = null;
        }
        return value;
      }
    
      /**
       * Stores null as the sentinel, and translates the old value on the way back.
       */
      public Object setValue(Object value) {
        if (value == null)
        {
          value = NULL;
        }
        Object oldvalue = entry.setValue(value);
        if (oldvalue == NULL)
        {
          oldvalue = null;
        }
        return oldvalue;
      }
      
      /**
       * Unwraps another MapEntry before comparing, so two wrappers are compared by their
       * underlying entries; any other object is compared directly with the wrapped entry.
       */
      public boolean equals(Object o) {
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
