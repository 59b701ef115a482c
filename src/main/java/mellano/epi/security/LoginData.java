package mellano.epi.security;

import java.io.Serializable;

/**
 *	This class is used to store the userName and password data for logging 
 * into the Server side of the EPI.
 */

public class LoginData implements Serializable {

   /**
    * Fixed so serialized instances stay compatible while the fields are unchanged.
    */
   static final long serialVersionUID = 1L;
   
/**
 * The name of the current user.
 */
 
   private String userName;

/**
 * The password of the current user.
 */

   private String userPassword;


/**
 * Constructor to build an instance of this class
 */
 
   public LoginData(String userName, String password) {
      this.userName = userName;
      // Surrounding whitespace is removed from the password, and the password must not be null.
      userPassword = password.trim();
   }

/**
 * Accessor for the userName
 */

   public String getUserName() {
      return userName;
   }

/**
 * Accessor for the userPassword
 */

   public String getUserPassword() {
      return userPassword;
   }

}
