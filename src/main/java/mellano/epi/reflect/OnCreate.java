package mellano.epi.reflect;

/**
 * An interface that invokes business logic when the object is created
 */
public interface OnCreate {

    /**
     * Implements business logic to be executed immediately after object has been created.
     */
    public void onCreate();
}
