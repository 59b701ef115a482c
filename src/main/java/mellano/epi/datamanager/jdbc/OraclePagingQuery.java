package mellano.epi.datamanager.jdbc;

import mellano.epi.datamanager.ConnectorException;
import mellano.epi.datamanager.Cursor;
import mellano.epi.datamanager.DataMap;
import mellano.epi.datamanager.DataMapException;
import mellano.epi.datamanager.DataStore;
import mellano.epi.datamanager.DataStoreException;
import mellano.epi.datamanager.Direction;
import mellano.epi.datamanager.Intermediate;
import mellano.epi.datamanager.PagingQuery;
import mellano.epi.datamanager.QueryConfiguration;
import mellano.epi.datamanager.Side;
import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.error.EpiIllegalStateException;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerCls;
import mellano.epi.log.LogManagerFactory;
import mellano.epi.reflect.Attribute;
import mellano.epi.reflect.Persistent;
import mellano.epi.util.ResourceCloseUtil;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Paging query (command) handler (iterator) with various consistency guaranties
 * through READ COMMITTED ORACLE transaction mode. <br>
 * See {@link PagingQuery} for list of consistency guaranties. <br>
 * Implementation is based on ORACLE linescans, and time-based SCN algorithm for
 * MEDIUM consistencyLevel.
 * 
 * 
 * @param <T>
 *            business object type
 */
public class OraclePagingQuery<T> implements PagingQuery<T>, Externalizable {
	
	//===========================================================================
	// Data
	//===========================================================================

	private static final long serialVersionUID = 2L;
	
	private static final short CURRENT_VERSION = 1;
	private static final String[] EMPTY_STRING_ARRAY = new String[0];

	/**
	 * Marks an unknown memento boundary. Checks use identity (== and !=), so only this exact
	 * instance counts as unknown.
	 */
	private static final String UNKNOWN = "?";
	/**
	 * Caps the extra window fetches for one MEDIUM page.
	 */
	private static final int MAX_CONSISTENT_FECTH = 16;
	
	private static final SqlDialect DIALECT = new OracleSqlDialectCls();
	/**
	 * Shared by all instances, keyed by attribute array contents and guarded by synchronizing on
	 * the map. Entries are never removed.
	 */
	private static final Map<SnapshotIndexKey, Integer> snaphostQueryIndexMap = new HashMap<SnapshotIndexKey, Integer>(2);
	
	/**
	 * Matches t1.c1 = t2.c2 made of word characters only. It runs on a lowercased where clause, so
	 * the conditions it copies are lowercase.
	 */
	private static final Pattern joinConditionPatternCN = Pattern.compile("(\\w+)\\.(\\w+)\\s*=\\s*(\\w+)\\.(\\w+)");
	
	private static final Log log = LogManagerCls.findLog(OraclePagingQuery.class);
	// initialize performance log
	private static Log performance = LogManagerFactory.get().findPerformance(OraclePagingQuery.class);

	
	private transient QueryConfiguration queryConf;
	private transient DataStore ds;
	private transient DataMap dm;
	private transient Side cmdSide;
	private transient Attribute[] atrs;
	private transient Serializable[] bindAtr;
	private transient String inputStmt;
	private transient String stmt;
	private transient boolean queryStartsAtWhere;
	private transient int pageSize = 100;
	private transient ConsistencyLevel consistencyLevel = ConsistencyLevel.LOW;
	private transient boolean deterministic;
	private transient boolean hintsDisabled;
	
	/**
	 * -1 means not executed yet. execute() sets 0, and pages are 1-based from then on. Setters are
	 * allowed only while the value is -1.
	 */
	private transient int pageNumber = -1;
	/**
	 * -1 means unknown. It is filled by the count query, by the snapshot, or inferred from a short
	 * or empty page.
	 */
	private transient int resultsCount = -1;
	private transient boolean hasNext;
	
	/**
	 * MEDIUM only. Slot k holds the rowid that opens page k+1. That rowid is also the exclusive
	 * end of page k, so a page reads its bounds from slots pageNumber-1 and pageNumber.
	 */
	private transient List<String> memento = null;
	/**
	 * HIGH only. Holds the ordered rowids of the whole result, taken once in execute().
	 */
	private transient String[] snapshot = null;

	private short version = CURRENT_VERSION ;
	//===========================================================================
	// Constructors
	//===========================================================================

	

	/**
	 * Pkg access constructor
	 * 
	 * @param qc
	 * @param ds
	 * @param dm
	 * @param atrs
	 * @param side
	 * @param stmt
	 * @param bindAtr
	 */
	OraclePagingQuery(final QueryConfiguration qc, final DataStore ds, final DataMap dm, final Attribute[] atrs,
			final Side side, final String stmt, final Serializable[] bindAtr) {
		this.queryConf = qc;
		this.ds = ds;
		this.dm = dm;
		this.atrs = atrs;
		this.cmdSide = side;
		this.inputStmt = stmt;
		this.bindAtr = bindAtr;
		init();
	}

	

	//===========================================================================
	// Methods
	//===========================================================================

	@Override
	public QueryConfiguration getQueryConf() {
		return queryConf;
	}
	
	@Override
	public DataStore getDataStore() {
		return ds;
	}

	@Override
	public DataMap getDataMap() {
		return dm;
	}
	
	@Override
	public Side getSide() {
		return cmdSide;
	}
	
	@Override
	public Attribute[] getAtrs() {
		return atrs;
	}

	@Override
	public Serializable[] getBindAtr() {
		return bindAtr;
	}
	
	@Override
	public String getStmt() {
		return inputStmt;
	}
	
	
	@Override
	public void setPageSize(int ps) {
		if (ps <= 0)
			throw new EpiIllegalArgumentException(Msg.def.get(Msg.errIllegalPagingQueryPageSizeCN, String.valueOf(ps)));
		checkNoExecuted();
		this.pageSize = ps;
	}

	@Override
	public int getPageSize() {
		return pageSize;
	}

	@Override
	public void setConsistencyLevel(ConsistencyLevel cl) {
		if (cl == null)
			throw new EpiIllegalArgumentException(Msg.def.get(Msg.errPagingQueryNullConsistencyLevelCN));
		checkNoExecuted();
		this.consistencyLevel = cl;
	}

	@Override
	public ConsistencyLevel getConsistencyLevel() {
		return consistencyLevel;
	}

	@Override
	public void setDeterministic(boolean det) {
		checkNoExecuted();
		this.deterministic = det;
	}

	@Override
	public boolean isDeterministic() {
		return deterministic;
	}

	@Override
	public void disableHints(boolean value) {
		checkNoExecuted();
		this.hintsDisabled = value;
	}
	
	@Override
	public boolean areHintsDisabled() {
		return hintsDisabled;
	}
	
	@Override
	public List<T> execute() throws DataStoreException {
		if (log.canLogDebug())
			log.debug(toString() + ".execute()");
		checkNoExecuted();
		// 0 marks the query as executed, so nextPage() passes its check and requests page 1.
		pageNumber = 0;
		// selective preparations
		switch (consistencyLevel) {
		case MEDIUM:
			memento = new ArrayList<String>();
			break;
		case HIGH:
			// HIGH reads all rowids up front, which also sets resultsCount.
			obtainSnapshot();
			break;
		case LOW:
		default:
			break;
		}
		// execution has two phases
		return nextPage();
	}
	
	@Override
	public List<T> nextPage() throws DataStoreException {
		if (log.canLogDebug())
			log.debug(toString() + ".nextPage()");
		checkExecuted();
		return execute(pageNumber + 1);
	}

	@Override
	public List<T> previousPage() throws DataStoreException {
		if (log.canLogDebug())
			log.debug(toString() + ".previousPage()");
		checkExecuted();
		return execute(pageNumber - 1);
	}

	@Override
	public List<T> moveToPage(int pageNumber) throws DataStoreException {
		if (log.canLogDebug())
			log.debug(toString() + ".moveToPage()");
		checkExecuted();
		return execute(pageNumber);
	}
	
	@Override
	public List<T> currentPage() throws DataStoreException {
		if (log.canLogDebug())
			log.debug(toString() + ".currentPage()");
		checkExecuted();
		return execute(pageNumber);
	}
	
	@Override
	public int getPageNumber() {
		checkExecuted();
		return pageNumber;
	}
	
	@Override
	public boolean hasNextPage() {
		checkExecuted();
		return hasNext;
	}
	
	@Override
	public boolean hasPreviousPage() {
		checkExecuted();
		// Pages are 1-based, so only pages after the first have a predecessor.
		return (pageNumber > 1);
	}
	
	@Override
	public int getResultsCount() throws DataStoreException {
		checkExecuted();
		if (resultsCount == -1)
			obtainResultsCount();
		return resultsCount;
	}
	
	@Override
	public int getPageCount() throws DataStoreException {
		checkExecuted();
		int results = getResultsCount();
		// This is ceiling division. Example: 250 results with size 100 gives 3 pages, and 0
		// results gives 0 pages.
		int pages = results / pageSize;
		if ((results % pageSize) > 0)
			pages++;
		return pages;
	}

	private void init() {
		this.stmt = TableNameReplacement.replaceTableNames(inputStmt);
		// inputStmt must be non-null and at least five characters long, or substring throws. A
		// statement starting with "where" in any case gets its SELECT and FROM generated from the
		// data map.
		this.queryStartsAtWhere = inputStmt.substring(0, 5).equalsIgnoreCase("where");
	}
	
	private boolean hasResultsCount() {
		return resultsCount >= 0;
	}

	/**
	 * Query configuration for page query (both count and execute)
	 * 
	 * @param size
	 * @return
	 */
	private QueryConfiguration getQueryConfiguration(final int size) {
		// Per-page fetch size and max rows are set on a clone of queryConf, or on a new
		// configuration when none exists.
		QueryConfiguration qc = (queryConf != null) ? queryConf.clone() : new QueryConfiguration();
		qc.setFetchSize(size);
		qc.setMaxRows(size);
		return qc;
	}
	
	/**
	 * Returns combination of input query and paging restrictions <br>
	 * select * from (select a.*, ROWNUM rnum from (query) a where ROWNUM <= ?)
	 * where rnum >= ?
	 * 
	 * @param cmdAtrs
	 * @return
	 * @throws ConnectorException
	 */
	private String getPagingSql(final Attribute[] cmdAtrs) throws ConnectorException {
		StringBuilder buf = new StringBuilder();
		String query = getFullQuery(cmdAtrs, true);
		int fetchSize = getFetchSize();
		buf.append("select * from (select ");
		if (!hintsDisabled) {
			buf.append("/*+ FIRST_ROWS(").append(fetchSize).append(")*/ ");
		}
		buf.append("a.*, ROWNUM rnum from (").append(query)
				.append(") a where ROWNUM <= ?) where rnum  >= ?");
		return buf.toString();
	}

	/**
	 * MEDIUM fetches one extra row as lookahead. HIGH never builds paging SQL, so it falls into
	 * the exception.
	 */
	private int getFetchSize() {
		int fetchSize;
		switch (consistencyLevel) {
		case LOW:
			fetchSize = pageSize;
			break;
		case MEDIUM:
			fetchSize = pageSize + 1;
			break;
		default:
			throw new EpiIllegalArgumentException(Msg.def.get(Msg.errUnsupportedConsistencyLevelCN, consistencyLevel.toString()));
		}
		return fetchSize;
	}

	/**
	 * Returns the complete query, including appended fields and deterministic
	 * part
	 * 
	 * @return
	 * @throws ConnectorException 
	 */
	private String getFullQuery(Attribute[] atrs, boolean nested) throws ConnectorException {
		String sql = stmt;
		// Unless the caller set deterministic, the rowid is appended as the last ORDER BY key.
		// Repeated ROWNUM windows then see one fixed order and do not repeat or skip rows across
		// pages.
		if (!deterministic) {
			sql = makeDeterministic();
		}
		if (queryStartsAtWhere) {
			sql = appendSelectAndFrom(sql, atrs, nested);
		} else if (consistencyLevel == ConsistencyLevel.MEDIUM) {
			sql = OracleExtendedJdbcIntermediate.extend(sql, atrs, nested);
		}
		return sql;
	}

	/**
	 * Adds SELECT part with actual attribute columns and FROM part with actual table
	 * 
	 * @param sql
	 * @param atrs
	 * @param nested
	 * @return sql with additional columns and table name
	 * @throws ConnectorException
	 */
	private String appendSelectAndFrom(String sql, Attribute[] atrs, boolean nested) throws ConnectorException {
		assert queryStartsAtWhere;
		StringBuffer stmtBuf = new StringBuffer(sql.length());
		StringBuffer whereBuf = new StringBuffer(sql.length() + 1);
		// The leading space separates the generated FROM part from the where clause.
		whereBuf.append(" ").append(sql);
		JdbcIntermediate jdbc = getJdbcObj(nested);
		SqlDialectCls.buildSelectStatement(stmtBuf, jdbc, atrs, whereBuf);
		sql = stmtBuf.toString();
		return sql;
	}

	/**
	 * Adds missing join conditions in sql using conditions from statement (which is provided separately)
	 * 
	 * @param sql
	 * @return sql with additional join condition
	 * @throws ConnectorException
	 */
	private String appendJoinCondition(String sql) throws ConnectorException {
		JdbcIntermediate jdbc = getJdbcObj(false);
		String[] tables = SqlDialectCls.getTables(jdbc);
		// Join conditions are only needed when the mapping spans more than one table.
		if (tables.length > 1) {
			Map<String, String> inverseAliasMap = Collections.emptyMap();
			// The statement's alias map is inverted. A qualifier that is absent from it, or that
			// maps to an empty string, is kept as written.
			if (! queryStartsAtWhere) {
				Map<String, String> aliasMap = OracleSqlDialectCls.getTableAliases(stmt);
				inverseAliasMap = new HashMap<String, String>(aliasMap.size());
				for (Map.Entry<String, String> e : aliasMap.entrySet()) {
					inverseAliasMap.put(e.getValue(), e.getKey());
				}
			}
			String whereClause = stmt.toLowerCase();
			if (! queryStartsAtWhere) {
				// query should contain where clause
				int x = whereClause.indexOf("where");
				if (x < 0)
					throw new EpiIllegalArgumentException(Msg.def.get(Msg.errIllegalPagingQueryCN, stmt));
				whereClause = whereClause.substring(x);
			}

			Matcher matcher = joinConditionPatternCN.matcher(whereClause);
			// reserve length
			StringBuffer buffer = new StringBuffer(sql.length() + 32);
			buffer.append(sql);
			while (matcher.find()) {
				String t1 = matcher.group(1);
				String c1 = matcher.group(2);
				String t2 = matcher.group(3);
				String c2 = matcher.group(4);

				String a1 = inverseAliasMap.get(t1);
				if (a1 != null && a1.length() > 0)
					t1 = a1;
				String a2 = inverseAliasMap.get(t2);
				if (a2 != null && a2.length() > 0)
					t2 = a2;

				// Each match is appended with " and ", so sql must already end in a condition that
				// can be extended.
				buffer.append(" and ");
				buffer.append(t1).append('.').append(c1);
				buffer.append(" = ");
				buffer.append(t2).append('.').append(c2);
			}
			sql = buffer.toString();
		}
		return sql;
	}
	
	/**
	 * Converts query so it produces deterministic results
	 * @return converted query
	 * @throws ConnectorException
	 */
	private String makeDeterministic() throws ConnectorException {
		String rowIdString = getRowIdString();
		String sql = stmt;
		String lsql = sql.toLowerCase();
		// order by
		int x = lsql.indexOf("order by");
		// Example: "... order by name" becomes "... order by name, <rowid>". A statement without
		// ORDER BY gets a new clause.
		if (x > 0) {
			sql = sql + ", " + rowIdString;
		} else {
			sql = sql + " order by " + rowIdString;
		}
		return sql;
	}
	
	/**
	 * Returns params array for execution of native query with paging
	 * 
	 * @param from
	 * @param to
	 * @return params array for query execution
	 */
	private Object[] getPagingParams(int from, int to) {
		// The statement binds come first, then to and from. Example: two binds give [b0, b1, to,
		// from]. bindAtr must not be null.
		Object[] ret = new Object[bindAtr.length + 2];
		System.arraycopy(bindAtr, 0, ret, 0, bindAtr.length);
		ret[bindAtr.length] = to; 
		ret[bindAtr.length + 1] = from; 
		return ret;
	}
	
	/**
	 * Implementation of nextPage, previousPage and moveToPage.<br>
	 * Checks parameters, implements higher level logic and delegates work to consistency level dependent helpers.
	 * <a>Criterias for success are<br>
	 * 1. returned data belongs to requested page - which had full page and neighbors hasNextPage info<br>
	 * 2. hasNext state is correct, as well as resultsCountMeta and pageCount<br>
	 * 
	 * @param pageNumber page to execute
	 * @return list of business objects
	 * @throws DataStoreException
	 */
	private List<T> execute(int pageNumber) throws DataStoreException {
		// prepare fields
		Class<?> cls = dm.getIntermediateClass();
		Attribute[] cmdAtrs;

		// check and initialize params for the cmdAtrs query
		if (cmdSide == Side.bizCN) {
			cmdAtrs = atrs;
			if (cmdAtrs == null || cmdAtrs.length == 0) {
				cmdAtrs = Attribute.getAttributes(dm.getBizClass());
				cmdAtrs = dm.mapsAttributes(cmdAtrs, Side.bizCN, Direction.intermediateToBizCN);
			}
			cmdAtrs = dm.getMappedAttributes(cmdAtrs, Side.bizCN, Direction.intermediateToBizCN);
		} else {
			cmdAtrs = atrs;
			if (cmdAtrs == null || cmdAtrs.length == 0) {
				cmdAtrs = Attribute.getAttributes(cls);
				cmdAtrs = dm.mapsAttributes(cmdAtrs, Side.intermediateCN, Direction.intermediateToBizCN);
			}
		}
		if (cmdAtrs == null || cmdAtrs.length == 0) {
			String msg = Msg.def.get(Msg.expMissingParameterCN, dm.toString());
			throw new EpiIllegalArgumentException(msg);
		}
		
		// execute query
		List<T> result;
		switch (consistencyLevel) {
		case LOW:
			result = executePagingQuery(cls, cmdAtrs, pageNumber);
			break;
		case MEDIUM:
			result = executeConsistentPagingQuery(cls, cmdAtrs, pageNumber);
			break;
		case HIGH:
			result = executeSnapshotQuery(cls, cmdAtrs, pageNumber);
			break;
		default:
			throw new EpiIllegalArgumentException(Msg.def.get(Msg.errUnsupportedConsistencyLevelCN, consistencyLevel.toString()));
		}
		
		// update state for possible neighbor call
		int sz = result.size();
		if (log.canLogDebug())
			log.debug(toString() + ".execute() [pageNumber=" + pageNumber + ", size=" + sz + "]");
		// An empty page leaves pageNumber unchanged, so the query stays on the last non-empty
		// page.
		if (sz > 0){
			this.pageNumber = pageNumber;
			if (sz < pageSize) {
				// considered to be last page, update meta only if page in sequence
				hasNext = false;
				if (! hasResultsCount()) {
					// A short page is the last one. Example: page 3, size 100 with 40 rows gives
					// 240.
					resultsCount = (this.pageNumber - 1) * pageSize + sz;
				}
			} else {
				// full page - it may still be last, no known neighbors to the right 
				if (hasResultsCount() && pageNumber >= getPageCount()) {
					hasNext = false;
				} else {
					hasNext = true;
				}
			} 
		} else {
			// Only an empty page directly after the current one proves the current page was the
			// last. Example: current page 5, size 100 gives 500. Empty pages requested further
			// ahead change nothing.
			if (pageNumber == this.pageNumber + 1) {
				// as natural as it gets
				hasNext = false;
				if (! hasResultsCount()) {
					resultsCount = this.pageNumber * pageSize;
				}
			}
		}
		
		// return
		return result;
	}

	/**
	 * Implements the LOW consistency level (READY_COMMITED)<br>
	 * Simple execution of 'repeated paging query'
	 * 
	 * @param cls
	 * @param atrs
	 * @param pageNumber
	 * @return
	 * @throws DataStoreException
	 */
	private List<T> executePagingQuery(Class<?> cls, Attribute[] atrs, int pageNumber) throws DataStoreException {
		String pagingSql = getPagingSql(atrs);
		// Example: page 2, size 50 reads rows 51..100.
		int from = (pageNumber - 1) * pageSize + 1;
		int to = pageNumber * pageSize;
		Object[] params = getPagingParams(from, to);
		QueryConfiguration qc = getQueryConfiguration(pageSize);
		JdbcConnector connector = getConnector();

		List<T> result = new ArrayList<T>(pageSize);
		Cursor cursor = null;
		
		try {
			if (log.canLogDebug())
				log.debug(toString() + ".executePagingQuery() [pagingSql=" + pagingSql + ", params=" + Arrays.toString(params) + ", queryConf=" + qc + "]");
			cursor = connector.nativeQuery(getJdbcObj(true), atrs, pagingSql, params, qc);
			// process result
			Intermediate intObj;
			while ((intObj = cursor.next()) != null) {
				T obj = map(intObj, atrs);
				result.add(obj);
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return result;
	}

	/**
	 * Implements 'linescans' based MEDIUM consistency level (TIME) paging query. <br>
	 * 
	 * The solution cannot work without storing lookeahead, allowing the prefetch
	 * limit to act as an exclusive delimiter.<br>
	 * Other then that, the ORACLE query execution with paging is naturally
	 * transactional and the scan is based on ROWID, so the only possible
	 * duplicates may come if ROWID was reassigned due to modifications (while
	 * under ROWIDs scan).<br>
	 * Keeping time based SCN of the last row, and filtering out only 'post-dated'
	 * objects works in most cases. To fit in the description: imagine bubbles sink
	 * down, hard to tell bubbles that 'got in', from bubbles that 'dove in'. It is
	 * important for the observer that the bubbles are indistinguishable, and the
	 * chosen set has 'predictable size', then the 'uncertainty' area shrinks.
	 * <br>
	 * 
	 * @param cls
	 * @param atrs
	 * @param pageNumber
	 * @return
	 * @throws DataStoreException
	 */
	private List<T> executeConsistentPagingQuery(Class<?> cls, Attribute[] atrs, int pageNumber)
			throws DataStoreException {

		// sanity
		while (memento.size() < pageNumber + 1) {
			// Pads the memento so slots pageNumber-1 and pageNumber exist. Example: jumping to
			// page 4 with an empty memento creates 5 slots.
			memento.add(UNKNOWN);
		}

		// first and last rowids of the current page
		String first = memento.get(pageNumber - 1);
		// first opens the requested page and last opens the next one and is excluded. Either may
		// be UNKNOWN.
		String last = memento.get(pageNumber);

		// atrs
		if (last != UNKNOWN) {
			// if current page is last, its first and last rowids are known, ergo lookahead is known
			atrs = OracleExtendedJdbcIntermediate.addRowIdAndScn(atrs);
		} else {
			// if current page is not last, store latest object rowid, for lookahead
			atrs = OracleExtendedJdbcIntermediate.addRowId(atrs);
		}
		
		String pagingSql = getPagingSql(atrs);
		
		@SuppressWarnings("unchecked")
		ConsistentQueryIterator it = new ConsistentQueryIterator(atrs, first, last);
		int fetchNumber = pageNumber - 1;
		// Fetching continues while the start row has been found, no boundary has been hit, the
		// last window came back full, and fewer than MAX_CONSISTENT_FECTH extra fetches were made.
		// That allows at most 17 fetches.
		do {
			fetchNumber++;
			if (log.canLogDebug()) {
				log.debug(toString() + ".executeConsistentPagingQuery() [fetchNumber=" + fetchNumber + "]");
			}

			// overfetch recovery
			int fetchSize = (last != UNKNOWN) ? pageSize : pageSize - it.size();
			// The first window starts at the page start. Each later window starts one row past the
			// previous window's lookahead. Example: page 2, pageSize 100, end unknown. Fetch 2
			// reads rnum 101..201, where 101 rows is a full page plus lookahead. If only 60 rows
			// were kept, fetch 3 reads 202..242.
			int offset = (fetchNumber > pageNumber) ? 1 : 0;
			int from = (fetchNumber - 1) * pageSize + 1 + offset;
			int to = from + fetchSize;
			Object[] params = getPagingParams(from, to);
			// The ROWNUM window is inclusive at both ends, so it holds fetchSize + 1 rows. hasMore
			// in the iterator compares the fetched count against this same limit.
			QueryConfiguration qc = getQueryConfiguration(fetchSize + 1);
			
			it.iterate(pagingSql, params, qc);
			
		} while (it.started() && !it.stopped() && it.hasMore() && (fetchNumber - pageNumber) < MAX_CONSISTENT_FECTH);

		// If the start rowid appeared in no window, the whole unpaged query is scanned for it. If
		// it is still absent, that boundary is reset to UNKNOWN and the page is executed again.
		// The retry starts with first unknown, so it cannot reach this branch again.
		if (!it.started() && first != UNKNOWN) {
			// gaps in page layout demand rescan
			if (log.canLogDebug())
				log.debug(toString() + ".executeConsistentPagingQuery() " + first + " not found, trying fullQuery");

			String fullQuery = getFullQuery(atrs, false);
			QueryConfiguration qc = getQueryConfiguration(-1);
			it.iterate(fullQuery, bindAtr, qc);
			if (! it.started()) {
				if (log.canLogDebug())
					log.debug(toString() + ".executeConsistentPagingQuery() " + first + " not found with fullQuery");
				memento.set(pageNumber - 1, UNKNOWN);
				// no breaks, breaks mementos, mutual exclusion, only internals
				return execute(pageNumber);
			}
		}
		
		List<T> result = it.getResult();
		// More than pageSize rows can only come back when the end rowid is known, because an
		// unknown end stops at the lookahead. obj2scn therefore exists here, and the rows with the
		// newest SCN are dropped.
		if (result.size() > pageSize){
			result = removeLatest(result, it.getObj2scn());
		}
		
		// man-in-the-middle recovery, page boundaries calculation needed only when no resync
		if (result.size() > 0) {
			// Boundaries are recorded only for a non-empty page. The lookahead rowid becomes the
			// start of the next page.
			memento.set(pageNumber - 1, it.getFirstRowId());
			if (it.hasLookeahead()) {
				memento.set(pageNumber, it.getLastRowId());
			}
		}
		
		//return result
		return result;
	}

	/**
	 * Collects one MEDIUM page across several windows. result, started and the row ids persist
	 * between iterate calls, while stopped and hasMore are reset on every call.
	 */
	private class ConsistentQueryIterator {
		// input specification
		private final Attribute[] atrs;
		private final String first, last;

		// collected data
		private final Map<T, Long> obj2scn;
		private final List<T> result = new ArrayList<T>(pageSize);

		// aux
		private String firstRowId = UNKNOWN;
		private String lastRowId = UNKNOWN;
		private boolean started;
		private boolean stopped;
		private boolean hasMore;
		private boolean hasLookeahead;

		public ConsistentQueryIterator(Attribute[] atrs, String first, String last) {
			this.atrs = atrs;
			this.first = first;
			this.last = last;
			// SCNs are selected only when the end rowid is known, so the map exists only then.
			this.obj2scn = last != UNKNOWN ? new HashMap<T, Long>(pageSize) : null; 
		}
		
		void iterate(String query, Object[] params, QueryConfiguration qc) throws DataStoreException {
			stopped = false;
			hasMore = false;
			Cursor cursor = null;
			JdbcConnector connector = getConnector();
			
			try {
				if (log.canLogDebug())
					log.debug(toString() + ".iterate() [query=" + query + ", params =" + Arrays.toString(params) + ", queryConf =" + qc + "]");
				cursor = connector.nativeQuery(getJdbcObj(true), atrs, query, params, qc);
				
				int fetched = 0;
				Intermediate intObj;
				while ((intObj = cursor.next()) != null) {
					fetched++;
					OracleExtendedJdbcIntermediate ex = (OracleExtendedJdbcIntermediate) intObj;
					lastRowId = ex.getRowId();
					int sz = result.size();
					// With an unknown end, the first row after a full page is the lookahead. It is
					// remembered in lastRowId and not added to the result.
					if (last == UNKNOWN && sz == pageSize) {
						if (log.canLogDebug())
							log.debug(toString() + ".iterate() stopping at lookahead " + lastRowId);
						hasLookeahead = true;
						stopped = true;
					} else if (last != UNKNOWN && last.equals(lastRowId)) {
						if (log.canLogDebug())
							log.debug(toString() + ".iterate() stopping at last " + lastRowId);
						stopped = true;
					}
					if (stopped) {
						break;
					}
					// skip - overfetch or overlap (latter may cache gap & force execute())
					if (!started) {
						if (first == UNKNOWN || first.equals(lastRowId)) {
							started = true;
						} else {
							if (log.canLogDebug())
								log.debug(toString() + ".iterate() skipping " + lastRowId);
							continue;
						}
					}
					// add
					if (sz == 0) {
						firstRowId = lastRowId;
					}
					T obj = map(ex.getJdbc(), atrs);
					result.add(obj);
					if (last != UNKNOWN) {
						// Objects are HashMap keys here, so objects that are equal under equals
						// share one SCN entry.
						obj2scn.put(obj, ex.getRowScn());
					}
				}
				// A full window means more rows may follow. Skipped rows and the boundary row are
				// counted as well.
				hasMore = (fetched == qc.getFetchSize());
			} finally {
				if (cursor != null)
					cursor.close();
			}
			
		}
		
		public List<T> getResult() {
			return result;
		}
		
		
		int size() {
			return result.size();
		}

		public Map<T, Long> getObj2scn() {
			return obj2scn;
		}

		
		public String getFirstRowId() {
			return firstRowId;
		}

		public String getLastRowId() {
			return lastRowId;
		}

		public boolean started() {
			return started;
		}

		public boolean stopped() {
			return stopped;
		}

		public boolean hasMore() {
			return hasMore;
		}

		public boolean hasLookeahead() {
			return hasLookeahead;
		}

		@Override
		public String toString() {
			return "ConsistentQueryIterator [atrs=" + Arrays.toString(atrs) + ", first=" + first + ", last=" + last + ", firstRowId="
					+ firstRowId + ", lastRowId=" + lastRowId + ", started=" + started + ", stopped=" + stopped + ", hasMore="
					+ hasMore + ", hasLookeahead=" + hasLookeahead + "]";
		}
	}
	
	
	/**
	 * Implements the HIGH consistency level (SNAPSHOT).<br>
	 * ROWIDs are retrieved once on execute and stored, paging query operates as scan over it.
	 * 
	 * @param cls
	 * @param atrs
	 * @param pageNumber
	 * @return list of objects on requested subset
	 * @throws DataStoreException
	 */
	private List<T> executeSnapshotQuery(Class<?> cls, Attribute[] atrs, int pageNumber) throws DataStoreException {
		// A slice past the end of the snapshot returns an empty list and leaves the position
		// unchanged.
		String[] subset = getSnaphostSubset(pageNumber);
		
		if (subset.length == 0) {
			return Collections.emptyList();
		} else {
			try {
				QueryConfiguration qc = getQueryConfiguration(pageSize);
				atrs = OracleExtendedJdbcIntermediate.addRowId(atrs);
				int snaphostQueryIndex = getSnaphostQueryIndex(atrs);
				SnapshotQueryContext context = new SnapshotQueryContext(qc, atrs);
				
				@SuppressWarnings("unchecked")
				SnapshotObjectExtension<T>[] exResult = (SnapshotObjectExtension<T>[]) QueryByKeys.queryByKeys(snaphostQueryIndex, subset, context);
				
				
				List<T> result = new ArrayList<T>(exResult.length);
				for (int i = 0; i < exResult.length; i++) {
					SnapshotObjectExtension<T> ext = exResult[i];
					// Null entries are dropped, so a page can hold fewer rows than its slice.
					if (ext != null) {
						result.add(ext.getObj());
					}
				}
				
				return result;
			} catch (Exception e) {
				throw new DataStoreException(Msg.def.get(Msg.errSnapshotQueryCN, toString()), e);
			}

		}
	}

	private class SnapshotQueryContext {
		private final QueryConfiguration qc;
		private final Attribute[] atrs;
		
		SnapshotQueryContext(QueryConfiguration qc, Attribute[] atrs) {
			super();
			this.qc = qc;
			this.atrs = atrs;
		}
		
		@SuppressWarnings({ "rawtypes", "unchecked" })
		void execute(String query, Object[] bindAtrs, Collection result) throws DataStoreException {
			Cursor cursor = null;
			try {
				JdbcConnector connector = getConnector();
				// Adds the statement's join conditions to the generated key query.
				query = appendJoinCondition(query);
				if (log.canLogDebug())
					log.debug(toString() + ".execute() [query=" + query + "]");
				cursor = connector.nativeQuery(getJdbcObj(false), atrs, query, bindAtrs, qc);
				Intermediate intObj;
				while ((intObj = cursor.next()) != null) {
					OracleExtendedJdbcIntermediate ex = (OracleExtendedJdbcIntermediate) intObj;
					T obj = map(ex.getJdbc(), atrs);
					result.add(new SnapshotObjectExtension<T>(obj, ex.getRowId()));
				}
			} finally {
				if (cursor != null)
					cursor.close();
			}
		}
		
		
		@Override
		public String toString() {
			return "SnapshotQueryContext [qc=" + qc + ", atrs=" + Arrays.toString(atrs) + "]";
		}
	}
	
	private static class SnapshotObjectExtension<T> {
		private final T obj; 
		private final String rowid;
		
		SnapshotObjectExtension(T obj, String rowid) {
			super();
			this.obj = obj;
			this.rowid = rowid;
		}
		
		T getObj() {
			return obj;
		}
		
		String getRowid() {
			return rowid;
		}

		@Override
		public String toString() {
			return "SnapshotObjectExtension [obj=" + obj + ", rowid=" + rowid + "]";
		}
	}
	
	/**
	 * Equality is based on content, so equal attribute arrays share one registration. Elements
	 * must not be null, because hashCode dereferences each one.
	 */
	private static class SnapshotIndexKey {
		private final Attribute[] atrs;
		
		SnapshotIndexKey(Attribute[] atrs) {
			super();
			this.atrs = atrs;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int res = 1;
			for (Attribute atr : atrs) {
				res = prime * res + atr.hashCode();
			}
			return res;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) return true;
			if (!(obj instanceof SnapshotIndexKey)) return false;
			SnapshotIndexKey other = (SnapshotIndexKey) obj;
			return Arrays.equals(atrs, other.atrs); 
		}

		@Override
		public String toString() {
			return "SnapshotIndexKey [atrs=" + Arrays.toString(atrs) + "]";
		}
	}

	/**
	 * Snapshot rows are looked up by their rowid column, and each row is wrapped so its rowid can
	 * serve as the key.
	 */
	private static class SnapshotKeyInfo implements QueryByKeys.MatchingSingleKeyInfo {
		private final JdbcIntermediate jdbc;
		private final Attribute[] atrs;
		
		SnapshotKeyInfo(JdbcIntermediate jdbc, Attribute[] atrs) {
			super();
			this.jdbc = jdbc;
			this.atrs = atrs;
		}

		@Override
		public String getQueryKey() {
			return OracleExtendedJdbcIntermediate.getRowIdColumnName(jdbc);
		}

		@Override
		public void appendQueryPrefix(StringBuffer buf) {
			SqlDialectCls.buildSelectStatement(buf, jdbc, atrs, (StringBuffer) null);
		}
		@Override
		public SqlDialect getDialect() {
			return DIALECT;
		}

		@Override
		public void query(String query, Object[] bindAtrs, Object context, @SuppressWarnings("rawtypes") Collection result) throws Exception {
			OraclePagingQuery<?>.SnapshotQueryContext queryContext = (OraclePagingQuery<?>.SnapshotQueryContext) context;
			queryContext.execute(query, bindAtrs, result);
		}

		@Override
		public Object getKey(Object obj) {
			@SuppressWarnings("unchecked")
			SnapshotObjectExtension<Object> ext = (SnapshotObjectExtension<Object>) obj;
			return ext.getRowid();
		}

		@Override
		public Object[] makeArray(int len) {
			return new SnapshotObjectExtension[len];
		}

		@Override
		public String toString() {
			return "SnapshotKeyInfo [jdbc=" + jdbc + ", atrs=" + Arrays.toString(atrs) + "]";
		}
	}
	
	
	private int getSnaphostQueryIndex(Attribute[] atrs) throws ConnectorException {
		// get queryIndex
		SnapshotIndexKey indexKey = new SnapshotIndexKey(atrs);
		// the registry is shared by all instances
		synchronized (snaphostQueryIndexMap) {
			Integer index = snaphostQueryIndexMap.get(indexKey);
			if (index == null) {
				index = QueryByKeys.registerQuery(new SnapshotKeyInfo(getJdbcObj(false), atrs));
				snaphostQueryIndexMap.put(indexKey, index);
			}
			return index;
		}
	}

	/**
	 * Remove youngest objects from result, that are above pageSize
	 * 
	 * @param result
	 *            list of objects
	 * @param obj2scn
	 * @return pruned list (pageSize size)
	 */
	private List<T> removeLatest(final List<T> result, final Map<T, Long> obj2scn) {
		// create obj index map as closure
		final Map<T, Integer> obj2index = getIndexMap(result);

		// sort objects by SCN, then by original order
		List<T> scnSorted = new ArrayList<T>(result);
		// Rows are sorted by ascending SCN, with ties broken by their original position. Every
		// object must have an SCN entry because the comparator unboxes it. Example: pageSize 2,
		// A(scn 5), B(9), C(5) keeps A and C, and they are returned in their original order.
		Collections.sort(scnSorted, new Comparator<T>() {
			public int compare(T o1, T o2) {
				long scn1 = obj2scn.get(o1);
				long scn2 = obj2scn.get(o2);
				if (scn1 < scn2)
					return -1;
				else if (scn1 > scn2)
					return 1;
				// now reduce by index
				int ix1 = obj2index.get(o1);
				int ix2 = obj2index.get(o2);
				return ix1 - ix2;
			}
		});

		// choose keep objects
		Set<T> keep = new HashSet<T>(scnSorted.subList(0, pageSize));
		// filter out
		List<T> prunedResult = new ArrayList<T>(pageSize);
		for (T obj : result) {
			if (keep.contains(obj)) {
				// keep
				prunedResult.add(obj);
			}
		}

		if (log.canLogDebug()) {
			// save for debug
			Set<T> pruned = new HashSet<T>(result);
			pruned.removeAll(prunedResult);
			log.debug(toString() + ".removeLatest() [pruned=" + pruned + "]");
		}

		return prunedResult;
	}

	/**
	 * If objects are equal under equals, the last position wins.
	 */
	private Map<T, Integer> getIndexMap(List<T> result) {
		int sz = result.size();
		Map<T, Integer> ret = new HashMap<T, Integer>(sz);
		for (int i = 0; i < sz; i++) {
			ret.put(result.get(i), i);
		}
		return ret;
	}



	
	/**
	 * Maps Intermediate with fields specified to business objects
	 * 
	 * @param intObj
	 *            intermediate object
	 * @param atrs
	 *            array of entities
	 * @return business object
	 * @throws DataMapException
	 */
	@SuppressWarnings("unchecked")
	private T map(Intermediate intObj, Attribute[] atrs) throws DataMapException {
		// Mapping is applied only when a data map exists for the object.
		Persistent obj = (Persistent) dm.getOrCreate(intObj);
		DataMap dMap = dm.getDataMap(obj);
		if (dMap != null) {
			dMap.map(intObj, obj, atrs, Side.intermediateCN, Direction.intermediateToBizCN, false);
		}
		return (T) obj;
	}

	
	/**
	 * Selects stable snapshot ROWID[] by direct execution of expanded JDBC
	 * (because order is important)
	 * 
	 * @throws ConnectorException
	 */
	private void obtainSnapshot() throws ConnectorException {
		String query = getSnapshotQuery();
		Connection con = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			JdbcConnector connector = getConnector();
			con = connector.getConnection();
			pstmt = con.prepareStatement(query);
			applyQueryConf(pstmt);
			for (int i = 0; i < bindAtr.length; i++) {
				pstmt.setObject(i + 1, bindAtr[i]);
			}
			if (log.canLogDebug())
				log.debug(toString() + ".obtainSnapshot() SQL: " + StmtLogger.toString(query, bindAtr));

			// get data
			long queryTm = System.currentTimeMillis();
			rs = pstmt.executeQuery();
			long elapsedTime = System.currentTimeMillis() - queryTm;
			// handle ORDC performance
			if (performance.canLogPerformance(elapsedTime)) {
				String operation = StmtLogger.toString(query, bindAtr);
				performance.performance(elapsedTime, operation);
			}
			List<String> rowIds = new ArrayList<String>();

			while (rs.next()) {
				String rowid = rs.getString(1);
				rowIds.add(rowid);
			}

			// The count comes from the snapshot size, so HIGH never needs the count query.
			resultsCount = rowIds.size();
			snapshot = rowIds.toArray(new String[resultsCount]);
			
			if (log.canLogDebug())
				log.debug(toString() + ".obtainSnapshot()=" + resultsCount);
			
		} catch (SQLException e) {
			throw new ConnectorException(Msg.def.get(Msg.errSnapshotObtainCN, toString()), e);
		} finally {
			// close everything
			ResourceCloseUtil.closeDbResources(con, pstmt, rs);
		}
	}

	
	/**
	 * determinates resultsCount by direct execution of expanded JDBC
	 * 
	 * @throws ConnectorException
	 */
	private void obtainResultsCount() throws ConnectorException {
		String query = getCountQuery();
		Connection con = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			JdbcConnector connector = getConnector();
			con = connector.getConnection();
			pstmt = con.prepareStatement(query);
			applyQueryConf(pstmt);
			for (int i = 0; i < bindAtr.length; i++) {
				pstmt.setObject(i + 1, bindAtr[i]);
			}
			if (log.canLogDebug())
				log.debug(toString() + ".obtainResultsCount SQL: " + StmtLogger.toString(query, bindAtr));
			// get data
			long queryTm = System.currentTimeMillis();
			rs = pstmt.executeQuery();
			long elapsedTime = System.currentTimeMillis() - queryTm;
			// handle ORDC performance
			if (performance.canLogPerformance(elapsedTime)) {
				String operation = StmtLogger.toString(query, bindAtr);
				performance.performance(elapsedTime, operation);
			}
			
			// count(*) always returns exactly one row.
			rs.next();
			resultsCount = rs.getInt(1);

			if (log.canLogDebug())
				log.debug(toString() + ".obtainSnapshot()=" + resultsCount);

		} catch (SQLException e) {
			throw new ConnectorException(Msg.def.get(Msg.errResultsCountObtainCN, toString()), e);
		} finally {
			// close everything
			ResourceCloseUtil.closeDbResources(con, pstmt, rs);
		}
	}

	private void applyQueryConf(PreparedStatement pstmt) throws SQLException {
		if (queryConf != null) {
			queryConf.apply(pstmt);
		}
	}
	
	/**
	 * Snapshot query obtains ordered list of rowids
	 * 
	 * @return snapshot query
	 * @throws ConnectorException
	 */
	private String getSnapshotQuery() throws ConnectorException {
		String rowIdString = getRowIdString();
		
		String fromSql = getSqlStartingAtFrom(true);
		// assemble
		String sql = "select " + rowIdString + " " +  fromSql;
		return sql;
	}

	private String getCountQuery() throws ConnectorException {
		String fromSql = getSqlStartingAtFrom(false);
		// assemble
		String sql = "select count(*) " +  fromSql;
		return sql;
	}

	
	/**
	 * Snapshot queries keep ORDER BY, while count queries drop it. A where-only statement becomes
	 * "from <table> where ...". A full statement is cut at its first "from".
	 */
	private String getSqlStartingAtFrom(boolean ordered) throws ConnectorException {
		String sql = stmt;
		if (ordered && !deterministic) {
			sql = makeDeterministic();
		} 

		String fromSql;
		if (this.queryStartsAtWhere) {
			fromSql = "from " + getTableName() + " " + sql;
		} else {
			// query should contain from table part - extract
			String lstmt = sql.toLowerCase();
			int x = lstmt.indexOf("from");
			if (x < 0)
				throw new EpiIllegalArgumentException(Msg.def.get(Msg.errIllegalPagingQueryCN, stmt));
			fromSql = sql.substring(x);
		} 
		if (!ordered) {
			String lfromSql = fromSql.toLowerCase();
			int x = lfromSql.indexOf("order by");
			if (x > 0)
				fromSql = fromSql.substring(0, x);
		}
		return fromSql;
	}
	
	
	
	private String getTableName() throws ConnectorException {
		return SqlDialectCls.getTableName(getJdbcObj(false)); 
	}

	private String getRowIdString() throws ConnectorException {
		if (this.queryStartsAtWhere) {
			return OracleExtendedJdbcIntermediate.getRowIdColumnName(getJdbcObj(false));
		} else {
			return OracleExtendedJdbcIntermediate.getRowIdColumnName(stmt);
		}
	}

	/**
	 * Builds a new intermediate on each call. MEDIUM and HIGH wrap it so rowid columns are
	 * available.
	 */
	private JdbcIntermediate getJdbcObj(boolean nested) throws ConnectorException {
		try {
			JdbcIntermediate jdbc = (JdbcIntermediate) dm.getIntermediateClass().newInstance();
			switch (consistencyLevel) {
			case MEDIUM:
			case HIGH:
				jdbc = new OracleExtendedJdbcIntermediate(jdbc, nested);
				break;
			default:
				// no extensions needed
				break;
			}
			return jdbc;
		} catch (Exception e) {
			throw new ConnectorException(Msg.def.get(Msg.errPagingJdbcObjCN, toString()), e);
		}
		
	}
	
	
	private JdbcConnector getConnector() {
		return (JdbcConnector) ds.getConnector();
	}

	/**
	 * Calculate subset according to pageSize
	 * 
	 * @param pageNumber
	 * @return
	 */
	private String[] getSnaphostSubset(int pageNumber) {
		// Example: page 3, size 100 with 250 snapshot rows gives from 200 and length 50.
		int from = (pageNumber - 1) * pageSize;
		if (from >= snapshot.length) {
			// snapshot 'empty'
			return EMPTY_STRING_ARRAY;
		}
		int len = Math.min(pageSize, snapshot.length - from);
		String[] subset = new String[len];
		System.arraycopy(snapshot, from, subset, 0, len);

		return subset;
	}
	
	private void checkNoExecuted(){
		if (pageNumber >= 0) {
			throw new EpiIllegalStateException(Msg.def.get(Msg.errPagingQueryExecutedCN, toString()));
		}
	}
	
	private void checkExecuted(){
		if (pageNumber < 0) {
			throw new EpiIllegalStateException(Msg.def.get(Msg.errPagingQueryNotExecutedCN, toString()));
		}
	}
	
	//===========================================================================
	// Serialization
	//===========================================================================

	public OraclePagingQuery() {
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// The write order is version, definition, then state, and readExternal must read in
		// exactly this order.
		writeVersion(out);
		// writeObject
		writeDefinition(out);
		writeState(out);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		readVersion(in);
		// readObject
		readDefinition(in);
		readState(in);
		// Rebuilds stmt and queryStartsAtWhere, which are derived from inputStmt and not stored.
		init();
	}

	// PagingQuery
	
	void writeExternalState(ObjectOutput out) throws IOException {
		// The state-only form leaves out the definition. readExternalState takes the definition
		// from its arguments.
		writeVersion(out);
		writeState(out);
	}

	/**
	 * The definition is rebuild from PagingQuery scope objects, that are
	 * distributed together.
	 * 
	 * @param in
	 * @param qc
	 * @param ds
	 * @param dm
	 * @param atrs
	 * @param side
	 * @param stmt
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	void readExternalState(ObjectInput in, QueryConfiguration qc, DataStore ds, DataMap dm, Attribute[] atrs, Side side,
			String stmt) throws IOException, ClassNotFoundException {
		readVersion(in);
		readState(in);
		
		this.queryConf = qc;
		this.ds = ds;
		this.dm = dm;
		this.atrs = atrs;
		this.cmdSide = side;
		this.inputStmt = stmt;
		init();
	}

	// general persistency

	private void writeDefinition(ObjectOutput out) throws IOException {
		// save ds
		out.writeUTF(ds.getName());
		// save map
		out.writeUTF(dm.getName());
		// save atrs
		out.writeShort(cmdSide.value);
		if (atrs != null) {
			out.writeInt(atrs.length);
			for (int i = 0; i < atrs.length; i++) {
				// Ranks are read back as indexes into Attribute.getAttributes for the side's
				// class.
				out.writeInt(atrs[i].getRank());
			}
		} else {
			// -1 encodes a null array here, and the same holds for bindAtr, memento and snapshot.
			out.writeInt(-1);
		}
		// save stmt
		out.writeUTF(inputStmt);
		// qc
		if (queryConf != null) {
			out.writeBoolean(true);
			out.writeObject(queryConf);
		} else {
			out.writeBoolean(false);
		}
	}

	private void readDefinition(ObjectInput in) throws IOException, ClassNotFoundException {
		// read ds
		String dataStoreName = in.readUTF();
		ds = DataStore.find(dataStoreName);
		if (ds == null) {
			throw new EpiIllegalStateException(Msg.def.get(Msg.errPagingQueryDataStoreNotFoundCN, dataStoreName));
		}
		// find datamap
		String datamapName = in.readUTF();
		dm = DataMap.find(datamapName);
		if (dm == null) {
			throw new EpiIllegalStateException(Msg.def.get(Msg.errPagingQueryDataMapNotFoundCN, datamapName));
		}
		// read atrs
		cmdSide = Side.valueOf(in.readShort());
		int len = in.readInt();
		if (len >= 0) {
			atrs = new Attribute[len];
			Class<?> cls = dm.getClass(cmdSide);
			Attribute[] allAtrs = Attribute.getAttributes(cls);
			for (int i = 0; i < len; i++) {
				atrs[i] = allAtrs[in.readInt()];
			}
		} else {
			atrs = null;
		}
		// read stmt
		inputStmt = in.readUTF();
		if (inputStmt == null) {
			throw new EpiIllegalStateException(Msg.def.get(Msg.errPagingQueryStmtNotReadCN));
		}
		// read qc
		if (in.readBoolean()) {
			queryConf = (QueryConfiguration) in.readObject();
		} else {
			queryConf = null;
		}
	}

	private void writeState(ObjectOutput out) throws IOException {
		// save state
		if (bindAtr != null) {
			out.writeInt(bindAtr.length);
			for (int i = 0; i < bindAtr.length; i++) {
				out.writeObject(bindAtr[i]);
			}
		} else {
			out.writeInt(-1);
		}
		out.writeInt(pageSize);
		// The level is stored as an ordinal, so reordering the enum constants changes the meaning
		// of stored data.
		out.writeShort(consistencyLevel.ordinal());
		out.writeBoolean(deterministic);
		out.writeBoolean(hintsDisabled);
		out.writeInt(pageNumber);
		out.writeInt(resultsCount);
		out.writeBoolean(hasNext);
		
		// save memento
		if (memento != null) {
			int sz = memento.size();
			out.writeInt(sz); 
			for (int i = 0; i < sz; i++) {
				out.writeUTF(memento.get(i));
			} 
		} else {
			out.writeInt(-1);
		}
		
		// save snapshot
		if (snapshot != null) {
			out.writeInt(snapshot.length);
			for (int i = 0; i < snapshot.length; i++) {
				out.writeUTF(snapshot[i]);
			}
		} else {
			out.writeInt(-1);
		}
	}

	private void readState(ObjectInput in) throws IOException, ClassNotFoundException {
		// restore state
		int len = in.readInt();
		if (len >= 0) {
			bindAtr = new Serializable[len];
			for (int i = 0; i < len; i++) {
				bindAtr[i] = (Serializable) in.readObject();
			}
		} else {
			bindAtr = null;
		}
		pageSize = in.readInt();
		consistencyLevel = ConsistencyLevel.values()[in.readShort()];
		deterministic = in.readBoolean();
		hintsDisabled = in.readBoolean();
		pageNumber = in.readInt();
		resultsCount = in.readInt();
		hasNext = in.readBoolean();
	
		// read memento - cannot be negative, but just in case - null it
		len = in.readInt();
		if (len >= 0) {
			memento = new ArrayList<String>(len);
			for (int i = 0; i < len; i++) {
				String s =  in.readUTF();
				// Memento checks compare against UNKNOWN by reference, so a "?" read back from the
				// stream must become the shared constant again; an equal but distinct string would
				// be taken for a known rowid.
				if (s.equals(UNKNOWN)) {
					// maintain unique UNKNOWN
					s = UNKNOWN;
				}
				memento.add(s);
			}
		} else {
			memento = null;
		}
		
		// read snapshot
		len = in.readInt();
		if (len >= 0) {
			snapshot = new String[len];
			for (int i = 0; i < len; i++) {
				snapshot[i] = in.readUTF();
			}
		} else {
			snapshot = null;
		}
		
	}

	private void writeVersion(ObjectOutput out) throws IOException {
		out.writeShort(version);
	}

	private void readVersion(ObjectInput in) throws IOException {
		// The stored version is read but never compared.
		version = in.readShort();
	}

	@Override
	public String toString() {
		return "OraclePagingQuery [dataStore=" + ds + ", dataMap=" + dm + ((atrs != null) ? ", atrs=" + atrs + ", side=" + cmdSide : "") 
				+ ", bindAtr=" + Arrays.toString(bindAtr) + ", stmt=" + stmt + ((queryConf != null) ? ", queryConf=" + queryConf : "")
				+ ", pageSize=" + pageSize + ", consistencyLevel=" + consistencyLevel 
				+ ", deterministic=" + deterministic + ", pageNumber=" + pageNumber 
				+ ", resultsCount=" + resultsCount + ", hasNext=" + hasNext
				+ ((memento != null) ? ", memento=" + memento : "") 
				+ "]";
	}

}
