package mellano.epi.management;

import mellano.epi.util.TestUtil;

import java.util.HashMap;

/**
 * Subclass of CoreInitializerService with a hook for tests to notice
 * whether an instance of it has been created in this JVM.
 */
public class CoreInitializerServiceForTests extends CoreInitializerService {
    private static boolean s_IsInTest = false;

    /**
     * Initializes the core, records that this class was used and
     * obtains the TestUtil instance.
     * @param initialSettings
     * @throws ManagementException
     */
    public CoreInitializerServiceForTests(HashMap initialSettings)
            throws ManagementException
    {
        super(initialSettings);
        // Set only after super has initialized the core, so a failed construction leaves the flag
        // unchanged.
        s_IsInTest=true;
        TestUtil.get();
    }
    
    /**
     * Return whether a CoreInitializerServiceForTests has been created.
     * Once set, the flag is never cleared.
     */
    public static boolean isInited() { return s_IsInTest; }
}
