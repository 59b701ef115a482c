package mellano.epi.lock.util;

/**
 * Source of sequential int values.
 */
public interface SequenceGenerator {
    /**
     *  Increment the sequence and return the new value.
     */
    public int getNextInt();
}
