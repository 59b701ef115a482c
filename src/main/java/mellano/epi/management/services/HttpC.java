package mellano.epi.management.services;

/**
 * HTTP constants of the management console.
 */
public class HttpC {

    /**
     * The reason phrase of an HTTP status code, for the status line.
     */
    public static String getStatusString(int status) {
        switch (status) {
            case 200: return "OK";
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 500: return "Internal Server Error";
            default: return "Unknown";
        }
    }
}
