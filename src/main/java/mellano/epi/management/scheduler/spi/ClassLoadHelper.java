/*
 * Contract for loading classes by name: initialize prepares the helper, then loadClass resolves a
 * name to a class.
 */
package mellano.epi.management.scheduler.spi;

public interface ClassLoadHelper {

    public void initialize();

    public Class loadClass(String name) throws ClassNotFoundException;
}
