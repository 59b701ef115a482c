package mellano.epi.concurrent;

import java.util.Hashtable;

/**
 * A map that many threads may use at once, meant for maps read far more often
 * than written: every operation is synchronized, and null keys and values are refused.
 */
public class ConcurrentReaderHashMap extends Hashtable
{
    static final long serialVersionUID = 1L;
}
