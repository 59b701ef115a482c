package mellano.epi.management.services;

/**
 * HTTP constants of the management console.
 */
public class HttpC {

    /**
     * The reason phrase of an HTTP status code, for the status line; the console answers every request with 200.
     */
    public static String getStatusString(int status) {
        switch (status) {
            case 200: return "OK";
            default: return "Unknown";
        }
    }
}
