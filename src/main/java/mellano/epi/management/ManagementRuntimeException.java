/*
 * Management error built on ContractException, adding only constructors that take a message and,
 * optionally, a cause.
 */
package mellano.epi.management;

import mellano.epi.error.ContractException;

public class ManagementRuntimeException extends ContractException
{
	static final long serialVersionUID = -7141504561849915011L;

	public ManagementRuntimeException(String msg)
	{
		super(msg);
	}

	public ManagementRuntimeException(String msg, Throwable cause)
	{
		super(msg, cause);
	}
}
