package mellano.epi.lock.util;

/**
* Utility class to generate values sequentially up to the maximum value,
* and then from 1 again. It uses the short type.
*/

public class ShortSequence {

    private short currentId = 0;

    /**
     * this object can't be created and should be obtained via newInstance()
     */
    private ShortSequence() {
    }

    /**
     * obtain this object as singleton
     *
     * @param isGlobal if true return a singleton
     */
    public static ShortSequence newInstance(boolean isGlobal) {
        // The global instance is shared by every caller. Otherwise each caller gets an independent
        // sequence starting at 1.
        if (isGlobal) {
            return globalSequence;
        }
        else {
            return new ShortSequence();
        }
    }

    /**
     * Return the next value of the sequence.
     * After overflow the sequence restarts from 1.
     */
    public synchronized short getNextValue()
    {
        this.currentId++;
        // After 32767 the increment wraps to -32768, which resets the value to 1. Zero and
        // negative values are never returned.
        if (this.currentId < 1) this.currentId = 1;
        return this.currentId;
    }

    private static ShortSequence globalSequence = new ShortSequence();

}
