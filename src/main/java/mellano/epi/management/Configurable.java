/*
 * Read-only view of a configured service: its names, description, role and flag checks, printable
 * configuration and initial settings.
 */
package mellano.epi.management;

import java.util.Map;

/**
 * Init attributes for configurable services.
 */
public interface Configurable
{
    String getDescription();
    String getDomainName();
    String getName();

    boolean isServiceable();
    boolean isSchedulable();
    boolean isBalanceable();

    boolean isVerbose();
    boolean isMandatory();

    String displayConfiguration();

    Map getInitialSettings();
}
