/*
 * Holds one process-wide Registry in a static field. set accepts a registry only while the field
 * is null, get throws SingletonNotSetException until then, and setNull clears it so set can
 * succeed again. isActive also requires the registry's service status to be startedCN.
 */
package mellano.epi.management.services;

import mellano.epi.error.SingletonAlreadySetException;
import mellano.epi.error.SingletonNotSetException;
import mellano.epi.management.ServiceStatus;

public class RegistryFactory
{
	public RegistryFactory()
	{
	}
	public static Registry get() throws SingletonNotSetException
	{
		if (registry == null)
		{
			String svcName = mellano.epi.management.Msg.def.get(mellano.epi.management.Msg.msgRegistrySvcCN);
			throw new SingletonNotSetException(
				mellano.epi.management.Msg.def.get(
					mellano.epi.management.Msg.errSingletonNotSetForServiceCN,
					RegistryFactory.class.getName(),
					svcName));
		}
		return registry;
	}
	public static void set(Registry registry) throws SingletonAlreadySetException
	{
		if (RegistryFactory.registry == null)
			RegistryFactory.registry = registry;
		else
			throw new SingletonAlreadySetException(
				mellano.epi.management.Msg.def.get(
					mellano.epi.management.Msg.expImmutableArgCN,
					"RegistryFactory.registry"));
	}
	public static boolean isSet()
	{
		return registry != null;
	}

	public static boolean isActive()
	{
		// False both when no registry is set and when it is set but not started.
		return (registry != null) && (registry.getServiceStatus() == ServiceStatus.startedCN);
	}

	private static Registry registry = null;

	//resets the registry to null
	public static void setNull()
	{
		registry = null;
	}
} //RegistyFactory
