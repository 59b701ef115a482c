package mellano.epi.ide.reflect;

/**
 * A superclass for <code>SnapObject</code> class delegates.
 */
public class SnapObjectDelegator implements SnapObject {

    /**
     * Every SnapObject call is forwarded to this delegate. Because this class is not a
     * _SnapObject, SnapField and SnapMethod reject it.
     */
    private SnapObject snapObject;

	/**
	 * Creates a delegate of the given <code>snapObject</code>.
	 */
    protected SnapObjectDelegator(SnapObject snapObject) {
        this.snapObject = snapObject;
    }

    public String getObjectName() {
        return snapObject.getObjectName();
    }

    public void snapDelete() throws SnapException {
        snapObject.snapDelete();
    }
}
