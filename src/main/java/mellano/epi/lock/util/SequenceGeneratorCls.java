package mellano.epi.lock.util;

import java.io.Serializable;

/**
 * Sequence generator backed by a MutableInteger.
 */

public class SequenceGeneratorCls implements SequenceGenerator,Serializable {
    static final long serialVersionUID=-2151240047230978601L;
    private MutableInteger mutableInt;

    /**
     *  Constructor with initial value equal 0.
     */
    public SequenceGeneratorCls() {
        mutableInt=new MutableInteger(0);
    }

    /**
     *  Constructor with explicit initial value.
     */
    public SequenceGeneratorCls(int i_mutableInt) {
        mutableInt=new MutableInteger(i_mutableInt);
    }

    /**
     *  Increment the sequence and return the new value.
     */
    public int getNextInt() {
        // Holds no lock of its own. Threads sharing one generator must synchronize around this
        // call to avoid repeated values.
        return mutableInt.inc();
    }

    public String toString() {return mutableInt.toString();}
}
