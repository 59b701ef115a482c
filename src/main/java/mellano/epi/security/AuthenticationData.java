/*
 * Serializable holder for the login data behind an authentication, plus an expiry flag. The flag
 * starts false, logout sets it to true, and nothing here resets it.
 */
package mellano.epi.security;

import java.io.Serializable;

public class AuthenticationData implements Serializable {
    static final long serialVersionUID = 1L;
    private LoginData loginData = null;
    private boolean isExpired = false;
    
    public AuthenticationData() {
    }
    
    public AuthenticationData(LoginData data) {
        loginData = data;
    }
    
    public LoginData getLoginData() {
        return loginData;
    }
    public void setLoginData(LoginData input) {
        loginData = input;
    }
    
    public boolean isExpired(){
        return isExpired;
    }
    
    public void logout(){
        isExpired = true;
    }

}
