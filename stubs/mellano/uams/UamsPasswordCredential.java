package mellano.uams;

/**
 * Stand-in for the sign-in service's password credential.
 */
public class UamsPasswordCredential {

    private final String password;

    public UamsPasswordCredential(String password) {
        this.password = password;
    }

    public String getPassword() {
        return password;
    }
}
