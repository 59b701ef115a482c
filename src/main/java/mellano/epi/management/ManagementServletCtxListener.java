package mellano.epi.management;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * This listener is called during servlet context startup to initialize EPI services.<br>
 * Usage Sequence:<br>
 * 1. Add this listener to your startup sequence<br>
 * 2. Configure EPI managed sevices in ManagerService.cfg file<br>
 */
public class ManagementServletCtxListener implements ServletContextListener
{
	/**
	 * Stays null if contextInitialized never ran, hence the check on destroy.
	 */
	private StartupHelper m_StartupHelper;

	/**
	 * A missing init parameter is passed to StartupInfo as null.
	 */
	public void contextInitialized(ServletContextEvent event)
	{
	  ServletContext config = event.getServletContext();
		String mgmtInitJndi = config.getInitParameter("bean-jndi");
		String nodeName = config.getInitParameter("node-name");
		String abortClassName = config.getInitParameter("abort-class-name");
		String stringMatcherFactoryClassName = config.getInitParameter("string-matcher-factory-class-name");
		String deploymentName = config.getInitParameter("deployment-name");

		StartupInfo info = new StartupInfo(mgmtInitJndi, nodeName, abortClassName, stringMatcherFactoryClassName, deploymentName);

		m_StartupHelper = new StartupHelper(info);

		m_StartupHelper.startup();
	}

	public void contextDestroyed(ServletContextEvent event)
	{
		if (m_StartupHelper != null) {
			m_StartupHelper.shutdown();
		}
	}
}
