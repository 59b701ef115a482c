package mellano.epi.jms;

/** The Management Interface for the LightJmsManager MBean. */
public interface LightJmsManagerMBean extends JmsManagerClsMBean
{
}
