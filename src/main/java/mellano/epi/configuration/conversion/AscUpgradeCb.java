package mellano.epi.configuration.conversion;

/**
 * Base upgrade call back where no processing is performed by default.
 * When defining new call backs to process configuration file changes you
 * can override the preProcess() method and/or the postProcess() method.
 */
abstract class AscUpgradeCb
{
    //================================================================================
    // Private & protected fields
    //================================================================================

    private int      m_convertingToVersionNum;
    /**
     * This is free text describing the step; it is not interpreted.
     */
    private String   m_conversionDescription;
    /**
     * false for a phase selects direct edits of the config files instead of mutable objects for
     * that phase. Each flag covers one phase.
     */
    private boolean  m_isMutablePreProcess;
    private boolean  m_isMutablePostProcess;
    /**
     * The directory getters delegate to this parent, so it must be non-null before they are
     * called.
     */
    private AscUpgrade   m_upgradeObj;

    //================================================================================
    // Construction
    //================================================================================

    /**
     * Constructor for the use by subclasses.
     *
     * @param upgradeObj The parent ASC upgrade object.
     *
     * @param convertingToVersionNum The version being converted to when the
     * changes that will be performed inside the preProcess() and/or postProcess()
     * will result in the same version being returned by the call to the called
     * methods getAscVersionNumber() method (this will be the conf files version).
     *
     * @param conversionDescription Description of the work that the preProcess
     * and/or postProcess call back routine will be performing.
     *
     * @param isMutablePreProcess true if the normal mutable object access should occur,
     * otherwise false if the prescriptive access should be done on the config files prior
     * to them being loaded into the mutable objects, and then re-saving the changes
     * to the config files and reloading them.
     *
     * @param isMutablePostProcess true if the normal mutable object access should occur,
     * otherwise false if the prescriptive access should be done on the config files after
     * the preProcess changes have already been performed, and then re-saving the changes
     * to the config files and reloading them.
     */
    public AscUpgradeCb(AscUpgrade upgradeObj, int convertingToVersionNum, String conversionDescription,
                        boolean isMutablePreProcess, boolean isMutablePostProcess)
    {
        // All values are stored as given. Neither the version nor the parent is checked.
        m_upgradeObj = upgradeObj;
        m_conversionDescription = conversionDescription;
        m_convertingToVersionNum = convertingToVersionNum;
        m_isMutablePreProcess = isMutablePreProcess;
        m_isMutablePostProcess = isMutablePostProcess;
    }


    //================================================================================
    // Public methods
    //================================================================================

    /**
     * This method is called BEFORE the configuration files have been updated
     * with the new version number.  Users of this object should override
     * this method so that any desired processing needed to take place
     * before that conf file update can take place.
     */
    public void preProcess() {}

    /**
     * This method is called into perform post-processing AFTER the
     * configuration files have been updated with the new version number.
     * Users of this object should override this method so that any desired
     * processing needed to take place after that conf file update can take place.
     */
    public void postProcess() {}

    /**
     *  @return The ASC version of that has been processed by this class.
     */
    public int getVersion()
    {
        // This is the version the files reach after this step, not the version they had before it.
        return m_convertingToVersionNum;
    }

    /**
     *  @return A description of the upgrade processing.
     */
    public String getDescription()
    {
        return m_conversionDescription;
    }

    //================================================================================
    // Access methods
    //================================================================================

    /**
     *  @return The directory containing configuration files that require updating.
     */
    public String getProjectConfigDir()
    {
        // This is read from the parent on each call rather than copied at construction.
        return m_upgradeObj.getProjectConfigDir();
    }

    /**
     *  @return The distribution templates directory of the parent upgrade object.
     */
    public String getDistTemplatesDir()
    {
        return m_upgradeObj.getDistTemplatesDir();
    }

    /**
     *  @return true if the normal mutable object access should occur, otherwise
     *          false when the prescriptive access should be done on the config
     *          files prior to them being loaded into the mutable objects.
     */
    public boolean isMutablePreProcess()
    {
        return m_isMutablePreProcess;
    }

    /**
     *  @return true if the normal mutable object access should occur, otherwise
     *          false when the prescriptive access should be done on the config
     *          files after the preprocess changes have already been performed.
     */
    public boolean isMutablePostProcess()
    {
        return m_isMutablePostProcess;
    }

    /**
     * @return the parent ASC Upgrade object
     */
    public AscUpgrade getAscUpgradeObj()
    {
        return m_upgradeObj;
    }
}
