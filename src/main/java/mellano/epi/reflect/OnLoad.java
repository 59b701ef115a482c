package mellano.epi.reflect;

/**
 * An interface that invokes business logic when the object is loaded from the database
 */
public interface OnLoad {

    /**
     * Implements business logic to be executed immediately after object has been loaded
     * from the database.
     */
    public void onLoad();
}
