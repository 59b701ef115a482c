package mellano.epi.ide.reflect;

/**
 * Public view of a Snap object. SnapField and SnapMethod cast non-null instances to _SnapObject.
 */
public interface SnapObject {
    /**
     * Requests that the Snap garbage collector delete this Snap object.
     */
             public void    snapDelete();
    /**
     * When running against an embedded Snap system, this function will
     * return a full path name.
     * When running against a Snap server, the information returned is unspecified.
     */
    public String getObjectName();
}
