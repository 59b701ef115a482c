package mellano.epi.util;

import mellano.epi.error.ContractException;

/**
 * Thrown whenever anything goes wrong with password hashing or encryption.
 */
public class EncryptionException
	extends ContractException
{
	static final long serialVersionUID = 1233047930862954246L;

	/**@exclude*/
	EncryptionException(String msg)
	{
		// Package-private, so only code in mellano.epi.util can construct it.
		super(msg);
	}

	/**@exclude*/
	EncryptionException(String msg, Throwable t)
	{
		super(msg,t);
	}
}
