/*
 * Upgrades a project's configuration directory to the product version, by comparing it with
 * distributed template files and running a chain of per-version upgrade callbacks. initVersionList
 * registers one callback per version key, and each key maps to the cumulative list of callbacks up
 * to that key. getConvList subtracts the project's list from the product's list to pick the
 * callbacks to run. performUpgrade then backs up the stale file tails, loads root.conf through
 * AscConfigManagerCache and runs every preProcess and saves. It copies the templates over the
 * stale files, reloads, runs every postProcess, and finally writes the product version into the
 * project version and saves. Callbacks reach the loaded tree through
 * AscConfigManagerCache.getCurrentConfigManager and request saves by setting the two save flags on
 * the owning AscUpgrade.
 */
package mellano.epi.configuration.conversion;

import mellano.epi.configuration.ConfigManagerType;
import mellano.epi.configuration.util.CNodeUtility;
import mellano.epi.configuration.util.MiscUtility;
import mellano.epi.datamanager.jdbc.SqlBatchMode;
import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.error.EpiIllegalStateException;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;
import mellano.epi.util.IoUtil;
import mellano.epi.util.ProtectableList;
import mellano.epi.util.StringUtil;
import mellano.epi.util.Sys;
import mellano.epi.util.TypedList;

import com.mellano.config.CNode;
import com.mellano.config.ConfigManager;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.model.ExpandedNode;
import com.mellano.config.core.model.MutableConfigManager;
import com.mellano.config.core.model.MutableNode;
import com.mellano.config.core.util.ConfigUtil;
import com.mellano.config.core.util.ResetHandler;
import com.mellano.config.core.util.migrator.MigrationTool;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Holds per-run state: two save flags and a lazily built version map. Nothing in this class resets
 * the save flags once set, so reusing an instance for a second upgrade run carries the earlier
 * run's flags into it.
 */
public class AscUpgrade {

	private static final Log log = LogManagerFactory.get().find(AscUpgrade.class);

	/**
	 * Set to true by a preProcess callback that changed the tree. performUpgrade checks it after
	 * every preProcess has run, and when it is set saves root.conf before any distributed file is
	 * copied.
	 */
	private boolean saveAfterPreProcess = false;

	/**
	 * Set by getConvList when the project and product versions differ, and by postProcess
	 * callbacks that changed the tree. When true, performUpgrade ends by writing the product
	 * version into the project version node and saving.
	 */
	private boolean saveAfterPostProcess = false;

	/**
	 * Directory holding root.conf and the other project .conf files. File names are built by
	 * appending '/' and a file tail to it.
	 */
	private final String projectConfigDir;
	/**
	 * Directory of distributed template files that are compared with, or copied over, the
	 * project's files. getCurrentVersion also reads the product version from it when the
	 * configured version is negative.
	 */
	private final String distTemplatesDir;

	/**
	 * Both directories are required. A null argument fails at once with
	 * EpiIllegalArgumentException naming the parameter, so the path building in every other method
	 * never sees null.
	 */
	public AscUpgrade(String _projectConfigDir, String _distTemplatesDir) {
		if (_projectConfigDir == null) {
			throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "projectConfigDir"));
		}
		if (_distTemplatesDir == null) {
			throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "_distTemplatesDir"));
		}
		projectConfigDir = _projectConfigDir;
		distTemplatesDir = _distTemplatesDir;
	}

	/**
	 * Fills versionList with 17 keys, from 720 up to 1500, each mapping to the callbacks of every
	 * version up to and including that key. For example, key 910 maps to the callbacks for 720,
	 * 820, 850, 870 and 910 in that order. A new upgrade belongs in a new block below the last
	 * one, with a higher version, so that its list builds on the current last list. Called lazily
	 * by getVersionDescList when the map is empty.
	 */
	protected void initVersionList() {
		TypedList strList = new TypedList(AscUpgradeCb.class);
		ProtectableList descList = new ProtectableList(strList);
		int version;
		String upgradeDescription;
		AscUpgradeCb callback;

		// The 720 list is stored directly instead of through appendNewUpgradeList, and starts the
		// chain with a callback that overrides neither preProcess nor postProcess.
		version = 720;
		upgradeDescription = "71beta";
		callback = new NoopAscUpgradeCb(this, version, upgradeDescription);
		descList.add(callback);
		versionList.put(String.valueOf(version), descList);

		// each following version's list contains all upgrades of the previous one.

		version = 820;
		upgradeDescription = "IntroduceAif&Core";
		callback = new AscUpgrade_820_Cb(this, version, upgradeDescription);
		descList = appendNewUpgradeList(callback, descList);

		version = 850;
		upgradeDescription = "ASC_7.3.0.1_With_MLI";
		descList = appendNewUpgradeList(new AscUpgrade_850_Cb(this, version, upgradeDescription), descList);

		version = 870;
		upgradeDescription = "ASC_7.5.0.0_NewAppserversAndThreadPool";
		descList = appendNewUpgradeList(new AscUpgrade_870_Cb(this, version, upgradeDescription), descList);

		version = 910;
		upgradeDescription = "ASC_7.5.2.0_LockServerUpdates";
		descList = appendNewUpgradeList(new AscUpgrade_910_Cb(this, version, upgradeDescription), descList);

		version = 950;
		upgradeDescription = "ASC_8.0_iter2a";
		descList = appendNewUpgradeList(new AscUpgrade_950_Cb(this, version, upgradeDescription), descList);

		version = 960;
		upgradeDescription = "ASC_8.0_iter2b";
		descList = appendNewUpgradeList(new AscUpgrade_960_Cb(this, version, upgradeDescription), descList);

		version = 970;
		upgradeDescription = "ASC_8.0_iter2c";
		descList = appendNewUpgradeList(new AscUpgrade_970_Cb(this, version, upgradeDescription), descList);

		version = 980;
		upgradeDescription = "ASC_8.0_iter2d";
		descList = appendNewUpgradeList(new AscUpgrade_980_Cb(this, version, upgradeDescription), descList);

		version = 1010;
		upgradeDescription = "ASC_8.0_iter3a";
		descList = appendNewUpgradeList(new AscUpgrade_1010_Cb(this, version, upgradeDescription), descList);

		version = 1020;
		upgradeDescription = "RemoveStickyReferenceNodes";
		descList = appendNewUpgradeList(new AscUpgrade_1020_Cb(this, version, upgradeDescription), descList);

		version = 1040;
		upgradeDescription = "AddStatisticsLevel";
		descList = appendNewUpgradeList(new AscUpgrade_1040_Cb(this, version, upgradeDescription), descList);

		version = 1050;
		upgradeDescription = "RemoveDistributedEventService";
		descList = appendNewUpgradeList(new AscUpgrade_1050_Cb(this, version, upgradeDescription), descList);

		version = 1060;
		upgradeDescription = "FakeUpgrade-RemoveACE";
		descList = appendNewUpgradeList(new AscUpgrade_1060_Cb(this, version, upgradeDescription), descList);

		version = 1070;
		upgradeDescription = "FirstASCOnlyUpgrade";
		descList = appendNewUpgradeList(new AscUpgrade_1070_Cb(this, version, upgradeDescription), descList);

		version = 1080;
		upgradeDescription = "SetBatchingSqlModeFromBatchSql";
		descList = appendNewUpgradeList(new AscUpgrade_1080_Cb(this, version, upgradeDescription), descList);

		// As the highest key, 1500 is the list returned for any version of 1500 or above.
		version = 1500;
		upgradeDescription = "UpdateLockRecoveryDelayDefault";
		descList = appendNewUpgradeList(new AscUpgrade_1500_Cb(this, version, upgradeDescription), descList);
	}

	/**
	 * Returned by getVersionDescList when no registered version is at or below the requested one,
	 * for example for the -1 that the version readers give on failure. getConvList then treats the
	 * project as needing every upgrade.
	 */
	protected static final TypedList emptyList = TypedList.getEmptyTypedList(AscUpgradeCb.class);

	/**
	 * Keys are version numbers as decimal strings, so lookups go through String.valueOf.
	 * getVersionDescList turns the keys back into integers to find the nearest lower version.
	 */
	private Map /* of ProtectableLists */versionList = new HashMap();

	/**
	 * Taken from Sys.getConfigVersion when the instance is created. A negative value makes
	 * getCurrentVersion read the version from the distributed templates instead.
	 */
	private int currentVersion = Sys.getConfigVersion();

	/**
	 * Appended to a full file name to name its backup, so root.conf becomes root.conf.bak.
	 * performUpgrade writes the backups and getReadOnlyProjectFiles checks them for write access.
	 */
	private final static String backupFileSuffix = ".bak";

	/**
	 * Node and parameter names of the execution domain service. The array name, Name column,
	 * default suffix and LocalPrefix are read by createNewExecutionDomainIfNeeded and
	 * initApplicationConfFile.
	 */
	private final static String ExecutionDomain_executionDomainsNameCN = "ExecutionDomains";
	private final static String ExecutionDomain_domainNamePropertyCN = "Name";
	private final static String ExecutionDomain_defaultNameCN = "default";
	private final static String ExecutionDomain_localPrefixCN = "LocalPrefix";
	private final static String ExecutionDomain_serviceNodeNameCN = "BPM_Execution_Domains";
	private final static String ExecutionDomain_serviceNameCN = "BPM Execution Domains";
	private final static String ExecutionDomain_priorityPropertyCN = "Priority";
	private final static String ExecutionDomain_queueNamePropertyCN = "QueueName";
	private final static String ExecutionDomain_ejbConnectionPropertyCN = "EjbConnection";
	/**
	 * Separator used when joining xpaths, such as the service path with LocalPrefix or a parent
	 * path with retryRange.
	 */
	private final static String SLASH = "/";

	public String getProjectConfigDir() {
		return projectConfigDir;
	}

	public String getDistTemplatesDir() {
		return distTemplatesDir;
	}

	/**
	 * Callback that overrides neither processing step and passes false for both base flags, so it
	 * never makes a load mutable. It seeds version 720, and getConvList uses it to carry a bare
	 * version bump when no real upgrade is pending.
	 */
	private static class NoopAscUpgradeCb extends AscUpgradeCb {
		NoopAscUpgradeCb(AscUpgrade upgradeObj, int convertingToVersionNum, String conversionDescription) {
			super(upgradeObj, convertingToVersionNum, conversionDescription, false, false);
		}
	}

	/**
	 * Builds a new list from descList plus cb, stores it under cb's version string and returns it,
	 * so that the caller can chain the next version onto it. A callback whose version equals an
	 * earlier key replaces that key's list.
	 */
	protected ProtectableList appendNewUpgradeList(AscUpgradeCb cb, ProtectableList descList) {
		ProtectableList newDescList = new ProtectableList(descList);
		newDescList.add(cb);
		versionList.put(String.valueOf(cb.getVersion()), newDescList);
		return newDescList;
	}

	/**
	 * Returns the product version, falling back to the ApmProduct version read from the
	 * distributed templates while the cached value is negative. A failed read stores -1, which is
	 * still negative, so the templates are read again on the next call.
	 */
	public int getCurrentVersion() {
		if (currentVersion < 0) {
			currentVersion = getApmProductVersionFromRootConf(this.distTemplatesDir);
		}
		return currentVersion;
	}

	/*
	 * Determine which of the files in the ASC directory are
	 * out-of-date from the latest release. These files will be replaced
	 * during the upgrade process.
	 * 
	 * @return collection of filetail names that should be overwritten.
	 */
	public Collection getOutOfDateFiles() {
		if (projectConfigDir == null) {
			throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "projectConfigDir"));
		}
		// Any exception from the copies and file reads below is rethrown as
		// EpiIllegalStateException, with the original as cause.
		try {
			String projectApmProductFileName = projectConfigDir + '/' + "ApmProduct.conf";
			File projApmProductFile = new File(projectApmProductFileName);

			String projectApmProjectFileName = projectConfigDir + '/' + "ApmProject.conf";
			File projApmProjectFile = new File(projectApmProjectFileName);

			String projectApmRootFileName = projectConfigDir + '/' + "root.conf";
			File projApmRootFile = new File(projectApmRootFileName);

			String projectApmDeployerFileName = projectConfigDir + '/' + "MellanoApmDeployer.conf";
			File projApmDeployerFile = new File(projectApmDeployerFileName);

			String projectAifProductFileName = projectConfigDir + '/' + "AifProduct.conf";
			File projAifProductFile = new File(projectAifProductFileName);

			String projectCoreProductFileName = projectConfigDir + '/' + "CoreProduct.conf";
			File projCoreProductFile = new File(projectCoreProductFileName);

			// A TreeSet keeps the returned tails sorted and without duplicates.
			Collection outOfDateFiles = new TreeSet();

			// Missing product files are installed from the templates only when the project already
			// has its three project files. copyNoOverwrite leaves any file that already exists
			// alone.
			if (projApmProjectFile.exists() && projApmRootFile.exists() && projApmDeployerFile.exists()) {
				String srcDirName = appendTrailingSlash(distTemplatesDir);
				String tail;

				// Install the new product files, if they don't already exist.
				if (!projApmProductFile.exists()) {
					// A missing ApmProduct.conf is the only file recorded here. Its presence in
					// the set makes the method return right after these copies instead of going on
					// to compare contents.
					tail = "ApmProduct.conf";
					outOfDateFiles.add(tail);
					log.info(Msg.def.get(Msg.infMissingFileCN, appendTrailingSlash(projectConfigDir) + tail));
					log.info(Msg.def.get(Msg.infCopyingFileCN, appendTrailingSlash(srcDirName) + tail, appendTrailingSlash(projectConfigDir) + tail));
					if (!MiscUtility.copyNoOverwrite(tail, srcDirName, projectConfigDir)) {
						// Continue to try to upgrade other files.
						log.error(Msg.def.get(Msg.errCopyingFileCN, appendTrailingSlash(srcDirName) + tail, appendTrailingSlash(projectConfigDir) + tail));
					}
				}
				// AifProduct.conf and CoreProduct.conf are copied only when missing, and are not
				// added to the set here. When ApmProduct.conf already existed, the content
				// comparison further down decides whether they are stale.
				if (!projAifProductFile.exists()) {
					tail = "AifProduct.conf";
					log.info(Msg.def.get(Msg.infMissingFileCN, appendTrailingSlash(projectConfigDir) + tail));
					log.info(Msg.def.get(Msg.infCopyingFileCN, appendTrailingSlash(srcDirName) + tail, appendTrailingSlash(projectConfigDir) + tail));
					if (!MiscUtility.copyNoOverwrite(tail, srcDirName, projectConfigDir)) {
						// Continue to try to upgrade other files.
						log.error(Msg.def.get(Msg.errCopyingFileCN, appendTrailingSlash(srcDirName) + tail, appendTrailingSlash(projectConfigDir) + tail));
					}
				}
				if (!projCoreProductFile.exists()) {
					tail = "CoreProduct.conf";
					log.info(Msg.def.get(Msg.infMissingFileCN, appendTrailingSlash(projectConfigDir) + tail));
					log.info(Msg.def.get(Msg.infCopyingFileCN, appendTrailingSlash(srcDirName) + tail, appendTrailingSlash(projectConfigDir) + tail));
					if (!MiscUtility.copyNoOverwrite(tail, srcDirName, projectConfigDir)) {
						// Continue to try to upgrade other files.
						log.error(Msg.def.get(Msg.errCopyingFileCN, appendTrailingSlash(srcDirName) + tail, appendTrailingSlash(projectConfigDir) + tail));
					}
				}

				// Returns {ApmProduct.conf} when that file had to be installed, even if its copy
				// failed. The comparison below is skipped for this call.
				if (outOfDateFiles.size() > 0) {
					return outOfDateFiles;
				}
			}

			// Reached when the project files are incomplete, or when ApmProduct.conf existed from
			// the start. A project still lacking it is not treated as an installed one, and
			// nothing is reported.
			if (!projApmProductFile.exists()) {
				// Not a fully installed version of ASC.
				return Collections.EMPTY_LIST;
			}

			String projectFileContentsAsStr;
			String distFileContentsAsStr;

			// Each product file is compared with its template ignoring whitespace, so reformatting
			// alone never marks a file out of date. Only files whose content differs are added.
			projectFileContentsAsStr = IoUtil.readFile(projectApmProductFileName);
			distFileContentsAsStr = IoUtil.readFile(distTemplatesDir + '/' + "ApmProduct.conf");
			if (!MiscUtility.areEquivalentIgnoringWhitespace(distFileContentsAsStr, projectFileContentsAsStr)) {
				outOfDateFiles.add("ApmProduct.conf");
			}

			projectFileContentsAsStr = IoUtil.readFile(projectAifProductFileName);
			distFileContentsAsStr = IoUtil.readFile(distTemplatesDir + '/' + "AifProduct.conf");
			if (!MiscUtility.areEquivalentIgnoringWhitespace(distFileContentsAsStr, projectFileContentsAsStr)) {
				outOfDateFiles.add("AifProduct.conf");
			}

			projectFileContentsAsStr = IoUtil.readFile(projectCoreProductFileName);
			distFileContentsAsStr = IoUtil.readFile(distTemplatesDir + '/' + "CoreProduct.conf");
			if (!MiscUtility.areEquivalentIgnoringWhitespace(distFileContentsAsStr, projectFileContentsAsStr)) {
				outOfDateFiles.add("CoreProduct.conf");
			}

			return outOfDateFiles;
		} catch (Exception e) {
			throw new EpiIllegalStateException(e.getMessage(), e);
		}
	}

	/**
	 * Reads mellanoCommon/ApmProduct/Version from the configuration loaded from dirName. Any
	 * failure gives -1 and is only printed.
	 */
	protected static int getApmProductVersionFromRootConf(String dirName) {
		int version = -1;
		try {
			// The product reader loads the whole directory through loadConfig, whereas the project
			// reader below first tries root.conf by file name.
			ConfigManager cfg = AscConfigManagerCache.loadConfig(dirName, ConfigManagerType.immutableCN);
			CNode versionCNode = getApmProductVersionCNode(cfg.getRoot());
			// A missing version node leaves versionCNode null. getInt then throws, and the catch
			// keeps the -1.
			version = versionCNode.getInt();
			cfg = null;
		} catch (Throwable t) {
			t.printStackTrace(); // -- for now, just dump stack trace.
		}
		return version;
	}

	/**
	 * Reads APM/ApmProject/Version from the project's root.conf, and falls back to loading the
	 * whole directory when loadConfigFile returns null. Returns -1 on any failure. getConvList
	 * maps -1 to the empty list and schedules every upgrade.
	 */
	public static int getApmProjectVersionFromRootConf(String dirName) {
		int version = -1;
		try {
			String urlName = dirName + File.separator + "root.conf";
			ConfigManager cfg = AscConfigManagerCache.loadConfigFile(urlName, false, ConfigManagerType.immutableCN);
			if (cfg == null) {
				cfg = AscConfigManagerCache.loadConfig(dirName, ConfigManagerType.immutableCN);
			}
			ExpandedNode projectVersionNode = (ExpandedNode) getApmProjectVersionCNode(cfg.getRoot());
			// The value is read only when the node can reset its value, or when it is physical and
			// carries an md:expression child. Any other node leaves the result at -1.
			if ((projectVersionNode != null && projectVersionNode.canResetValue()) ||
					(projectVersionNode.isPhysical() && projectVersionNode.getChildNode("md:expression") != null)) {
				version = projectVersionNode.getInt();
			}
			cfg = null;
		} catch (Throwable t) {
			t.printStackTrace(); // -- for now, just dump stack trace.
		}
		return version;
	}

	/**
	 * Walks APM, then ApmProject, then Version, one child at a time. A missing step makes
	 * requireChildNode throw; the exception is printed and null is returned, so callers must
	 * handle null.
	 */
	protected static CNode getApmProjectVersionCNode(CNode root) {
		CNode versionCNode = null;
		try {
			CNode apmNode = CNodeUtility.requireChildNode(root, "APM");
			CNode apmProjectNode = CNodeUtility.requireChildNode(apmNode, "ApmProject");
			versionCNode = CNodeUtility.requireChildNode(apmProjectNode, "Version");
		} catch (Throwable t) {
			t.printStackTrace(); // -- for now, just dump stack trace.
		}
		return versionCNode;
	}

	/**
	 * Returns mellanoCommon/ApmProduct/Version under root, or null when any part of that path is
	 * missing.
	 */
	protected static CNode getApmProductVersionCNode(CNode root) {
		CNode versionCNode = null;
		try {
			CNode apmProductNode = CNodeUtility.requireNode(root, "mellanoCommon/ApmProduct");
			versionCNode = CNodeUtility.requireChildNode(apmProductNode, "Version");
		} catch (Throwable t) {
			t.printStackTrace(); // -- for now, just dump stack trace.
		}
		return versionCNode;
	}

	/**
	 * Decides which callbacks to run by comparing the cumulative list for the project version with
	 * the one for the product version. For example, project 870 and product 1500 give a project
	 * list of four callbacks (720 to 870) and a product list of all 17. The 13 callbacks from 910
	 * to 1500 are then returned in registration order.
	 */
	protected TypedList getConvList(String projectConfigDir, String distTemplatesDir) {
		if (projectConfigDir == null) {
			throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "rootConfFile"));
		}

		TypedList convList = new TypedList(AscUpgradeCb.class);
		try {
			// A product version that differs from the project version marks the run for the final
			// version write and save, even when no callback changes the tree.
			int projectVersion = getApmProjectVersionFromRootConf(projectConfigDir);
			int productVersion = getCurrentVersion();

			if (projectVersion != productVersion) {
				saveAfterPostProcess = true;
			}

			TypedList descList = getVersionDescList(projectVersion);
			TypedList prodList = getVersionDescList(productVersion);

			// An empty project list, as for -1 or any version below 720, means every registered
			// upgrade up to the product version runs.
			if (descList.isEmpty()) {
				return prodList;
			}

			// Equal size plus containsAll means both versions map to the same list; for example,
			// project 1000 and product 1005 both fall back to the 980 list. A no-op callback is
			// then added only when the numbers differ. It keeps convList non-empty, so
			// performUpgrade loads root.conf before the final version write, which needs a loaded
			// tree.
			if (descList.size() == prodList.size() && descList.containsAll(prodList)) {
				// up-to-date!
				if (saveAfterPostProcess) {
					AscUpgradeCb cb = new NoopAscUpgradeCb(this, productVersion, "Increment Version Number Only (no extra upgrade code)");
					convList.add(cb);
				}
				return convList;
			}

			// Keeps the product callbacks missing from the project list, in their registration
			// order. This relies on contains matching the callback objects held in both lists.
			if (!prodList.isEmpty()) {
				Iterator itr = prodList.iterator();
				while (itr.hasNext()) {
					AscUpgradeCb cb = (AscUpgradeCb) itr.next();
					if (!descList.contains(cb)) {
						convList.add(cb);
					}
				}
			} else {
				// The product list is empty when the product version is below 720. It still gets a
				// no-op callback when the versions differ, so the version number is written.
				if (saveAfterPostProcess) {
					AscUpgradeCb cb = new NoopAscUpgradeCb(this, productVersion, "Increment Version Number Only (no extra upgrade code)");
					convList.add(cb);
				}
			}

			return convList;
		} catch (Exception e) {
			// Any failure while building the list surfaces as EpiIllegalArgumentException wrapping
			// the cause.
			throw new EpiIllegalArgumentException(e.getMessage(), e);
		}
	}

	/**
	 * Returns the list for the exact version key, or otherwise for the highest registered version
	 * not above it. For example, 1000 falls back to 980 and 2000 to 1500, while 500 finds no key
	 * and gets emptyList. The result is a new TypedList built from the stored ProtectableList.
	 */
	protected TypedList getVersionDescList(int version) {
		String verStr = String.valueOf(version);

		// Builds the map on first use. The map is never cleared, so later calls reuse the same
		// callback objects, which is what lets getConvList compare lists by membership.
		if (versionList.isEmpty()) {
			initVersionList();
		}

		Object val = versionList.get(verStr);

		if (val == null) {
			Set keySetStr = versionList.keySet();
			List keys = new ArrayList(keySetStr.size());
			Iterator i;

			// create a list composed of the set of integer version
			// numbers.
			i = keySetStr.iterator();
			while (i.hasNext()) {
				String keyStr = (String) i.next();
				keys.add(Integer.valueOf(keyStr));
			}
			// Integer keys sort numerically. Sorting the strings would instead put "1010" before
			// "720".
			Collections.sort(keys);

			// The version numbers in this list are sorted.
			// Now find the highest listed version not above our version number.
			String nearestKey = null;
			// The scan stops at the first key above version, so nearestKey holds the last key not
			// above it. It stays null when even the lowest key is higher.
			for (i = keys.iterator(); i.hasNext();) {
				Integer key = (Integer) i.next();
				int keyInt = key;
				if (keyInt > version) {
					break;
				}
				nearestKey = String.valueOf(key);
			}
			if (nearestKey != null) {
				val = versionList.get(nearestKey);
			}
			if (val == null) {
				return emptyList;
			}
		}
		return new TypedList(AscUpgradeCb.class, (ProtectableList) val);
	}

	/**
	 * Returns an array of fully qualified file names that are read only and
	 * are at issue in the upgrade process, and therefore need modify access.
	 * 
	 * The file names that are requested are filenames that would require
	 * changing
	 * during the upgrade. The names may or may not exist.
	 * 
	 * @param productFileNames the names of outofdate files
	 * @return the array of read-only file names
	 */
	public String[] getReadOnlyProjectFiles(Collection productFileNames) {
		// Adds the three project file tails to the given product tails in a sorted, duplicate-free
		// set. It then reports every existing file or .bak backup that can't be written. Files
		// that don't exist are never reported, so the list holds only the files the upgrade would
		// overwrite or back up and can't.
		Set projectFileTails = new TreeSet(productFileNames);
		projectFileTails.add("ApmProject.conf");
		projectFileTails.add("root.conf");
		projectFileTails.add("MellanoApmDeployer.conf");

		List readOnlyFiles = new ArrayList();

		String fileName;
		File f;
		for (Iterator i = projectFileTails.iterator(); i.hasNext();) {
			fileName = projectConfigDir + '/' + (String) i.next();
			f = new File(fileName);
			if (f.exists() && !f.canWrite()) {
				readOnlyFiles.add(fileName);
			}
			String backupFileName = fileName + backupFileSuffix;
			f = new File(backupFileName);
			if (f.exists() && !f.canWrite()) {
				readOnlyFiles.add(backupFileName);
			}
		}
		// Copies the list into an array of the same size, keeping the set's sorted order, with
		// each file just before its own backup.
		String[] retval = new String[readOnlyFiles.size()];
		for (int i = 0; i < retval.length; i++) {
			retval[i] = (String) readOnlyFiles.get(i);
		}
		return retval;
	}

	/*
	 * Modify these existing file tails (relative to config dir)
	 * so that the key contents represent the current ConfigFileFormat.
	 * 
	 * @param outOfDateFileTails filenames that need to be upgraded.
	 * 
	 * @return empty string if upgrade was successful; an error message or
	 * exception stack trace otherwise.
	 */
	public String performUpgrade(Collection /* String */outOfDateFileTails) throws ConfigException {
		String fileName;
		String backupFileName;

		File srcFile;
		// Each out-of-date tail is first copied to its .bak name, and a tail whose file doesn't
		// exist gets no backup. Exceptions from these copies are not caught here, so they leave
		// the method before any upgrade step runs.
		for (Iterator i = outOfDateFileTails.iterator(); i.hasNext();) {

			fileName = projectConfigDir + '/' + (String) i.next();
			backupFileName = fileName + backupFileSuffix;
			srcFile = new File(fileName);
			if (srcFile.exists()) {
				ConfigUtil.copyFile(srcFile, new File(backupFileName));
			}
		}

		/**
		 * --process conversion tools that are available
		 **/
		TypedList convList = getConvList(projectConfigDir, distTemplatesDir);
		// The tree is loaded mutable if any callback in the list asks for a mutable pre-process,
		// and immutable otherwise. The callbacks then reach this tree through
		// getCurrentConfigManager.
		if (!convList.isEmpty()) {
			try {
				String urlName = projectConfigDir + File.separator + "root.conf";
				AscConfigManagerCache.loadConfigFile(urlName, false, isPreProcessUpgradeMutable(convList));
				Iterator itr = convList.iterator();
				// Callbacks run in list order, oldest version first. An exception that escapes one
				// stops the remaining preProcess calls, but it is only printed and the upgrade
				// goes on.
				while (itr.hasNext()) {
					AscUpgradeCb cb = (AscUpgradeCb) itr.next();
					cb.preProcess();
				}
			} catch (Throwable t) {
				t.printStackTrace(); // -- for now, just dump stack trace.
			}
		}

		// Saves the pre-processed tree before the template files are copied, so changes made
		// against the old file contents reach disk first. A false result is only logged. An
		// exception returns its stack trace and skips all copying.
		if (saveAfterPreProcess) {
			try {
				if (!AscConfigManagerCache.saveConfigFile()) {
					log.error(Msg.def.get(Msg.unableToSaveProjectConfigCN, projectConfigDir));
				}
			} catch (Throwable t) {
				t.printStackTrace(); // -- for now, just print the stack trace
										// if we have a
										// problem upgrading the configuration
										// files.
				return IoUtil.getStackTrace(t);
			}
		}

		/**
		 * --copy the latest defaults, over the ones we are replacing, by
		 * writing over the ones that are out-of-date.
		 **/
		String retval = "";
		// Copies every out-of-date tail from the templates over the project file. The first failed
		// copy returns a message naming the file and both directories, and leaves the later tails
		// uncopied.
		try {
			Iterator i = outOfDateFileTails.iterator();

			while (i.hasNext()) {
				String productFileTail = (String) i.next();
				boolean upgradeSuccessful = MiscUtility.copyFile(productFileTail, distTemplatesDir, projectConfigDir, true);
				if (!upgradeSuccessful) {
					retval = new StringBuilder()
							.append("Unable to replace project file: ")
							.append(projectConfigDir).append("/").append(productFileTail)
							.append("\n")
							.append("with the distributed version.\n")
							.append("Please verify the permissions on the files and the existence of the\n")
							.append("distributed file in: ").append(distTemplatesDir).toString();
					return retval;
				}
				System.out.println("\n" + Msg.def.get(Msg.infReplacingProductConfigCN));
				log.info(Msg.def.get(Msg.infCopyingFileCN, appendTrailingSlash(projectConfigDir) + productFileTail,
						appendTrailingSlash(projectConfigDir) + productFileTail + ".bak"));
				log.info(Msg.def.get(Msg.infCopyingFileCN, appendTrailingSlash(distTemplatesDir) + productFileTail, appendTrailingSlash(projectConfigDir) + productFileTail));
			}
		} catch (Throwable t) {
			t.printStackTrace(); // -- for now, just print the stack trace if
									// we have a
									// problem upgrading the configuration files.
			return IoUtil.getStackTrace(t);
		}

		// Reloads root.conf for the post-process step. loadLatest is true only when some files
		// were replaced, and mutability again follows the callbacks, this time their post-process
		// needs.
		if (!convList.isEmpty()) {
			try {
				String urlName = projectConfigDir + File.separator + "root.conf";
				boolean loadLatest = !outOfDateFileTails.isEmpty();
				AscConfigManagerCache.loadConfigFile(urlName, loadLatest, isPostProcessUpgradeMutable(convList));
				Iterator itr = convList.iterator();
				while (itr.hasNext()) {
					AscUpgradeCb cb = (AscUpgradeCb) itr.next();
					cb.postProcess();
				}
			} catch (Throwable t) {
				t.printStackTrace(); // -- for now, just dump stack trace.
			}
		}

		// Last step: aligns the project version with the product version and saves. It runs
		// whether the flag came from a version difference in getConvList or from a callback.
		// Failures here are printed but don't change the returned value.
		if (saveAfterPostProcess) {
			try {
				CNode postProcessRootNode = AscConfigManagerCache.getCurrentConfigManager().getRoot();
				CNode projectVersionCNode = getApmProjectVersionCNode(postProcessRootNode);
				// Example: a plain stored value of 870 with product 1500 is replaced by 1500. Any
				// node that is not an ExpandedNode, or that lacks md:expression, is always
				// overwritten.
				if (!(projectVersionCNode instanceof ExpandedNode) ||
						!((ExpandedNode) projectVersionCNode).isPhysical() ||
						projectVersionCNode.getChildNode("md:expression") == null ||
						projectVersionCNode.getInt() != getApmProductVersionCNode(postProcessRootNode).getInt()) {
					// A physical version expression that already yields the
					// product version is left untouched.
					projectVersionCNode.setValue(getApmProductVersionCNode(postProcessRootNode).getInt());
				}
				// A false save result is only logged, so the method still returns the empty
				// string.
				if (!AscConfigManagerCache.saveConfigFile()) {
					log.error(Msg.def.get(Msg.unableToSavePostProcessCN, projectConfigDir));
				}
			} catch (Throwable t) {
				t.printStackTrace(); // -- for now, just print the stack trace
										// if we have a
										// problem upgrading the configuration
										// files.
			}
		}
		// Empty unless a copy failed, or an exception occurred while saving the pre-processed tree
		// or copying files.
		return retval;
	}

	/**
	 * Adds the include segments mellanoCommon/Aif and mellanoCommon/mellanoCore, pointing at
	 * AifProduct.conf and CoreProduct.conf, when they are missing.
	 */
	private static class AscUpgrade_820_Cb extends AscUpgradeCb {
		AscUpgrade_820_Cb(AscUpgrade upgradeObj, int convertingToVersionNum, String conversionDescription) {
			super(upgradeObj, convertingToVersionNum, conversionDescription, false, true);
		}

		/**
		 * Creates each missing include node as a segment and saves root.conf. It then copies the
		 * template file for each new include and replaces, in the root.conf text, the node id
		 * generated here with the id found in that template. Finally it reloads root.conf mutable
		 * for the callbacks that follow.
		 */
		@Override
		public void postProcess() {
			String projectConfigDir = getProjectConfigDir();
			try {
				CNode rootNode = AscConfigManagerCache.getCurrentConfigManager().getRoot();

				// A missing node is only logged; the upgrade continues without the includes.
				MutableNode mellanoCommonNode = (MutableNode) rootNode.getNode("mellanoCommon");
				if (mellanoCommonNode == null) {
					log.error(Msg.def.get(Msg.cannotFindNodeForUpgradeCN, "mellanoCommon",
							String.valueOf(rootNode), String.valueOf(getVersion()),
							projectConfigDir));
				}
				else {
					Collection /* strings */newIncludeFiles = new ArrayList(2);
					// Maps each new file tail to the id generated for its node; that id is the
					// text later replaced in root.conf.
					Map /*
						 * <file-name> to <id-to-be-replaced-in-root>
						 */ascIdMap = new HashMap(2);

					String nodeName = "Aif";
					MutableNode includeNode = (MutableNode) mellanoCommonNode.getChildNode(nodeName);
					if (includeNode == null) {
						includeNode = (MutableNode) mellanoCommonNode.createChildNode(nodeName);
						ascIdMap.put("AifProduct.conf", includeNode.getID());
						includeNode.setNodeAsSegment("AifProduct.conf");
						// The flag makes performUpgrade write the version and save once more after
						// all callbacks have run.
						getAscUpgradeObj().saveAfterPostProcess = true;
						newIncludeFiles.add("AifProduct.conf");
					}

					nodeName = "mellanoCore";
					includeNode = (MutableNode) mellanoCommonNode.getChildNode(nodeName);
					if (includeNode == null) {
						includeNode = (MutableNode) mellanoCommonNode.createChildNode(nodeName);
						ascIdMap.put("CoreProduct.conf", includeNode.getID());
						includeNode.setNodeAsSegment("CoreProduct.conf");
						getAscUpgradeObj().saveAfterPostProcess = true;
						newIncludeFiles.add("CoreProduct.conf");
					}

					if (!newIncludeFiles.isEmpty()) {
						try {
							if (!AscConfigManagerCache.saveConfigFile()) {
								log.error(Msg.def.get(Msg.unableToSaveProjectConfigCN, projectConfigDir));
							}
						} catch (Throwable t) {
							t.printStackTrace(); // -- for now, just print the
													// stack trace if we have a
													// problem upgrading the
													// configuration files.
						}

						// read the saved root.conf so the ids of the new
						// include nodes can be replaced below.
						boolean writeRootFile = false;
						String distTemplateDir = getDistTemplatesDir();
						String rootFileAsStr =
								IoUtil.readFile(appendTrailingSlash(projectConfigDir) + "root.conf");

						Iterator i = newIncludeFiles.iterator();
						String newIncludeFileName;
						while (i.hasNext()) {
							newIncludeFileName = (String) i.next();
							// Overwrites the project copy with the template, then takes from it
							// the first id of the node named after the include. An empty or
							// missing id leaves the root.conf text unchanged for that file.
							MiscUtility.copyFile(newIncludeFileName, distTemplateDir, projectConfigDir, true);
							String fullFileName = appendTrailingSlash(projectConfigDir) + newIncludeFileName;
							String goodId = null;
							if ("AifProduct.conf".equals(newIncludeFileName)) {
								goodId = MiscUtility.grepFileForFirstCNodeIdByName(fullFileName, "Aif");
							}
							else if ("CoreProduct.conf".equals(newIncludeFileName)) {
								goodId = MiscUtility.grepFileForFirstCNodeIdByName(fullFileName, "mellanoCore");
							}
							if (goodId != null && goodId.length() > 0) {
								writeRootFile = true;
								String badId = (String) ascIdMap.get(newIncludeFileName);
								if (badId != null) {
									// Only the first occurrence of the generated id is replaced,
									// as literal text rather than a pattern.
									rootFileAsStr = StringUtil.replaceFirstLiterally(rootFileAsStr, badId, goodId);
								}
							}
						}

						// write back the root contents with the bad ids
						// replaced by the ids from the distributed files.
						if (writeRootFile) {
							// getBytes encodes the rewritten text with the platform's default
							// charset. The file is written only when at least one id was found.
							File targetFile = new File(appendTrailingSlash(projectConfigDir) + "root.conf");
							FileOutputStream fos = new FileOutputStream(targetFile);
							fos.write(rootFileAsStr.getBytes());
							fos.close();
						}

						// reload in mutable
						String urlName = projectConfigDir + File.separator + "root.conf";
						// Reloads the rewritten root.conf as mutable for the callbacks that
						// follow.
						AscConfigManagerCache.loadConfigFile(urlName, true, ConfigManagerType.mutableCN);
					}
				}
			} catch (Throwable t) {
				t.printStackTrace(); // -- for now, just dump stack trace.
			}
		}
	}

	/**
	 * Post-process step that turns on closest-inheritance for the APM node, and adds the Expand
	 * and FlattenInclude parameters to TemplateTransporter where they are missing.
	 */
	private static class AscUpgrade_850_Cb extends AscUpgradeCb {
		AscUpgrade_850_Cb(AscUpgrade upgradeObj, int convertingToVersionNum, String conversionDescription) {
			super(upgradeObj, convertingToVersionNum, conversionDescription, false, true);
		}

		@Override
		public void postProcess() {
			try {
				CNode rootNode = AscConfigManagerCache.getCurrentConfigManager().getRoot();

				MutableNode apmNode = (MutableNode) rootNode.getChildNode("APM");
				if (apmNode == null) {
					log.error(Msg.def.get(Msg.cannotFindNodeForUpgradeCN, "APM",
							String.valueOf(rootNode), String.valueOf(getVersion()),
							getProjectConfigDir()));
				}
				else {
					// Only an actual change requests the post-process save from this step.
					if (!apmNode.isClosestInheritanceType()) {
						apmNode.setClosestInheritanceType(true);
						getAscUpgradeObj().saveAfterPostProcess = true;
					}
				}

				String nodeStr = "/mellanoCommon/config/Deployer/Types/TemplateTransporter";
				MutableNode transporter = (MutableNode) rootNode.getNode(nodeStr);
				if (transporter == null) {
					log.error(Msg.def.get(Msg.cannotFindNodeForUpgradeCN, nodeStr,
							String.valueOf(rootNode),
							String.valueOf(getVersion()), getProjectConfigDir()));
					// Without the transporter node neither parameter can be added, so the method
					// returns after logging.
					return;
				}

				MutableNode paramNode;
				CNode node;
				String param = "Expand";
				node = transporter.getChildNode(param);
				if (node == null) {
					paramNode = (MutableNode) transporter.createChildNode(param);
					// Both new parameters get type 1 and a boolean value: Expand is false, and
					// FlattenInclude is true with a display name.
					paramNode.setType(1);
					paramNode.setValue(false);
					getAscUpgradeObj().saveAfterPostProcess = true;
				}

				param = "FlattenInclude";
				node = transporter.getChildNode(param);
				if (node == null) {
					paramNode = (MutableNode) transporter.createChildNode(param);
					paramNode.setType(1);
					paramNode.setValue(true);
					paramNode.setDisplay("Flatten Include");
					getAscUpgradeObj().saveAfterPostProcess = true;
				}
			} catch (Throwable t) {
				t.printStackTrace(); // -- for now, just dump stack trace.
			}
		}
	}

	/**
	 * Returns mutableCN as soon as one callback needs a mutable pre-process, so a single such
	 * callback makes the whole load mutable. An empty list gives immutableCN.
	 */
	protected static ConfigManagerType isPreProcessUpgradeMutable(TypedList convList) {
		Iterator i = convList.iterator();
		AscUpgradeCb cb;
		while (i.hasNext()) {
			cb = (AscUpgradeCb) i.next();
			if (cb.isMutablePreProcess()) {
				return ConfigManagerType.mutableCN;
			}
		}
		return ConfigManagerType.immutableCN;
	}

	/**
	 * Same rule for the post-process load: one callback needing mutability makes the reload
	 * mutable.
	 */
	protected static ConfigManagerType isPostProcessUpgradeMutable(TypedList convList) {
		Iterator i = convList.iterator();
		AscUpgradeCb cb;
		while (i.hasNext()) {
			cb = (AscUpgradeCb) i.next();
			if (cb.isMutablePostProcess()) {
				return ConfigManagerType.mutableCN;
			}
		}
		return ConfigManagerType.immutableCN;
	}

	/**
	 * Adds '/' only when it is missing, so "conf" becomes "conf/" and "conf/" stays as it is. A
	 * null argument throws NullPointerException from the StringBuffer constructor.
	 */
	public static String appendTrailingSlash(String s) {
		StringBuffer buf = new StringBuffer(s);
		if (!s.endsWith("/")) {
			buf.append("/");
		}
		return buf.toString();
	}

	/**
	 * Copies each of the six template files into the project directory only where no file of that
	 * name exists, and returns the tails actually copied, in the order listed. An exception is
	 * logged and stops the loop; the tails copied before it are still returned.
	 */
	public String[] copyConfigFiles() {
		String srcDirName = appendTrailingSlash(distTemplatesDir);
		String trgDirName = appendTrailingSlash(projectConfigDir);
		String[] fileTails = new String[] { "root.conf", "ApmProject.conf", "ApmProduct.conf",
				"MellanoApmDeployer.conf", "AifProduct.conf", "CoreProduct.conf" };
		List copiedFiles = new ArrayList(fileTails.length);
		try {
			for (int i = 0; i < fileTails.length; i++) {
				boolean copied = MiscUtility.copyNoOverwrite(fileTails[i], srcDirName, trgDirName);
				if (copied) {
					copiedFiles.add(fileTails[i]);
				}
			}
		} catch (Throwable t) {
			log.error("", t);
		}
		String[] retval = new String[copiedFiles.size()];
		for (int i = 0; i < retval.length; i++) {
			retval[i] = (String) copiedFiles.get(i);
		}
		return retval;
	}

	/**
	 * Creates the APM/ApmProject tier under mellanoCommon/ApmProduct with its version set to the
	 * product version and saves root.conf. An existing tier is left alone and nothing is saved.
	 */
	public void createApmProjectTier() throws ConfigException {
		String trgDirName = appendTrailingSlash(projectConfigDir);
		try {
			String mellanoRootFile = trgDirName + "root.conf";
			// An immutable load is enough to check whether the tier exists. The tree is reloaded
			// in conversion mode only when it has to change.
			ConfigManager mgr = AscConfigManagerCache.loadConfigFile(mellanoRootFile, false, ConfigManagerType.immutableCN);
			CNode root = mgr.getRoot();
			String parentXpath = "/mellanoCommon/ApmProduct";
			String childXpath = "/APM/ApmProject";
			String segmentXpath = childXpath;
			String segmentResource = null;

			CNode existingNode = root.getNode(segmentXpath);

			if (existingNode == null) {
				// reload in conversion mode
				mgr = AscConfigManagerCache.loadConfigFile(mellanoRootFile, false, ConfigManagerType.conversionCN);
				root = mgr.getRoot();

				existingNode = root.getNode(segmentXpath);

				// The parent is the ApmProduct node. createApmTier builds the child at
				// /APM/ApmProject with the default tier inheritance and no segment resource.
				MutableNode parent = (MutableNode) root.getNode(parentXpath);
				MutableNode newChild =
						CNodeUtility.createApmTier((MutableNode) root, parent, childXpath, MiscUtility.getDefaultTierInheritance(), segmentXpath,
							segmentResource);

				// A null tier aborts. The catch below wraps this ConfigException into the
				// unableToCreateProjectConfig message.
				if (newChild == null) {
					throw new ConfigException("** ERROR:  Unable to create new tier: " + childXpath);
				}

				// set the project version to the product version.
				CNode projectVersion = CNodeUtility.requireChildNode(newChild, "Version");
				CNode productVersion = CNodeUtility.requireChildNode(parent, "Version");

				// Example: a product Version of 1500 leaves the new project tier at 1500, which
				// getConvList later reads as up to date.
				projectVersion.setValue(-1);
				projectVersion.setValue(productVersion.getInt());

				// save to file
				AscConfigManagerCache.saveConfigFile();
			}
		} catch (Throwable t) {
			// Every failure, including the missing-tier case, becomes a ConfigException naming the
			// project directory, with the original as cause.
			throw new ConfigException(Msg.def.get(Msg.unableToCreateProjectConfigCN, projectConfigDir), t);
		}
	}

	/**
	 * Joins the two names with "::", so ("Orders", "prod") gives "Orders::prod".
	 */
	public static String getKnownDeploymentKey(String applicationName, String deploymentName) {
		return applicationName + "::" + deploymentName;
	}

	/**
	 * Replaces a null set, or the immutable Collections.EMPTY_SET compared by identity, with a new
	 * TreeSet, because the empty set can't take additions. Any other set is changed in place and
	 * returned, so callers must keep the returned set.
	 */
	public static Set addKnownDeploymentName(Set knownDeploymentNames, String applicationName, String deploymentName) {
		Set retval = knownDeploymentNames;
		if (knownDeploymentNames == Collections.EMPTY_SET || knownDeploymentNames == null) {
			retval = new TreeSet();
		}
		retval.add(getKnownDeploymentKey(applicationName, deploymentName));

		return retval;
	}

	/**
	 * Ensures the application tier /APM/<appName> exists in root.conf. When it is missing, the
	 * tier is created under /APM/ApmProject with an ApmApplication child, LocalPrefix is set to
	 * appName if empty, a default execution domain is added, the file is saved and an empty set is
	 * returned. When it is present, one "appName::child" key is returned per child, so children
	 * dev and prod of Orders give Orders::dev and Orders::prod. Any failure becomes a
	 * ConfigException.
	 */
	public Set initApplicationConfFile(String appName) throws ConfigException {
		Set knownDeploymentNames = Collections.EMPTY_SET;
		String projDir = getProjectConfigDir();
		projDir = appendTrailingSlash(projDir);
		try {
			String mellanoRootFile = projDir + "root.conf";
			ConfigManager immutableMgr = AscConfigManagerCache.loadConfigFile(mellanoRootFile, false, ConfigManagerType.immutableCN);
			CNode immutableRoot = immutableMgr.getRoot();
			String parentXpath = "/APM/ApmProject";
			String childXpath = "/APM/" + appName + "/" + "ApmApplication";
			String segmentXpath = "/APM/" + appName;
			String segmentResource = null;

			CNode existingNode = immutableRoot.getNode(segmentXpath);

			if (existingNode == null) {
				// Drops the immutable tree references before the conversion-mode reload, so only
				// the mutable tree is used from here on.
				immutableMgr = null;
				immutableRoot = null;

				// loading in conversion mode.
				MutableConfigManager mgr = (MutableConfigManager) AscConfigManagerCache.loadConfigFile(mellanoRootFile, false, ConfigManagerType.conversionCN);
				MutableNode root = (MutableNode) mgr.getRoot();
				MutableNode parent = (MutableNode) root.getNode(parentXpath);
				MutableNode newChild =
						CNodeUtility.createApmTier(root, parent, childXpath, MiscUtility.getDefaultTierInheritance(), segmentXpath, segmentResource);

				if (newChild == null) {
					throw new ConfigException("** ERROR:  Unable to create new tier: " + childXpath);
				}

				// LocalPrefix is looked up under the new ApmApplication node at the execution
				// domain service path. requireNode fails if the created tier lacks it, and that
				// failure ends in the ConfigException.
				CNode apmApplicationNode = CNodeUtility.requireNode(root, childXpath);
				CNode localPrefixNode =
						CNodeUtility.requireNode(apmApplicationNode, getExecutionDomainServiceXpath() + SLASH + ExecutionDomain_localPrefixCN);
				CNodeUtility.setValueIfEmpty(localPrefixNode, appName);

				// set up default Execution Domain after we set up the local
				// prefix.
				createNewExecutionDomainIfNeeded((MutableNode) localPrefixNode.getParent(), appName, true);

				// save to file
				AscConfigManagerCache.saveConfigFile();
			}
			else {
				// A null child list keeps the EMPTY_SET result. Otherwise a new TreeSet is filled,
				// so addKnownDeploymentName adds to that set in place.
				List knownDeployments = existingNode.getChildren();
				if (knownDeployments != null) {
					knownDeploymentNames = new TreeSet();
					Iterator i = knownDeployments.iterator();
					while (i.hasNext()) {
						CNode deploymentNode = (CNode) i.next();
						AscUpgrade.addKnownDeploymentName(knownDeploymentNames, appName, deploymentNode.getName());
					}
				}
			}
			return knownDeploymentNames;
		} catch (Throwable t) {
			throw new ConfigException(Msg.def.get(Msg.unableToCreateProjectConfigCN, projectConfigDir), t);
		}
	}

	/**
	 * Pre-process step that drops retired app server entries, updates the AppServerName choices
	 * and the values stored in connection rows, strips five thread pool columns, and fills empty
	 * jndiName cells from the pool name.
	 */
	private static class AscUpgrade_870_Cb extends AscUpgradeCb {
		AscUpgrade_870_Cb(AscUpgrade upgradeObj, int convertingToVersionNum, String conversionDescription) {
			super(upgradeObj, convertingToVersionNum, conversionDescription, true, true);
		}

		@Override
		public void preProcess() {
			try {
				// version files (that are like tiers) are loaded in to a
				// MutableNode tree when the file contents are mutable.
				MutableNode rootNode = (MutableNode) AscConfigManagerCache.getCurrentConfigManager().getRoot();

				MutableNode apmNode = (MutableNode) rootNode.getChildNode("APM");
				if (apmNode == null) {
					log.error(Msg.def.get(Msg.cannotFindNodeForUpgradeCN, "APM",
							String.valueOf(rootNode), String.valueOf(getVersion()),
							getProjectConfigDir()));
					return;
				}
				// Removal is by absolute path from the root, and entries that are already gone are
				// skipped.
				String appserversXpath = "mellanoCommon/ApmProduct/AppServers/";
				String[] xpathsToBeDeleted = new String[] { appserversXpath + "jboss_2_4_3",
						appserversXpath + "weblogic_8",
						appserversXpath + "websphere_5",
						appserversXpath + "websphere_5ee",
						appserversXpath + "websphere_6" };

				for (int i = 0; i < xpathsToBeDeleted.length; i++) {
					MutableNode tbdNode = (MutableNode) rootNode.getNode(xpathsToBeDeleted[i]);
					if (tbdNode != null) {
						tbdNode.remove();
					}
				}

				MutableNode apmProductNode = (MutableNode) CNodeUtility.requireNode(rootNode, "mellanoCommon/ApmProduct");
				String serviceXpath = "Services/Client_Connection_Manager";
				String arrayParamName = "connections";
				MutableNode serviceNode = (MutableNode) apmProductNode.getNode(serviceXpath);
				if (serviceNode != null) {
					// The column's enum gains the two new values only when no description exists
					// for them yet, and six old values are removed.
					MutableNode arrayTemplate = (MutableNode) serviceNode.getArrayTemplate(arrayParamName);
					MutableNode appserverCol = (MutableNode) arrayTemplate.getChildNode("AppServerName");
					appserverCol.getEnum();
					String enumDesc = appserverCol.getEnumDescByValue("weblogic_9");
					if (enumDesc == null) {
						appserverCol.addEnumValue("weblogic_9", "weblogic_9");
					}
					enumDesc = appserverCol.getEnumDescByValue("websphere_6_1");
					if (enumDesc == null) {
						appserverCol.addEnumValue("websphere_6_1", "websphere_6_1");
					}
					appserverCol.removeEnumValue("jboss_2_4_3");
					appserverCol.removeEnumValue("jboss_3_0_6");
					appserverCol.removeEnumValue("weblogic_8");
					appserverCol.removeEnumValue("websphere_5");
					appserverCol.removeEnumValue("websphere_5ee");
					appserverCol.removeEnumValue("websphere_6");
				}
				// Visits the physical copies of the service in tiers, where the stored row values
				// are rewritten.
				List descendents = CNodeUtility.getPhysicalDescendents(serviceNode);
				Iterator i = descendents.iterator();
				while (i.hasNext()) {
					MutableNode ccmNodeInTier = (MutableNode) i.next();
					// Nodes in the product tree are skipped, because the template changes above
					// already cover them.
					if (ccmNodeInTier.getPath().startsWith("/mellanoCommon/ApmProduct")) {
						continue;
					}
					List connections = ccmNodeInTier.getArrayElements(arrayParamName);
					Iterator j = connections.iterator();
					while (j.hasNext()) {
						MutableNode connectionRow = (MutableNode) j.next();
						MutableNode appserverCol = (MutableNode) connectionRow.getChildNode("AppServerName");

						if (appserverCol != null && appserverCol.isPhysical()) {
							String oldVal = appserverCol.getString();

							// One old value moves to its newer server release, three old values
							// collapse onto one new value, and the two values without a successor
							// are reset. Any other value, or a cell that isn't physical, is left
							// unchanged.
							if (oldVal != null) {
								if (oldVal.equals("weblogic_8")) {
									String newVal = "weblogic_9";
									appserverCol.setValue(newVal);
									continue;
								}
								else if (oldVal.equals("websphere_5")
										|| oldVal.equals("websphere_5ee")
										|| oldVal.equals("websphere_6")) {
									String newVal = "websphere_6_1";
									appserverCol.setValue(newVal);
									continue;
								}
								else if (oldVal.equals("jboss_2_4_3")
										|| oldVal.equals("jboss_3_0_6")) {
									appserverCol.reset();
									continue;
								}
							}
						}
					}
				}

				// The same five columns are removed from the product template, from physical
				// templates, and from every physical cell in the tier rows.
				serviceXpath = "Services/Thread_Pool";
				arrayParamName = "threadPools";
				serviceNode = (MutableNode) apmProductNode.getNode(serviceXpath);
				String[] colNames = new String[] { "MaxQueueEntries",
						"MaxThreads",
						"MinThreads",
						"InitialThreads",
						"KeepAliveSeconds" };
				if (serviceNode != null) {
					MutableNode arrayTemplate = (MutableNode) serviceNode.getArrayTemplate(arrayParamName);
					for (int i1 = 0; i1 < colNames.length; i1++) {
						MutableNode deleteMeCol = (MutableNode) arrayTemplate.getChildNode(colNames[i1]);
						if (deleteMeCol != null) {
							boolean isDeleted = deleteMeCol.remove();
							if (!isDeleted) {
								log.error("Unable to delete node: " +
										String.valueOf(deleteMeCol));
							}
						}
					}
				}
				descendents = CNodeUtility.getPhysicalDescendents(serviceNode);
				i = descendents.iterator();
				int deletedColIdx;
				while (i.hasNext()) {
					MutableNode threadPoolServiceNode = (MutableNode) i.next();
					if (threadPoolServiceNode.getPath().startsWith("/mellanoCommon/ApmProduct")) {
						continue;
					}
					MutableNode arrayTemplate = (MutableNode) serviceNode.getArrayTemplate(arrayParamName);
					if (arrayTemplate != null && arrayTemplate.isPhysical()) {
						for (deletedColIdx = 0; deletedColIdx < colNames.length; deletedColIdx++) {
							MutableNode deleteMeCol = (MutableNode) arrayTemplate.getChildNode(colNames[deletedColIdx]);
							if (deleteMeCol != null && deleteMeCol.isPhysical()) {
								boolean isDeleted = deleteMeCol.remove();
								if (!isDeleted) {
									log.error("Unable to delete node: " +
											String.valueOf(deleteMeCol));
								}
							}
						}
					}
					List threadPools = threadPoolServiceNode.getArrayElements(arrayParamName);
					Iterator j = threadPools.iterator();
					while (j.hasNext()) {
						MutableNode threadPoolRow = (MutableNode) j.next();
						// An empty jndiName is filled from the row's Name with the "wm/" prefix,
						// so Name "batch" gives "wm/batch". A Name already starting with "wm/"
						// leaves jndiName empty and also skips the reset. With no usable Name, a
						// physical jndiName cell is reset to its inherited value.
						MutableNode jndiCol = (MutableNode) threadPoolRow.getChildNode("jndiName");
						if (jndiCol != null) {
							String oldVal = jndiCol.getString();
							if (oldVal == null || oldVal.trim().length() == 0) {
								boolean doReset = true;
								CNode threadNameNode = threadPoolRow.getChildNode("Name");
								if (threadNameNode != null) {
									String threadName = threadNameNode.getString();
									if (threadName != null && threadName.trim().length() > 0) {
										final String workMgrPrefixCN = "wm/";
										if (!threadName.startsWith(workMgrPrefixCN)) {
											jndiCol.setValue(workMgrPrefixCN + threadName);
										}
										doReset = false;
									}
								}
								if (doReset && jndiCol.isPhysical()) {
									jndiCol.resetInheritedValue();
								}
							}
						}

						for (deletedColIdx = 0; deletedColIdx < colNames.length; deletedColIdx++) {
							MutableNode deleteMeCol = (MutableNode) threadPoolRow.getChildNode(colNames[deletedColIdx]);
							if (deleteMeCol != null && deleteMeCol.isPhysical()) {
								boolean isDeleted = deleteMeCol.remove();
								if (!isDeleted) {
									log.error("Unable to delete node: " +
											String.valueOf(deleteMeCol));
								}
							}
						}
					}
				}
				// Set once this callback gets past the APM check, even when the services were
				// missing, so the tree is saved after pre-processing.
				getAscUpgradeObj().saveAfterPreProcess = true;
			} catch (Throwable t) {
				t.printStackTrace(); // -- for now, just dump stack trace.
			}
		}
	}

	/**
	 * Pre-process step that reshapes the statistics groups of the lock server and lock manager
	 * services.
	 */
	private static class AscUpgrade_910_Cb extends AscUpgradeCb {
		AscUpgrade_910_Cb(AscUpgrade upgradeObj, int convertingToVersionNum, String conversionDescription) {
			super(upgradeObj, convertingToVersionNum, conversionDescription, true, false);
		}

		/**
		 * Renames the group to Statistics, renames two flags to Threads and Requests, and removes
		 * hasMessageStatistics. A null group is ignored, so callers don't need to check for it.
		 */
		private void renameStatisticsGroup(MutableNode statisticsGroupNode) throws Throwable {
			if (statisticsGroupNode == null) {
				return;
			}

			statisticsGroupNode.rename("Statistics");
			MutableNode nodeToBeRenamed;
			nodeToBeRenamed = (MutableNode) statisticsGroupNode.getChildNode("hasPoolStatistics");
			if (nodeToBeRenamed != null) {
				nodeToBeRenamed.rename("Threads");
			}
			nodeToBeRenamed = (MutableNode) statisticsGroupNode.getChildNode("hasRequestStatistics");
			if (nodeToBeRenamed != null) {
				nodeToBeRenamed.rename("Requests");
			}
			MutableNode nodeToBeDeleted = (MutableNode) statisticsGroupNode.getChildNode("hasMessageStatistics");
			if (nodeToBeDeleted != null) {
				nodeToBeDeleted.remove();
			}
		}

		/**
		 * Removes three messaging groups from the service when present; absent ones are skipped.
		 */
		private void deleteStatisticsGroups(MutableNode serviceNode) throws Throwable {
			String[] nodeNamesToBeDeleted = new String[] { "MessageConfiguration",
					"CacheInvMessengerPool",
					"NormalMessengerPool" };
			MutableNode nodeToBeDeleted;
			for (int i = 0; i < nodeNamesToBeDeleted.length; i++) {
				nodeToBeDeleted = (MutableNode) serviceNode.getChildNode(nodeNamesToBeDeleted[i]);
				if (nodeToBeDeleted != null) {
					nodeToBeDeleted.remove();
				}
			}
		}

		@Override
		public void preProcess() {
			try {
				// version files (that are like tiers) are loaded in to a
				// MutableNode tree when the file contents are mutable.
				MutableNode rootNode = (MutableNode) AscConfigManagerCache.getCurrentConfigManager().getRoot();

				MutableNode apmNode = (MutableNode) rootNode.getChildNode("APM");
				if (apmNode == null) {
					log.error(Msg.def.get(Msg.cannotFindNodeForUpgradeCN, "APM",
							String.valueOf(rootNode), String.valueOf(getVersion()),
							getProjectConfigDir()));
					return;
				}

				MutableNode apmProductNode = (MutableNode) CNodeUtility.requireNode(rootNode, "mellanoCommon/ApmProduct");
				String serviceXpath = "Services/Lock_Server";
				MutableNode statisticsNode;
				MutableNode serviceNode = (MutableNode) apmProductNode.getNode(serviceXpath);
				if (serviceNode != null) {
					statisticsNode = (MutableNode) serviceNode.getChildNode("DistributedLockStatistics");
					this.renameStatisticsGroup(statisticsNode);
					this.deleteStatisticsGroups(serviceNode);

					// Only the lock server also loses CacheClean; the lock manager gets just the
					// statistics changes.
					MutableNode nodeToBeDeleted = (MutableNode) serviceNode.getChildNode("CacheClean");
					if (nodeToBeDeleted != null) {
						nodeToBeDeleted.remove();
					}
				}

				serviceXpath = "Services/Distributed_Lock_Manager";
				serviceNode = (MutableNode) apmProductNode.getNode(serviceXpath);
				if (serviceNode != null) {
					statisticsNode = (MutableNode) serviceNode.getChildNode("DistributedLockStatistics");
					this.renameStatisticsGroup(statisticsNode);
					this.deleteStatisticsGroups(serviceNode);
				}

				getAscUpgradeObj().saveAfterPreProcess = true;
			} catch (Throwable t) {
				t.printStackTrace(); // -- for now, just dump stack trace.
			}
		}
	}

	/**
	 * Pre-process step that adds a DatabaseTransporter under the deployer's TransporterList.
	 */
	private static class AscUpgrade_950_Cb extends AscUpgradeCb {
		AscUpgrade_950_Cb(AscUpgrade upgradeObj, int convertingToVersionNum, String conversionDescription) {
			super(upgradeObj, convertingToVersionNum, conversionDescription, true, false);
		}

		@Override
		public void preProcess() {
			try {
				// version files (that are like tiers) are loaded in to a
				// MutableNode tree when the file contents are mutable.
				MutableNode rootNode = (MutableNode) AscConfigManagerCache.getCurrentConfigManager().getRoot();

				MutableNode n = (MutableNode) rootNode.getChildNode("mellanoCommon");
				if (n == null) {
					log.error(Msg.def.get(Msg.cannotFindNodeForUpgradeCN, "mellanoCommon",
							String.valueOf(rootNode), String.valueOf(getVersion()),
							getProjectConfigDir()));
					return;
				}

				String xpath = "config/Deployer";
				createDatabaseTransporter(n.getNode(xpath));
				getAscUpgradeObj().saveAfterPreProcess = true;
			} catch (Throwable t) {
				t.printStackTrace(); // -- for now, just dump stack trace.
			}
		}

		/**
		 * Returns false without changes when the deployer, its TemplateTransporter or its
		 * TransporterList is missing, or when a DatabaseTransporter already exists, so a second
		 * run adds nothing. Otherwise it creates the node inheriting from the template, sets Class
		 * when the template provides it, and creates JdbcURL, TableProperties, Username and
		 * Password where absent. Of these, only TableProperties gets a value.
		 */
		private boolean createDatabaseTransporter(CNode deployerNode) throws ConfigException {
			boolean success = false;

			if (deployerNode == null) {
				return success;
			}

			String dbTransporterName;

			CNode templateTransporter = deployerNode.getNode("Types/TemplateTransporter");
			CNode transporterList = deployerNode.getNode("TransporterList");

			if (templateTransporter == null || transporterList == null) {
				return success;
			}

			dbTransporterName = "DatabaseTransporter";
			MutableNode dbTransporter = (MutableNode) transporterList.getNode(dbTransporterName);

			if (dbTransporter != null) {
				return success;
			}

			dbTransporter = (MutableNode) ((MutableNode) transporterList).createChildNode(dbTransporterName);
			// The inherit path is made relative to the new node's own path rather than absolute.
			String superXpath = ConfigUtil.absoluteToRelativeConfig(dbTransporter.getPath(), templateTransporter.getPath());

			dbTransporter.setInheritFrom(superXpath);
			dbTransporter.isInherited();

			String paramName;
			MutableNode param;
			String val;
			paramName = "Class";
			param = (MutableNode) dbTransporter.getChildNode(paramName);
			val = "com.mellano.config.core.deploy.DatabaseTransporter";

			// Class is set only when the inherited child is present; otherwise it is left missing.
			if (param != null) {
				param.setValue(val);
			}

			// else, you go INHERITED
			paramName = "JdbcURL";
			val = null;
			param = (MutableNode) dbTransporter.getChildNode(paramName);

			if (param == null) {
				param = (MutableNode) dbTransporter.createChildNode(paramName);
				// JdbcURL gets type 4 and a format comment, but no value.
				param.setType(4);

				param.setComment("The format of JDBC URL field is:\n" + "\n" + "For MSSQL:\n" +
						"   db:jdbc:sqlserver://<server>:<port>;Databasename=<databasename>\n" + "\n" +
						"For Oracle:\n" + "   db:jdbc:oracle:thin:@<server>:<port>:<databasename>\n" + "\n" +
						"<server> - The name of the data base server\n" + "<port> - The connection port\n" +
						"<databasename> - The name of the data base");
			}

			paramName = "TableProperties";
			val = "table=asc_config&name=name&val=value&datecol=config_date";
			param = (MutableNode) dbTransporter.getChildNode(paramName);

			if (param == null) {
				param = (MutableNode) dbTransporter.createChildNode(paramName);
				param.setType(4);
				param.setComment("The format of Table Properties field is:\n" +
						"\n" +
						"table=<tablename>&name=<colnameFileName>&val=<colnameFile>&datecol=<colnameDate>" +
						"\n" +
						"\n" +
						"<tablename> - The name of the table with configuration file, by default \"asc_config\"\n" +
						"<colnameFileName> - The name of the column with configuration file name, by default \"name\"\n" +
						"<colnameFile> - The name of the column with configuration file, by defualt \"value\"\n" +
						"<colnameDate> - The name of the column with date of last update, by default \"config_date\"");
				param.setValue(val);
			}

			paramName = "Username";
			val = null;
			param = (MutableNode) dbTransporter.getChildNode(paramName);

			if (param == null) {
				param = (MutableNode) dbTransporter.createChildNode(paramName);
				param.setType(4);
			}

			paramName = "Password";
			val = null;
			param = (MutableNode) dbTransporter.getChildNode(paramName);

			if (param == null) {
				param = (MutableNode) dbTransporter.createChildNode(paramName);
				param.setType(7);
			}

			success = true;

			return success;
		}
	}

	/**
	 * Converts the removed useNextPort flag into retryRange values. preProcess records each tier's
	 * flag and postProcess applies it, so both steps must run on the same callback object, as they
	 * do through performUpgrade's single convList.
	 */
	private static class AscUpgrade_960_Cb extends AscUpgradeCb {
		/**
		 * Maps each tier's retryRange xpath, which is the useNextPort parent path plus
		 * "/retryRange", to that tier's old useNextPort flag.
		 */
		private SortedMap /*
						 * <String, Boolean> from a Set of String
						 * "retry-range-property-xpath"
						 */m_useNextPort = new TreeMap();

		AscUpgrade_960_Cb(AscUpgrade upgradeObj, int convertingToVersionNum, String conversionDescription) {
			super(upgradeObj, convertingToVersionNum, conversionDescription, true, false);
		}

		@Override
		public void preProcess() {
			try {
				CNode rootNode = AscConfigManagerCache.getCurrentConfigManager().getRoot();

				String xpath = "mellanoCommon/ApmProduct";
				CNode n = rootNode.getNode(xpath);
				if (n == null) {
					log.error(Msg.def.get(Msg.cannotFindNodeForUpgradeCN, xpath,
							String.valueOf(rootNode), String.valueOf(getVersion()),
							getProjectConfigDir()));
					return;
				}

				xpath = "ServiceTemplates/UdaListenerServiceTemplate/useNextPort";
				MutableNode templateNode = (MutableNode) n.getNode(xpath);
				if (templateNode == null) {
					// nothing to convert.
					return;
				}
				// next, find the useNextPort descendents.
				List descendents = CNodeUtility.getPhysicalDescendents(templateNode);
				Iterator i = descendents.iterator();
				while (i.hasNext()) {
					MutableNode useNextPortNode = (MutableNode) i.next();
					if (useNextPortNode.getPath().startsWith("/mellanoCommon/ApmProduct")) {
						continue;
					}

					Boolean useNextPort = (useNextPortNode.getBoolean()) ? Boolean.TRUE : Boolean.FALSE;

					String parentXpath = useNextPortNode.getParent().getPath() + SLASH + "retryRange";

					m_useNextPort.put(parentXpath, useNextPort);
				}

				// The template is force-removed only after the flags are captured; afterwards the
				// map is the only place the flags remain.
				templateNode.forceRemove();
				getAscUpgradeObj().saveAfterPreProcess = true;
			} catch (Throwable t) {
				t.printStackTrace(); // -- for now, just dump stack trace.
			}
		}

		/**
		 * Applies the stored flags. A true flag with a retryRange of 0 becomes 100, a false flag
		 * with a positive range becomes 0, and other combinations stay as they are, so true with 5
		 * keeps 5. Paths that no longer resolve are skipped.
		 */
		@Override
		public void postProcess() {
			try {
				CNode rootNode = AscConfigManagerCache.getCurrentConfigManager().getRoot();

				String xpath = "mellanoCommon/ApmProduct";
				CNode n = rootNode.getNode(xpath);
				if (n == null) {
					log.error(Msg.def.get(Msg.cannotFindNodeForUpgradeCN, xpath,
							String.valueOf(rootNode), String.valueOf(getVersion()),
							getProjectConfigDir()));
					return;
				}

				Set keySet = m_useNextPort.keySet();
				Iterator i = keySet.iterator();
				Boolean useNextPort;
				int numRetries;
				while (i.hasNext()) {
					String retryRangeXpath = (String) i.next();
					useNextPort = (Boolean) m_useNextPort.get(retryRangeXpath);

					CNode retryRangeNode = rootNode.getNode(retryRangeXpath);
					if (retryRangeNode != null) {
						numRetries = retryRangeNode.getInt();
						if (useNextPort && numRetries == 0) {
							retryRangeNode.setValue(100);
						}
						else if (!useNextPort && numRetries > 0) {
							retryRangeNode.setValue(0);
						}
					}
				}
				getAscUpgradeObj().saveAfterPostProcess = true;
			} catch (Throwable t) {
				t.printStackTrace(); // -- for now, just dump stack trace.
			}
		}
	}

	/**
	 * Post-process step that adds the "java:comp/env/" prefix to jndi values in thread pools and
	 * in app server WorkManager nodes.
	 */
	private static class AscUpgrade_970_Cb extends AscUpgradeCb {
		AscUpgrade_970_Cb(AscUpgrade upgradeObj, int convertingToVersionNum, String conversionDescription) {
			super(upgradeObj, convertingToVersionNum, conversionDescription, false, true);
		}

		@Override
		public void postProcess() {
			try {
				CNode rootNode = AscConfigManagerCache.getCurrentConfigManager().getRoot();

				String xpath = "mellanoCommon/ApmProduct";
				CNode n = rootNode.getNode(xpath);
				if (n == null) {
					log.error(Msg.def.get(Msg.cannotFindNodeForUpgradeCN, xpath,
							String.valueOf(rootNode), String.valueOf(getVersion()),
							getProjectConfigDir()));
					return;
				}

				xpath = "Services/Thread_Pool";
				MutableNode threadPoolNode = (MutableNode) n.getNode(xpath);
				if (threadPoolNode == null) {
					log.error(Msg.def.get(Msg.cannotFindNodeForUpgradeCN, xpath,
							String.valueOf(n), String.valueOf(getVersion()),
							getProjectConfigDir()));
					return;
				}
				xpath = "threadPools";
				CNode threadPoolsArrayTemplate = threadPoolNode.getArrayTemplate(xpath);
				if (threadPoolsArrayTemplate == null) {
					log.error(Msg.def.get(Msg.cannotFindNodeForUpgradeCN, xpath,
							String.valueOf(threadPoolNode),
							String.valueOf(getVersion()), getProjectConfigDir()));
				}
				else {
					xpath = "jndiName";
					MutableNode threadPoolJndiColumnNode = (MutableNode) threadPoolsArrayTemplate.getChildNode(xpath);
					if (threadPoolJndiColumnNode == null) {
						log.error(Msg.def.get(Msg.cannotFindNodeForUpgradeCN, xpath,
								String.valueOf(threadPoolsArrayTemplate),
								String.valueOf(getVersion()),
								getProjectConfigDir()));
					}
					else {
						findDescendentsAndSetJndi(threadPoolJndiColumnNode);
					}
				}

				CNode appserversNode = n.getNode("AppServers");
				if (appserversNode == null) {
					log.error(Msg.def.get(Msg.cannotFindNodeForUpgradeCN, "AppServers",
							String.valueOf(n), String.valueOf(getVersion()),
							getProjectConfigDir()));
					return;
				}

				List matchingChildren;
				int sz;
				int i;
				MutableNode wlsWorkManagerNode;
				CNode wlsNode;
				// Matches app server children whose names start with the pattern's prefix followed
				// by at least one character. A match without a WorkManager is logged and skipped.
				matchingChildren = CNodeUtility.getMatchingChildren(appserversNode, "^weblogic(.+)$");
				sz = matchingChildren.size();
				for (i = 0; i < sz; i++) {
					wlsNode = (CNode) matchingChildren.get(i);
					xpath = "WorkManager";
					wlsWorkManagerNode = (MutableNode) wlsNode.getNode(xpath);
					if (wlsWorkManagerNode == null) {
						log.error(Msg.def.get(Msg.cannotFindNodeForUpgradeCN, xpath,
								String.valueOf(wlsNode),
								String.valueOf(getVersion()),
								getProjectConfigDir()));
					}
					else {
						findDescendentsAndSetJndi(wlsWorkManagerNode);
					}
				}

				matchingChildren = CNodeUtility.getMatchingChildren(appserversNode, "^websphere(.+)$");
				sz = matchingChildren.size();
				for (i = 0; i < sz; i++) {
					CNode wasNode = (CNode) matchingChildren.get(i);
					xpath = "WorkManager";
					MutableNode wasWorkManagerNode = (MutableNode) wasNode.getNode(xpath);
					if (wasWorkManagerNode == null) {
						log.error(Msg.def.get(Msg.cannotFindNodeForUpgradeCN, xpath,
								String.valueOf(wasNode),
								String.valueOf(getVersion()),
								getProjectConfigDir()));
					}
					else {
						findDescendentsAndSetJndi(wasWorkManagerNode);
					}
				}

				getAscUpgradeObj().saveAfterPostProcess = true;
			} catch (Throwable t) {
				t.printStackTrace(); // -- for now, just dump stack trace.
			}
		}

		/**
		 * Applies the prefix to every physical copy outside the product tree, leaving the product
		 * defaults unchanged.
		 */
		private static void findDescendentsAndSetJndi(MutableNode jndiColumnNode) throws ConfigException {
			List descendents = CNodeUtility.getPhysicalDescendents(jndiColumnNode);
			Iterator i = descendents.iterator();
			MutableNode jndiNodeCell;
			while (i.hasNext()) {
				jndiNodeCell = (MutableNode) i.next();
				if (jndiNodeCell.getPath().startsWith("/mellanoCommon/ApmProduct")) {
					continue;
				}
				setJndiNameWithPrefix(jndiNodeCell);
			}
		}

		/**
		 * Adds the prefix only to non-blank values that don't already carry it. "wm/batch" becomes
		 * "java:comp/env/wm/batch", while "java:comp/env/x" and "" stay as they are.
		 */
		private static void setJndiNameWithPrefix(CNode jndiNodeCell) throws ConfigException {
			final String prefix = "java:comp/env/";
			String existingValue = jndiNodeCell.getString();
			if (existingValue != null && existingValue.trim().length() > 0) {
				if (!existingValue.startsWith(prefix)) {
					jndiNodeCell.setValue(prefix + existingValue);
				}
			}
		}
	}

	/**
	 * Relative xpath of the execution domain service; initApplicationConfFile joins it with
	 * LocalPrefix.
	 */
	private static String getExecutionDomainServiceXpath() {
		return "Services/BPM_Execution_Domains";
	}

	/**
	 * Adds a first execution domain row only when the array has no rows, a template exists and
	 * appName is not null. Otherwise, and on ConfigException, it returns null. The prefix is
	 * LocalPrefix, or appName when that is empty. With appName Orders and an empty prefix, the new
	 * row is named Orders.default, and with setDefaultName an empty template Name becomes
	 * Orders.USER_CONFIGURE.
	 */
	public static MutableNode createNewExecutionDomainIfNeeded(
			MutableNode execDomsParentNode, String appName, boolean setDefaultName) {
		// If there aren't any existing execution domains, create one.
		MutableNode domNode = null;
		try {
			List arrayElements = execDomsParentNode.getArrayElements(ExecutionDomain_executionDomainsNameCN);
			CNode arrTemplate = execDomsParentNode.getArrayTemplate(ExecutionDomain_executionDomainsNameCN);

			if ((arrayElements == null || arrayElements.size() == 0) && arrTemplate != null && appName != null) {
				// requireChildNode throws ConfigException when LocalPrefix is missing, which ends
				// in the null return.
				CNode localPrefixNode = CNodeUtility.requireChildNode(execDomsParentNode, ExecutionDomain_localPrefixCN);
				String localPrefixStr = localPrefixNode.getString();

				if (ConfigUtil.isEmptyString(localPrefixStr)) {
					localPrefixStr = appName;
				}

				if (setDefaultName) {
					String defaultNameStr = localPrefixStr + "." + "USER_CONFIGURE";
					CNode defaultName = CNodeUtility.requireChildNode(arrTemplate, "Name");
					CNodeUtility.setValueIfEmpty(defaultName, defaultNameStr);
				}

				String domName = localPrefixStr + "." + ExecutionDomain_defaultNameCN;

				domNode = (MutableNode) execDomsParentNode.addArrayItem(ExecutionDomain_executionDomainsNameCN);

				CNode nameNode = CNodeUtility.requireChildNode(domNode, ExecutionDomain_domainNamePropertyCN);
				CNodeUtility.setValueIfNotEqual(nameNode, domName);
			}
		} catch (ConfigException e) {
			domNode = null;
		}

		return domNode;
	}

	/**
	 * True only when all three project files exist; the first missing one stops the check.
	 */
	public boolean doProjectFilesExist() {
		String[] projectFileTails =
				new String[] { "ApmProject.conf", "root.conf", "MellanoApmDeployer.conf" };
		boolean retval = true;
		String fileName;
		for (int i = 0; i < projectFileTails.length; i++) {
			fileName = projectConfigDir + '/' + projectFileTails[i];
			File f = new File(fileName);
			if (!f.exists()) {
				retval = false;
				break;
			}
		}
		return retval;
	}

	/**
	 * Pre-process step that turns connection values holding a connection name into relative
	 * references to the matching row of a Connections array.
	 */
	private static class AscUpgrade_980_Cb extends AscUpgradeCb {
		AscUpgrade_980_Cb(AscUpgrade upgradeObj, int convertingToVersionNum, String conversionDescription) {
			super(upgradeObj, convertingToVersionNum, conversionDescription, true, false);
		}

		@Override
		public void preProcess() {
			try {
				CNode rootNode = AscConfigManagerCache.getCurrentConfigManager().getRoot();

				String xpath;
				CNode aifRoot;

				xpath = "mellanoCommon/Aif";
				aifRoot = rootNode.getNode(xpath);
				if (aifRoot == null) {
					// There is no Aif node; nothing to convert.
					return;
				}

				MutableNode resources = (MutableNode) aifRoot.getNode("Resources");
				if (resources != null) {
					// The Connection template under each of four resource arrays is converted in
					// turn, followed by the one under Jmx.
					String[] resourceNames = new String[] { "Ejb", "JMSTopic", "JMSQueue", "Tuxedo" };
					MutableNode resource;
					MutableNode connection;
					for (int i = 0; i < resourceNames.length; i++) {
						resource = (MutableNode) resources.getArrayTemplate(resourceNames[i]);
						if (resource != null) {
							connection = (MutableNode) resource.getNode("Connection");
							if (connection != null) {
								findDescendentsAndSetConnection(connection);
							}
						}
					}
				}

				MutableNode jmxNode = (MutableNode) aifRoot.getNode("Jmx");
				if (jmxNode != null) {
					MutableNode connection = (MutableNode) jmxNode.getNode("Connection");
					if (connection != null) {
						findDescendentsAndSetConnection(connection);
					}
				}

				getAscUpgradeObj().saveAfterPreProcess = true;
			} catch (Throwable t) {
				t.printStackTrace(); // -- for now, just dump stack trace.
			}
		}

		/**
		 * For each physical connection cell with a non-blank value, looks for Connections three
		 * levels up, then two, and scans its rows for one whose Name equals the value. The cell is
		 * set to the unique relative path to that row only when the path resolves from the cell;
		 * otherwise an error is logged. Only the first matching row is used.
		 */
		private static void findDescendentsAndSetConnection(MutableNode connectionTemplateNode) throws ConfigException {
			List descendents = CNodeUtility.getPhysicalDescendents(connectionTemplateNode);
			Iterator i = descendents.iterator();
			MutableNode connectionNodeCell;
			while (i.hasNext()) {
				connectionNodeCell = (MutableNode) i.next();
				String val = connectionNodeCell.getString();
				if (val == null || String.valueOf(val).trim().length() == 0) {
					continue; // nothing to be done yet.
				}
				MutableNode connectionsNode = (MutableNode) connectionNodeCell.getNode("../../../Connections");
				if (connectionsNode == null) {
					connectionsNode = (MutableNode) connectionNodeCell.getNode("../../Connections");
				}
				if (connectionsNode != null) {
					List connectionRows = connectionsNode.getArrayElements("Connection");
					if (connectionRows != null) {
						int sz = connectionRows.size();
						MutableNode row;
						CNode name;
						for (int j = 0; j < sz; j++) {
							row = (MutableNode) connectionRows.get(j);
							name = row.getNode("Name");
							if (name != null) {
								if (val.equals(name.getString())) {
									String referenceVal = CNodeUtility.getUniqueRelativePath(connectionNodeCell, row);
									if (connectionNodeCell.getNode(referenceVal) != null) {
										// reference the matching connection row.
										connectionNodeCell.setValue(referenceVal);
										break;
									}
									log.error(
											"Can't find a node ('" +
													referenceVal +
													"') from Node: " + connectionNodeCell.getPath());
									break;
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Pre-process step that moves two app server entries to new names, and updates the
	 * AppServerName choices and stored values to match.
	 */
	private static class AscUpgrade_1010_Cb extends AscUpgradeCb {
		AscUpgrade_1010_Cb(AscUpgrade upgradeObj, int convertingToVersionNum, String conversionDescription) {
			super(upgradeObj, convertingToVersionNum, conversionDescription, true, true);
		}

		@Override
		public void preProcess() {
			try {
				// version files (that are like tiers) are loaded in to a
				// MutableNode tree when the file contents are mutable.
				MutableNode rootNode = (MutableNode) AscConfigManagerCache.getCurrentConfigManager().getRoot();

				MutableNode apmNode = (MutableNode) rootNode.getChildNode("APM");
				if (apmNode == null) {
					log.error(Msg.def.get(Msg.cannotFindNodeForUpgradeCN, "APM",
							String.valueOf(rootNode), String.valueOf(getVersion()),
							getProjectConfigDir()));
					return;
				}
				String appserversXpath = "mellanoCommon/ApmProduct/AppServers/";
				String[] xpathsToBeRenamed = new String[] { appserversXpath + "weblogic_9",
						appserversXpath + "websphere_6_1" };
				String[] newNames = new String[] { appserversXpath + "weblogic_10",
						appserversXpath + "websphere_7" };

				// If the target name already exists, the old node is removed instead of renamed,
				// so no two entries share a name. The new name is the last segment of the target
				// path.
				for (int i = 0; i < xpathsToBeRenamed.length; i++) {
					MutableNode tbdNode = (MutableNode) rootNode.getNode(xpathsToBeRenamed[i]);
					MutableNode existingNode = (MutableNode) rootNode.getNode(newNames[i]);
					if (tbdNode != null) {
						if (existingNode != null) {
							tbdNode.remove();
						}
						else {
							tbdNode.rename(newNames[i].substring(newNames[i].lastIndexOf("/") + 1));
						}
					}
				}

				MutableNode apmProductNode = (MutableNode) CNodeUtility.requireNode(rootNode, "mellanoCommon/ApmProduct");
				String serviceXpath = "Services/Client_Connection_Manager";
				String arrayParamName = "connections";
				MutableNode serviceNode = (MutableNode) apmProductNode.getNode(serviceXpath);
				if (serviceNode != null) {
					MutableNode arrayTemplate = (MutableNode) serviceNode.getArrayTemplate(arrayParamName);
					MutableNode appserverCol = (MutableNode) arrayTemplate.getChildNode("AppServerName");
					appserverCol.getEnum();
					String enumDesc = appserverCol.getEnumDescByValue("weblogic_10");
					if (enumDesc == null) {
						appserverCol.addEnumValue("weblogic_10", "weblogic_10");
					}
					enumDesc = appserverCol.getEnumDescByValue("websphere_7");
					if (enumDesc == null) {
						appserverCol.addEnumValue("websphere_7", "websphere_7");
					}
					appserverCol.removeEnumValue("weblogic_9");
					appserverCol.removeEnumValue("websphere_6_1");
				}
				List descendents = CNodeUtility.getPhysicalDescendents(serviceNode);
				Iterator i = descendents.iterator();
				while (i.hasNext()) {
					MutableNode ccmNodeInTier = (MutableNode) i.next();
					if (ccmNodeInTier.getPath().startsWith("/mellanoCommon/ApmProduct")) {
						continue;
					}
					List connections = ccmNodeInTier.getArrayElements(arrayParamName);
					Iterator j = connections.iterator();
					while (j.hasNext()) {
						MutableNode connectionRow = (MutableNode) j.next();
						MutableNode appserverCol = (MutableNode) connectionRow.getChildNode("AppServerName");

						if (appserverCol != null && appserverCol.isPhysical()) {
							String oldVal = appserverCol.getString();

							// Each of the two old values maps to its replacement; any other value
							// is left as it is.
							if (oldVal != null) {
								if (oldVal.equals("weblogic_9")) {
									String newVal = "weblogic_10";
									appserverCol.setValue(newVal);
									continue;
								}
								else if (oldVal.equals("websphere_6_1")) {
									String newVal = "websphere_7";
									appserverCol.setValue(newVal);
									continue;
								}
							}
						}
					}
				}
				getAscUpgradeObj().saveAfterPreProcess = true;
			} catch (Throwable t) {
				t.printStackTrace(); // -- for now, just dump stack trace.
			}
		}
	}

	/**
	 * Post-process step that strips md:stickyreference metadata from the project's Nodes and its
	 * physical copies, then runs MigrationTool on the whole configuration.
	 */
	private static class AscUpgrade_1020_Cb extends AscUpgradeCb {
		AscUpgrade_1020_Cb(AscUpgrade upgradeObj, int convertingToVersionNum, String conversionDescription) {
			super(upgradeObj, convertingToVersionNum, conversionDescription, false, true);
		}

		@Override
		public void postProcess() {
			try {
				CNode rootNode = AscConfigManagerCache.getCurrentConfigManager().getRoot();

				String projectNodesXpath = "APM/ApmProject/Nodes";
				MutableNode apmNode = (MutableNode) rootNode.getNode(projectNodesXpath);
				if (apmNode == null) {
					log.error(Msg.def.get(Msg.cannotFindNodeForUpgradeCN, projectNodesXpath,
							String.valueOf(rootNode),
							String.valueOf(getVersion()),
							getProjectConfigDir()));
					return;
				}
				// The Nodes node itself is cleaned only when it is physical; each physical copy is
				// then cleaned too.
				if (apmNode.isPhysical()) {
					deleteAllStickyReferenceNodesFromPhysicalNode(apmNode);
				}
				List descendents = CNodeUtility.getPhysicalDescendents(apmNode);
				Iterator i = descendents.iterator();
				while (i.hasNext()) {
					MutableNode nodesNode = (MutableNode) i.next();
					deleteAllStickyReferenceNodesFromPhysicalNode(nodesNode);
				}
				// MigrationTool runs on the whole config manager, after the sticky references are
				// gone.
				MigrationTool.execute(rootNode.getConfigManager());
			} catch (Throwable t) {
				t.printStackTrace(); // -- for now, just dump stack trace.
			}
		}

		/**
		 * Depth-first. A metadata node named md:stickyreference is force-removed and not descended
		 * into, and every other node is recursed through its physical children.
		 */
		private void deleteAllStickyReferenceNodesFromPhysicalNode(MutableNode physicalNode) throws ConfigException {
			if (physicalNode == null) {
				return;
			}

			if (physicalNode.isMetadata()) {
				if ("md:stickyreference".equals(physicalNode.getName())) {
					physicalNode.forceRemove();
					return;
				}
			}
			List l = CNodeUtility.getAllPhysicalChildren(physicalNode);
			for (int i = 0; i < l.size(); i++) {
				MutableNode physicalChild = (MutableNode) l.get(i);
				this.deleteAllStickyReferenceNodesFromPhysicalNode(physicalChild);
			}
		}
	}

	/**
	 * Pre-process step that replaces boolean statistics switches with a StatisticsLevel string,
	 * and drops the older statistics groups.
	 */
	private static class AscUpgrade_1040_Cb extends AscUpgradeCb {
		AscUpgrade_1040_Cb(AscUpgrade upgradeObj, int convertingToVersionNum, String conversionDescription) {
			super(upgradeObj, convertingToVersionNum, conversionDescription, true, false);
		}

		@Override
		public void preProcess() {
			try {
				CNode rootNode = AscConfigManagerCache.getCurrentConfigManager().getRoot();

				String xpath = "mellanoCommon/ApmProduct/Services";
				CNode servicesNode = rootNode.getNode(xpath);
				if (servicesNode == null) {
					log.error("Can't find node ('" + xpath +
							"') from Node: " + rootNode.getPath());
					return;
				}

				MutableNode threadPoolService = (MutableNode) servicesNode.getNode("Thread_Pool");
				if (threadPoolService != null) {
					String[] threadPools = new String[] { "threadPools", "clientThreadPools" };
					MutableNode threadPoolTemplate;
					MutableNode statisticsColumn;
					for (int i = 0; i < threadPools.length; i++) {
						threadPoolTemplate = (MutableNode) threadPoolService.getArrayTemplate(threadPools[i]);
						if (threadPoolTemplate != null) {
							statisticsColumn = (MutableNode) threadPoolTemplate.getNode("statistics");
							if (statisticsColumn != null) {
								// The column is renamed and retyped in the template before the
								// tier cells are converted.
								statisticsColumn.rename("StatisticsLevel");
								statisticsColumn.setType(4);

								findDescendentsAndSetStatisticsLevel(statisticsColumn);
							}
						}
					}

					MutableNode detailedStatistics = (MutableNode) threadPoolService.getNode("DetailedStatistics");
					if (detailedStatistics != null) {
						detailedStatistics.forceRemove();
					}
				}

				MutableNode cacheService = (MutableNode) servicesNode.getNode("Cache_Manager");
				if (cacheService != null) {
					MutableNode cacheStatistics = (MutableNode) cacheService.getNode("CacheStatistics");
					if (cacheStatistics != null) {
						cacheStatistics.rename("StatisticsLevel");
						cacheStatistics.setType(4);

						findDescendentsAndSetStatisticsLevel(cacheStatistics);
					}
				}

				// The lock server's Statistics group is removed outright instead of being
				// converted.
				MutableNode lockServerStatistics = (MutableNode) servicesNode.getNode("Lock_Server/Statistics");
				if (lockServerStatistics != null) {
					lockServerStatistics.remove();
				}

				getAscUpgradeObj().saveAfterPreProcess = true;

			} catch (Throwable t) {
				t.printStackTrace(); // -- for now, just dump stack trace.
			}
		}

		/**
		 * Converts the old boolean cells to levels. An empty cell gives "none", "true" in any
		 * letter case gives "basic", and anything else gives "none", so "TRUE" becomes "basic" and
		 * "yes" becomes "none".
		 */
		private static void findDescendentsAndSetStatisticsLevel(MutableNode statisticsColumnNode) throws ConfigException {
			String noneValCN = "none";
			String basicValCN = "basic";
			List descendents = CNodeUtility.getPhysicalDescendents(statisticsColumnNode);
			Iterator i = descendents.iterator();
			MutableNode statisticsNodeCell;
			String newValue;
			Boolean b;
			String val;
			while (i.hasNext()) {
				statisticsNodeCell = (MutableNode) i.next();
				val = statisticsNodeCell.getString();
				if (val == null || String.valueOf(val).trim().length() == 0) {
					statisticsNodeCell.setValue(noneValCN);
					continue;
				}

				b = Boolean.valueOf(val);
				newValue = (b.booleanValue()) ? basicValCN : noneValCN;
				statisticsNodeCell.setValue(newValue);
			}
		}
	}

	/**
	 * Pre-process step that removes the Distributed_Event_Manager service.
	 */
	private static class AscUpgrade_1050_Cb extends AscUpgradeCb {
		AscUpgrade_1050_Cb(AscUpgrade upgradeObj, int convertingToVersionNum, String conversionDescription) {
			super(upgradeObj, convertingToVersionNum, conversionDescription, true, false);
		}

		@Override
		public void preProcess() {
			try {
				CNode rootNode = AscConfigManagerCache.getCurrentConfigManager().getRoot();

				String xpath = "mellanoCommon/ApmProduct/Services";
				CNode servicesNode = rootNode.getNode(xpath);
				if (servicesNode == null) {
					log.error("Can't find node ('" + xpath +
							"') from Node: " + rootNode.getPath());
					return;
				}

				MutableNode obsoleteService = (MutableNode) servicesNode.getNode("Distributed_Event_Manager");
				if (obsoleteService != null) {
					obsoleteService.forceRemove();
				}

				// The save flag is set even when the service was already gone.
				getAscUpgradeObj().saveAfterPreProcess = true;

			} catch (Throwable t) {
				t.printStackTrace(); // -- for now, just dump stack trace.
			}
		}
	}

	/**
	 * Makes no changes to the tree; it only requests the pre-process save, so the tree is written
	 * back for this version.
	 */
	private static class AscUpgrade_1060_Cb extends AscUpgradeCb {
		AscUpgrade_1060_Cb(AscUpgrade upgradeObj, int convertingToVersionNum, String conversionDescription) {
			super(upgradeObj, convertingToVersionNum, conversionDescription, false, false);
		}

		@Override
		public void preProcess() {
			getAscUpgradeObj().saveAfterPreProcess = true;
		}
	}

	/**
	 * Like the previous step, it only sets the pre-process save flag.
	 */
	private static class AscUpgrade_1070_Cb extends AscUpgradeCb {
		AscUpgrade_1070_Cb(AscUpgrade upgradeObj, int convertingToVersionNum, String conversionDescription) {
			super(upgradeObj, convertingToVersionNum, conversionDescription, false, false);
		}

		@Override
		public void preProcess() {
			getAscUpgradeObj().saveAfterPreProcess = true;
		}
	}

	/**
	 * Post-process step that sets each tier's batchingMode from its batchSql flag.
	 */
	private static class AscUpgrade_1080_Cb extends AscUpgradeCb {
		AscUpgrade_1080_Cb(AscUpgrade upgradeObj, int convertingToVersionNum, String conversionDescription) {
			super(upgradeObj, convertingToVersionNum, conversionDescription, false, true);
		}

		@Override
		public void postProcess() {
			try {
				CNode rootNode = AscConfigManagerCache.getCurrentConfigManager().getRoot();

				String projectNodesXpath = "APM/ApmProject/ServiceTemplates/DataStoreServiceTemplate";
				MutableNode apmNode = (MutableNode) rootNode.getNode(projectNodesXpath);
				if (apmNode == null) {
					log.error(Msg.def.get(Msg.cannotFindNodeForUpgradeCN, projectNodesXpath,
							String.valueOf(rootNode),
							String.valueOf(getVersion()),
							getProjectConfigDir()));
					return;
				}
				// batchSql is found under the project's DataStoreServiceTemplate, and each
				// physical copy reaches its sibling batchingMode through "../batchingMode".
				MutableNode topBatchSqlNode = (MutableNode) apmNode.getNode("batchSql");
				List descendents = CNodeUtility.getPhysicalDescendents(topBatchSqlNode);
				Iterator i = descendents.iterator();
				while (i.hasNext()) {
					MutableNode physicalBatchSqlNode = (MutableNode) i.next();
					CNode batchingModeNode = physicalBatchSqlNode.getNode("../batchingMode");
					if (batchingModeNode != null) {
						String batchingModeNodeStr = batchingModeNode.getString();
						// A true flag selects SQL batching and a false flag JDBC batching. A value
						// that already matches is left alone, and a missing batchingMode is only
						// logged.
						boolean isBatchSql = physicalBatchSqlNode.getBoolean();

						if (isBatchSql && !SqlBatchMode.sqlBatchingCN.toString().equals(batchingModeNodeStr)) {
							batchingModeNode.setValue(SqlBatchMode.sqlBatchingCN.toString());
							continue;
						}
						if (!isBatchSql && !SqlBatchMode.jdbcBatchingCN.toString().equals(batchingModeNodeStr)) {
							batchingModeNode.setValue(SqlBatchMode.jdbcBatchingCN.toString());
							continue;
						}

					}
					else {
						log.error(Msg.def.get(Msg.cannotFindNodeForUpgradeCN, "../batchingMode",
								String.valueOf(physicalBatchSqlNode),
								String.valueOf(getVersion()),
								getProjectConfigDir()));
					}
				}
				getAscUpgradeObj().saveAfterPostProcess = true;
			} catch (Throwable t) {
				t.printStackTrace(); // -- for now, just dump stack trace.
			}
		}
	}

	/**
	 * Post-process step that resets every physical copy of md:ishidden and IsEnabled under the
	 * project's UdaListenerServiceTemplate. A failed reset is logged at info and the remaining
	 * nodes are still reset.
	 */
	private static class AscUpgrade_1090_Cb extends AscUpgradeCb {
		AscUpgrade_1090_Cb(AscUpgrade upgradeObj, int convertingToVersionNum, String conversionDescription) {
			super(upgradeObj, convertingToVersionNum, conversionDescription, false, true);
		}

		@Override
		public void postProcess() {
			try {
				CNode rootNode = AscConfigManagerCache.getCurrentConfigManager().getRoot();

				String projectNodesXpath = "APM/ApmProject/ServiceTemplates/UdaListenerServiceTemplate";
				MutableNode apmNode = (MutableNode) rootNode.getNode(projectNodesXpath);
				if (apmNode == null) {
					log.error(Msg.def.get(Msg.cannotFindNodeForUpgradeCN, projectNodesXpath,
							String.valueOf(rootNode),
							String.valueOf(getVersion()),
							getProjectConfigDir()));
					return;
				}
				MutableNode isHiddenNode = (MutableNode) apmNode.getChildNode("md:ishidden");
				List descendents = CNodeUtility.getPhysicalDescendents(isHiddenNode);
				Iterator i = descendents.iterator();
				while (i.hasNext()) {
					MutableNode physicalIsHiddenNode = (MutableNode) i.next();
					try {
						ResetHandler resetHandler = physicalIsHiddenNode.getResetHandler();
						resetHandler.resetAll();
					} catch (Throwable t) {
						log.info(Msg.def.get(Msg.cannotResetNodeForUpgradeCN, physicalIsHiddenNode.getAbsolutePath(), String.valueOf(getVersion()),
								getProjectConfigDir()), t);
					}
				}
				MutableNode isEnabledNode = (MutableNode) apmNode.getChildNode("IsEnabled");
				descendents = CNodeUtility.getPhysicalDescendents(isEnabledNode);
				Iterator i1 = descendents.iterator();
				while (i1.hasNext()) {
					MutableNode physicalIsEnabledNode = (MutableNode) i1.next();
					try {
						ResetHandler resetHandler = physicalIsEnabledNode.getResetHandler();
						resetHandler.resetAll();
					} catch (Throwable t) {
						log.info(Msg.def.get(Msg.cannotResetNodeForUpgradeCN, physicalIsEnabledNode.getAbsolutePath(), String.valueOf(getVersion()),
								getProjectConfigDir()), t);
					}
				}
				getAscUpgradeObj().saveAfterPostProcess = true;
			} catch (Throwable t) {
				t.printStackTrace(); // -- for now, just dump stack trace.
			}
		}
	}

	/**
	 * Post-process step that resets tier values of LockRecoveryDelay equal to 30000 through their
	 * reset handler.
	 */
	private static class AscUpgrade_1500_Cb extends AscUpgradeCb {
		AscUpgrade_1500_Cb(AscUpgrade upgradeObj, int convertingToVersionNum, String conversionDescription) {
			super(upgradeObj, convertingToVersionNum, conversionDescription, false, true);
		}

		@Override
		public void postProcess() {
			try {
				// version files (that are like tiers) are loaded in to a
				// MutableNode tree when the file contents are mutable.
				MutableNode rootNode = (MutableNode) AscConfigManagerCache.getCurrentConfigManager().getRoot();

				MutableNode apmNode = (MutableNode) rootNode.getChildNode("APM");
				if (apmNode == null) {
					log.error(Msg.def.get(Msg.cannotFindNodeForUpgradeCN, "APM",
							String.valueOf(rootNode), String.valueOf(getVersion()),
							getProjectConfigDir()));
					return;
				}

				MutableNode apmProductNode = (MutableNode) CNodeUtility.requireNode(rootNode, "mellanoCommon/ApmProduct");
				String serviceXpath = "Services/Distributed_Lock_Manager";
				String paramName = "LockRecoveryDelay";
				MutableNode serviceNode = (MutableNode) apmProductNode.getNode(serviceXpath);
				if (serviceNode != null) {
					MutableNode paramNode = (MutableNode) serviceNode.getChildNode(paramName);
					if (paramNode != null) {
						// Visits the physical copies outside the product tree. A failure on one
						// node is logged at info and the loop continues.
						List descendents = CNodeUtility.getPhysicalDescendents(paramNode);
						Iterator i = descendents.iterator();
						while (i.hasNext()) {
							MutableNode descendentNode = (MutableNode) i.next();
							if (descendentNode.getPath().startsWith("/mellanoCommon/ApmProduct")) {
								continue;
							}
							try {
								// reset values left at the old default
								if (descendentNode.getInt() == 30000) {
									ResetHandler resetHandler = descendentNode.getResetHandler();
									resetHandler.resetAll();
								}
							} catch (Throwable t) {
								log.info(Msg.def.get(Msg.cannotResetNodeForUpgradeCN, descendentNode.getAbsolutePath(), String.valueOf(getVersion()),
										getProjectConfigDir()), t);
							}
						}
					}
				}
				getAscUpgradeObj().saveAfterPostProcess = true;
			} catch (Throwable t) {
				t.printStackTrace(); // -- for now, just dump stack trace.
			}
		}
	}

}
