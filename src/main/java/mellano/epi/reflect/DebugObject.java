package mellano.epi.reflect;

/**
 * This interface defines methods that allow an object's state
 * to be dumped in a human readable form.
 */
public interface DebugObject {
    /**
     * Used for a more human readable implementation of the debugger.
     * @return child portion of object that will be humanly read
     */
    public String dumpObject();

    /**
     * Used for a more human readable implementation of the debugger.
     * @return object's value
     */
    public String attributeValues();
}
