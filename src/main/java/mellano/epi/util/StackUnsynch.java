package mellano.epi.util;

import java.util.Collection;

/**
 * This interface declares a stack.
 * implementations may or may not thread safe.
 */
public interface StackUnsynch
{
  /** Push an object on the stack */
  void push( Object  obj );
  /** Push all objects in a collection on the stack */
  void pushAll( Collection  col );
  /** Extract (and remove) the top object from the stack */
  Object pop();
  /** Check if stack is empty */
  boolean isEmpty();
  /** Get the top object from the stack (without removing it) */
  Object peek();
  /**
   * Reserves room for this many more elements; the exact effect is left to implementations.
   */
  void addCapacity( int  additionalCapacity );
}
