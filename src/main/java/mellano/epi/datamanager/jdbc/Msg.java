/*
 * Maps this package's message identifiers to message keys so code can raise localized text by
 * number. Each int constant is an index into the values array, and the key at that index has the
 * constant's name without the trailing CN. Callers pass a constant and its arguments to def.get;
 * for example, OracleConnectionMonitor passes errConnectionMonitorCN, the module, the action and
 * the cause's message, and the result becomes a SQLException's text. The constants and the array
 * must stay in step.
 */
package mellano.epi.datamanager.jdbc;

import mellano.epi.util.DynamicLocalMsg;
import mellano.epi.util.LocalizedStringMap;

import java.util.Locale;

/**
 * A LocalizedStringMap whose contents are the key list below; instances are built per Locale,
 * while the static def is used for lookups.
 */
public class Msg extends LocalizedStringMap {
	/**
	 * The shared lookup object for this package, named by the same string as pkgName; callers
	 * reach messages through it rather than by building a Msg.
	 */
	public static final DynamicLocalMsg def =
		new DynamicLocalMsg("mellano.epi.datamanager.jdbc");
	/**
	 * Equal to the package name and to the string given to def.
	 */
	public static final String pkgName = "mellano.epi.datamanager.jdbc";
	/**
	 * The constants run from 0 up to 68 with no gaps, one for each entry of values. Both lists are
	 * in case-sensitive sorted order. A new key means inserting it in values and renumbering every
	 * constant after it, or messages shift to the wrong key.
	 */
	public static final int batchRollbackTraceCN = 0;
	public static final int connMonitorFailedCN = 1;
	public static final int connMonitorInvClsCN = 2;
	public static final int connectionTraceInfoCN = 3;
	public static final int errConnectionMonitorCN = 4;
	public static final int errFailedToSplitSqlUnionCN = 5;
	public static final int errIllegalPagingQueryCN = 6;
	public static final int errIllegalPagingQueryPageSizeCN = 7;
	public static final int errPagingJdbcObjCN = 8;
	public static final int errPagingQueryDataMapNotFoundCN = 9;
	public static final int errPagingQueryDataStoreNotFoundCN = 10;
	public static final int errPagingQueryExecutedCN = 11;
	public static final int errPagingQueryNotExecutedCN = 12;
	public static final int errPagingQueryNullConsistencyLevelCN = 13;
	public static final int errPagingQueryStmtNotReadCN = 14;
	public static final int errResultsCountObtainCN = 15;
	public static final int errSnapshotObtainCN = 16;
	public static final int errSnapshotQueryCN = 17;
	public static final int errUnsupportedAttributeCN = 18;
	public static final int errUnsupportedConsistencyLevelCN = 19;
	public static final int errUnsupportedPagingQueryCN = 20;
	public static final int errUnsupportedSqlCN = 21;
	public static final int expBadConfigDataTypeCN = 22;
	public static final int expBadJdbcDriverCN = 23;
	public static final int expBadOracleUrlCN = 24;
	public static final int expBatchNotStartedCN = 25;
	public static final int expBatchRequiresRollbackCN = 26;
	public static final int expBatchStartRollbackCN = 27;
	public static final int expCannotDetermineDialectCN = 28;
	public static final int expClassHasNoDatamapCN = 29;
	public static final int expConnectCacheFailedCN = 30;
	public static final int expConstraintViolatedCN = 31;
	public static final int expDataSourceExhaustedCN = 32;
	public static final int expDataSourceNotInitializedCN = 33;
	public static final int expDeleteFailedCN = 34;
	public static final int expIllegalMaxConnectionsCN = 35;
	public static final int expIllegalNullDataSourceCN = 36;
	public static final int expIllegalSimpleDataSourceCN = 37;
	public static final int expIncrQryPostIncrCN = 38;
	public static final int expInitTblNameReplaceCN = 39;
	public static final int expInsertFailedCN = 40;
	/**
	 * Index 41 selects "expInvArg" in values. A class with the same constant name in another
	 * package has its own numbering, so the CN must come from the Msg whose def is used.
	 */
	public static final int expInvArgCN = 41;
	public static final int expInvAtrCN = 42;
	public static final int expInvalidSqlBatchModeCN = 43;
	public static final int expJNDIFailedCN = 44;
	public static final int expJdbcConnInvalidCN = 45;
	public static final int expJdbcErrorCN = 46;
	public static final int expJdbcGetConnProblemCN = 47;
	public static final int expJdbcLoginCN = 48;
	public static final int expJdbcNotConnCN = 49;
	public static final int expMismatchingArrayParametersCN = 50;
	public static final int expMissingParameterCN = 51;
	public static final int expMultipleConnsNotSupportedCN = 52;
	public static final int expNoClsForTblNameCN = 53;
	public static final int expNoColForAtrCN = 54;
	public static final int expNoMapForTblRenameCN = 55;
	public static final int expNoRelaxedBatchesCN = 56;
	public static final int expNoSuchObjCN = 57;
	public static final int expNotInsertedCN = 58;
	public static final int expNotJdbcIntCN = 59;
	public static final int expNotUsingOracleForTblReplaceCN = 60;
	public static final int expObjCreateFailedCN = 61;
	public static final int expObjNotUniqCN = 62;
	public static final int expOrderingRequiresBatchSqlCN = 63;
	public static final int expQueryFailedCN = 64;
	public static final int expReadFailedCN = 65;
	public static final int expReadRtnLessObjsCN = 66;
	public static final int expUnknownDialectCN = 67;
	/**
	 * The highest index, 68, matches the last of the 69 entries in values.
	 */
	public static final int expUpdateFailedCN = 68;
	/**
	 * Hands the class and the Locale to LocalizedStringMap, which uses them to resolve the
	 * localized strings.
	 */
	public Msg(final Locale l) {
		super(Msg.class, l);
	}
	@Override
	public java.lang.String[] getContents() {
		return values;
	}
	/**
	 * The trailing comma after the last key adds no element. The array therefore has 69 entries,
	 * and the highest constant, 68, is its last valid index.
	 */
	public static final String []values = {
		"batchRollbackTrace",
		"connMonitorFailed",
		"connMonitorInvCls",
		"connectionTraceInfo",
		"errConnectionMonitor",
		"errFailedToSplitSqlUnion",
		"errIllegalPagingQuery",
		"errIllegalPagingQueryPageSize",
		"errPagingJdbcObj",
		"errPagingQueryDataMapNotFound",
		"errPagingQueryDataStoreNotFound",
		"errPagingQueryExecuted",
		"errPagingQueryNotExecuted",
		"errPagingQueryNullConsistencyLevel",
		"errPagingQueryStmtNotRead",
		"errResultsCountObtain",
		"errSnapshotObtain",
		"errSnapshotQuery",
		"errUnsupportedAttribute",
		"errUnsupportedConsistencyLevel",
		"errUnsupportedPagingQuery",
		"errUnsupportedSql",
		"expBadConfigDataType",
		"expBadJdbcDriver",
		"expBadOracleUrl",
		"expBatchNotStarted",
		"expBatchRequiresRollback",
		"expBatchStartRollback",
		"expCannotDetermineDialect",
		"expClassHasNoDatamap",
		"expConnectCacheFailed",
		"expConstraintViolated",
		"expDataSourceExhausted",
		"expDataSourceNotInitialized",
		"expDeleteFailed",
		"expIllegalMaxConnections",
		"expIllegalNullDataSource",
		"expIllegalSimpleDataSource",
		"expIncrQryPostIncr",
		"expInitTblNameReplace",
		"expInsertFailed",
		"expInvArg",
		"expInvAtr",
		"expInvalidSqlBatchMode",
		"expJNDIFailed",
		"expJdbcConnInvalid",
		"expJdbcError",
		"expJdbcGetConnProblem",
		"expJdbcLogin",
		"expJdbcNotConn",
		"expMismatchingArrayParameters",
		"expMissingParameter",
		"expMultipleConnsNotSupported",
		"expNoClsForTblName",
		"expNoColForAtr",
		"expNoMapForTblRename",
		"expNoRelaxedBatches",
		"expNoSuchObj",
		"expNotInserted",
		"expNotJdbcInt",
		"expNotUsingOracleForTblReplace",
		"expObjCreateFailed",
		"expObjNotUniq",
		"expOrderingRequiresBatchSql",
		"expQueryFailed",
		"expReadFailed",
		"expReadRtnLessObjs",
		"expUnknownDialect",
		"expUpdateFailed",
	};
}
