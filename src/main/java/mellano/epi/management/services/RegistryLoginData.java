package mellano.epi.management.services;

import mellano.epi.security.LoginData;

/**
 * Login data that also carries the user's IP address.
 */
public class RegistryLoginData extends LoginData
{

	/**
	 * Fixed so serialized forms stay compatible across builds.
	 */
	static final long serialVersionUID = 1L;

	/**
	 * Stored as given; may be null.
	 */
	private String userIP;
	public RegistryLoginData(String userName, String password, String ipAddress)
	{
		super(userName,password);
		this.userIP = ipAddress;
	}

	public String getUserIP()
	{
		return userIP;
	}
}
