package mellano.epi.util;

/**
 * JdkHelperAtomicInteger is the Interface containing the methods available in the
 * JDK 5 AtomicInteger class.
 * 
 */
public interface JdkHelperAtomicInteger {

  /**
   * Gets the current value.
   * @return the current value.
   */
  int get();

  /**
   * Sets to the given value.
   * @param newValue The new value.
   */
  void set(int newValue);
  
  /**
   * Atomically sets to the given value and returns the old value.
   * @param newValue The new value. 
   * @return The previous value.
   */
  int getAndSet(int newValue);

  /**
   * Atomically sets the value to the given updated value
   * if the current value == the expected value.
   * @param expect The expected value
   * @param update The new value
   * @return true if successful. False return indicates that
   * the actual value was not equal to the expected value.
   */
  boolean compareAndSet(int expect, int update);
    
  /**
   * Atomically sets the value to the given updated value
   * if the current value == the expected value.
   *
   * <p>May fail spuriously
   * and does not provide ordering guarantees, so is only rarely an
   * appropriate alternative to <tt>compareAndSet</tt>.
   *
   * @param expect The expected value
   * @param update The new value
   * @return true if successful.
   */
  boolean weakCompareAndSet(int expect, int update);
  
  /**
   * Atomically increments by one the current value.
   * @return the previous value
   */
  int getAndIncrement();

  /**
   * Atomically decrements by one the current value.
   * @return the previous value
   */
  int getAndDecrement();

  /**
   * Atomically adds the given value to the current value.
   * @param delta the value to add
   * @return the previous value
   */
  int getAndAdd(int delta);

  /**
   * Atomically increments by one the current value.
   * @return the updated value
   */
  int incrementAndGet();

  /**
   * Atomically decrements by one the current value.
   * @return the updated value
   */
  int decrementAndGet();

  /**
   * Atomically adds the given value to the current value.
   * @param delta the value to add
   * @return the updated value
   */
  int addAndGet(int delta);

  /**
   * Returns the value of the variable as an int.
   */
  int intValue();
  /**
   * Returns the value of the variable as a long.
   */
  long longValue();
  /**
   * Returns the value of the variable as a float.
   */
  float floatValue();
  /**
   * Returns the value of the variable as a double.
   */
  double doubleValue();

}
