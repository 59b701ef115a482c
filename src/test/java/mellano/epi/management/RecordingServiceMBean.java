/*
 * Standard MBean interface exposing the Level attribute and the echo operation.
 */
package mellano.epi.management;

public interface RecordingServiceMBean {
    int getLevel();

    void setLevel(int level);

    String echo(String text);
}
