/*
 * Runs SQL lookups for arrays of keys (single, paired or multi-column) and deletes rows by objid,
 * splitting large key arrays into chunks of at most 256 keys. Callers first register an Info with
 * registerQuery, then pass the returned index to the query methods; the index selects both the
 * Info and its row of cached SQL texts. Each chunk's size is rounded up to a power of two, the SQL
 * for that size is built once and cached, and the unused placeholders are bound by repeating the
 * first key. The matching variants return an array parallel to the input keys, filled by looking
 * each result object up by its key; the other variants add rows to the caller's collection.
 */
package mellano.epi.datamanager.jdbc;

import mellano.epi.datamanager.DataManagerException;
import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.util.JdkCompatibilityHelperFactory;
import mellano.epi.util.ResourceCloseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class QueryByKeys {

    /**
     * Counts keys per chunk, not bound parameters: for pair and sequence queries each key
     * contributes two or n placeholders, so a full chunk binds 512 or 256*n values.
     */
    private static final int MAX_PREPAED_STMT_PARAMS = 256;

    /**
     * Number of power-of-two sizes from 1 up to 256, which is 9, since 256 has 9 binary digits;
     * slot k of a query row holds the SQL for 2^k keys.
     */
    private static final int QUERY_ARR_SIZE = getQueryArraySize(MAX_PREPAED_STMT_PARAMS);

    private static final int INITAL_CAPACITY = 32;

    /**
     * Registered Info objects, indexed by the value registerQuery returned; slots from index
     * upward are empty.
     */
    private static Info[] infos = new Info[INITAL_CAPACITY];

    /**
     * Cached SQL per registered query, parallel to infos; queries[q][k] is the text for query q
     * with 2^k keys, and stays null until getQuery first builds it.
     */
    private static String[][] queries = new String[INITAL_CAPACITY][QUERY_ARR_SIZE];

    /**
     * Next free slot in infos and queries; it is read and changed only under the class lock in
     * registerQuery.
     */
    private static int index;

    /**
     * Delete statements keyed by table name, an underscore and the padded key count, such as
     * "T_64"; getDeleteSql fills them lazily.
     */
    private static Map deleteSqls = JdkCompatibilityHelperFactory.get().createConcurrentHashMap();

    /**
     * Register a query info.
     *
     * @return allocated query index
     */
    public static synchronized int registerQuery(Info info) {
        // When full, both arrays double together so a query index stays valid in both. The old
        // rows of queries are carried over with any SQL already cached, and the new rows get fresh
        // 9-slot arrays. For example, the 33rd registration grows both arrays from 32 to 64 slots.
        if ( index == infos.length ) {
            Info[] newInfos = new Info[infos.length * 2];
            System.arraycopy(infos, 0, newInfos, 0, infos.length);
            String[][] newQueries = new String[queries.length * 2][QUERY_ARR_SIZE];
            System.arraycopy(queries, 0, newQueries, 0, queries.length);
            infos = newInfos;
            queries = newQueries;
        }
        int x = index++;
        infos[x] = info;
        return x;
    }

    /**
     * Returns an array as long as keys, where entry i is the result object whose key equals
     * keys[i], or null if no row matched; null or empty keys give an empty array without querying.
     * Above 256 keys the work runs chunk by chunk, so 600 keys run as 256, 256 and 88, and each
     * chunk's results are copied to its offset in ret. The cast throws ClassCastException if the
     * index was registered with an Info that is not a MatchingSingleKeyInfo.
     */
    public static Object[] queryByKeys(int queryIndex, Object[] keys, Object context)
            throws Exception {
        MatchingSingleKeyInfo info = (MatchingSingleKeyInfo) infos[queryIndex];
        int len = keys != null ? keys.length : 0;
        if ( len == 0 ) {
            return info.makeArray(0);
        }
        if ( len <= MAX_PREPAED_STMT_PARAMS ) {
            return queryByKeysIntern(info, queryIndex, keys, context);
        }
        Object[] ret = info.makeArray(len);
        int chunckLen;
        for ( int i = 0; i < len; i += chunckLen) {
            chunckLen = len - i < MAX_PREPAED_STMT_PARAMS ? len - i : MAX_PREPAED_STMT_PARAMS;
            Object[] keysChunk = new Object[chunckLen];
            System.arraycopy(keys, i, keysChunk, 0, chunckLen);
            Object[] resChunk = queryByKeysIntern(info, queryIndex, keysChunk, context);
            System.arraycopy(resChunk, 0, ret, i, chunckLen);
        }
        return ret;
    }

    /**
     * Pair counterpart of the matching queryByKeys: keys1[i] and keys2[i] form one composite key,
     * and result i is the object whose two keys equal both. The arrays must have equal lengths,
     * with null counting as length 0; otherwise an EpiIllegalArgumentException carrying both
     * lengths is thrown before any query runs. Both chunk arrays are cut at the same offsets, so
     * pairs stay aligned.
     */
    public static Object[] queryByKeyPairs(int queryIndex, Object[] keys1, Object[] keys2,
            Object context) throws Exception {
        MatchingKeyPairInfo info = (MatchingKeyPairInfo) infos[queryIndex];
        int len1 = keys1 != null ? keys1.length : 0;
        int len2 = keys2 != null ? keys2.length : 0;
        if ( len1 != len2 ) {
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.expMismatchingArrayParametersCN, String.valueOf(len1), String
                    .valueOf(len2)));
        }
        if ( len1 == 0 ) {
            return info.makeArray(0);
        }
        if ( len1 <= MAX_PREPAED_STMT_PARAMS ) {
            return queryByKeyPairsIntern(info, queryIndex, keys1, keys2, context);
        }
        Object[] ret = info.makeArray(len1);
        int chunckLen;
        for ( int i = 0; i < len1; i += chunckLen) {
            chunckLen = len1 - i < MAX_PREPAED_STMT_PARAMS ? len1 - i : MAX_PREPAED_STMT_PARAMS;
            Object[] keysChunk1 = new Object[chunckLen];
            Object[] keysChunk2 = new Object[chunckLen];
            System.arraycopy(keys1, i, keysChunk1, 0, chunckLen);
            System.arraycopy(keys2, i, keysChunk2, 0, chunckLen);
            Object[] resChunk = queryByKeyPairsIntern(info, queryIndex, keysChunk1, keysChunk2,
                    context);
            System.arraycopy(resChunk, 0, ret, i, chunckLen);
        }
        return ret;
    }

    /**
     * Each keys[i] is one tuple of values for the info's key columns; result i is the object whose
     * key tuple equals keys[i] element by element, or null. Chunks copy only the references to the
     * tuple arrays, not their contents.
     */
    public static Object[] queryByKeySequences(int queryIndex, Object[][] keys, Object context)
            throws Exception {
        MatchingKeySequenceInfo info = (MatchingKeySequenceInfo) infos[queryIndex];
        int len = keys != null ? keys.length : 0;
        if ( len == 0 ) {
            return info.makeArray(0);
        }
        if ( len <= MAX_PREPAED_STMT_PARAMS ) {
            return queryByKeySequencesIntern(info, queryIndex, keys, context);
        }
        Object[] ret = info.makeArray(len);
        int chunckLen;
        for ( int i = 0; i < len; i += chunckLen) {
            chunckLen = len - i < MAX_PREPAED_STMT_PARAMS ? len - i : MAX_PREPAED_STMT_PARAMS;
            Object[][] keysChunk = new Object[chunckLen][];
            System.arraycopy(keys, i, keysChunk, 0, chunckLen);
            Object[] resChunk = queryByKeySequencesIntern(info, queryIndex, keysChunk, context);
            System.arraycopy(resChunk, 0, ret, i, chunckLen);
        }
        return ret;
    }

    /**
     * Adds every row found for the keys to result instead of aligning results by position, so the
     * order and count of added objects follow what info.query adds; null or empty keys leave
     * result unchanged. Chunks are queried one after another into the same collection.
     */
    public static void queryByKeys(int queryIndex, Object[] keys, Object context, Collection result)
            throws Exception {
        SingleKeyInfo info = (SingleKeyInfo) infos[queryIndex];
        int len = keys != null ? keys.length : 0;
        if ( len == 0 ) {
            return;
        }
        if ( len <= MAX_PREPAED_STMT_PARAMS ) {
            queryByKeysIntern(info, queryIndex, keys, context, result);
            return;
        }
        int chunckLen;
        for ( int i = 0; i < len; i += chunckLen) {
            chunckLen = len - i < MAX_PREPAED_STMT_PARAMS ? len - i : MAX_PREPAED_STMT_PARAMS;
            Object[] keysChunk = new Object[chunckLen];
            System.arraycopy(keys, i, keysChunk, 0, chunckLen);
            queryByKeysIntern(info, queryIndex, keysChunk, context, result);
        }
    }

    /**
     * Collecting variant for composite pairs; lengths are checked exactly as in the matching pair
     * method, and each chunk's rows are appended to result.
     */
    public static void queryByKeyPairs(int queryIndex, Object[] keys1, Object[] keys2,
            Object context, Collection result) throws Exception {
        KeyPairInfo info = (KeyPairInfo) infos[queryIndex];
        int len1 = keys1 != null ? keys1.length : 0;
        int len2 = keys2 != null ? keys2.length : 0;
        if ( len1 != len2 ) {
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.expMismatchingArrayParametersCN, String.valueOf(len1), String
                    .valueOf(len2)));
        }
        if ( len1 == 0 ) {
            return;
        }
        if ( len1 <= MAX_PREPAED_STMT_PARAMS ) {
            queryByKeyPairsIntern(info, queryIndex, keys1, keys2, context, result);
            return;
        }
        int chunckLen;
        for ( int i = 0; i < len1; i += chunckLen) {
            chunckLen = len1 - i < MAX_PREPAED_STMT_PARAMS ? len1 - i : MAX_PREPAED_STMT_PARAMS;
            Object[] keysChunk1 = new Object[chunckLen];
            Object[] keysChunk2 = new Object[chunckLen];
            System.arraycopy(keys1, i, keysChunk1, 0, chunckLen);
            System.arraycopy(keys2, i, keysChunk2, 0, chunckLen);
            queryByKeyPairsIntern(info, queryIndex, keysChunk1, keysChunk2, context, result);
        }
    }

    /**
     * Collecting variant for key tuples; each chunk of tuple references is queried in turn and its
     * rows are appended to result.
     */
    public static void queryByKeySequences(int queryIndex, Object[][] keys, Object context,
            Collection result) throws Exception {
        KeySequenceInfo info = (KeySequenceInfo) infos[queryIndex];
        int len = keys != null ? keys.length : 0;
        if ( len == 0 ) {
            return;
        }
        if ( len <= MAX_PREPAED_STMT_PARAMS ) {
            queryByKeySequencesIntern(info, queryIndex, keys, context, result);
            return;
        }
        int chunckLen;
        for ( int i = 0; i < len; i += chunckLen) {
            chunckLen = len - i < MAX_PREPAED_STMT_PARAMS ? len - i : MAX_PREPAED_STMT_PARAMS;
            Object[][] keysChunk = new Object[chunckLen][];
            System.arraycopy(keys, i, keysChunk, 0, chunckLen);
            queryByKeySequencesIntern(info, queryIndex, keysChunk, context, result);
        }
    }

    /**
     * Deletes rows whose objid is in objids and returns the sum of the update counts. Null or
     * empty input returns 0 before a connection is taken. One connection serves every chunk, and
     * commit runs once after the last chunk; if any chunk throws, commit is skipped and the
     * connection is still closed in finally.
     */
    public static int deleteByObjids(JdbcConnector connector, String tableName, String[] objids)
            throws SQLException, DataManagerException {
        // The name is mapped first, so both the SQL text and the cache key in getDeleteSql use the
        // replacement name.
        tableName = TableNameReplacement.name2replacementName(tableName, true);
        int len = objids != null ? objids.length : 0;
        if ( len == 0 ) {
            return 0;
        }
        Connection conn = null;
        try {
            conn = connector.getConnection();
            int deleted = 0;
            int chunckLen;
            for ( int i = 0; i < len; i += chunckLen) {
                chunckLen = len - i < MAX_PREPAED_STMT_PARAMS ? len - i : MAX_PREPAED_STMT_PARAMS;
                deleted += deleteByObjidsIntern(connector, conn, tableName, objids, i, i + chunckLen);
            }
            conn.commit();
            return deleted;
        } finally {
            ResourceCloseUtil.closeDbResources(conn, null, null);
        }
    }

    /**
     * Deletes objids[from] up to but not including objids[to]. The count is rounded up to a power
     * of two so each table needs only a few SQL texts. For example, 300 objids give chunks of 256
     * and 44; the 44 become 64 placeholders, whose last 20 are bound to objids[256], a value
     * already in that chunk.
     */
    private static int deleteByObjidsIntern(JdbcConnector connector, Connection conn, String tableName, String[] objids, int from, int to) throws DataManagerException, SQLException {
        int len = to - from;
        int x = getQueryLength(len);
        String sql = getDeleteSql(connector, tableName, x);

        PreparedStatement stmt = null;
        try {
            stmt = conn.prepareStatement(sql);
            for ( int i = 0; i < len; i++ ) {
                stmt.setString(i + 1, objids[from + i]);
            }
            // Fills the placeholders beyond the real objids, since every placeholder must be bound
            // before executeUpdate.
            for ( int i = len; i < x; i++ ) {
                stmt.setString(i + 1, objids[from]);
            }
            int deleted = stmt.executeUpdate();
            return deleted;
        } finally {
            ResourceCloseUtil.closeDbResources(null, stmt, null);
        }
    }

    /**
     * Builds "delete from <table> where ( ... )" with the dialect's list condition over objid for
     * len values, then caches it; two threads that miss at the same time both build and store the
     * same text.
     */
    private static String getDeleteSql(JdbcConnector connector, String tableName, int len) {
        String key = tableName + "_" + len;
        String query = (String) deleteSqls.get(key);
        if ( query == null ) {
            StringBuffer buf = new StringBuffer();
            buf.append("delete from ");
            buf.append(tableName);
            buf.append(" where ( ");
            SqlDialect dialect = connector.getSqlDialect();
            dialect.buildWhereListCondition(buf, len, "objid");
            buf.append(" )");
            query = buf.toString();
            deleteSqls.put(key, query);
        }
        return query;
    }

    /**
     * Returns the smallest power of two not below len, together with its exponent, which is the
     * slot in a query row. Traced: len 5 steps x through 2, 4 and 8, giving {8, 3}; len 1 gives
     * {1, 0}, and len 256 gives {256, 8}, the last slot.
     */
    private static int[] getQueryLengthAndPos(int len) {
        int x = 1;
        int y = 0;
        while ( x < len ) {
            x <<= 1;
            y++;
        }
        return new int[] { x, y };
    }

    /**
     * Same rounding as getQueryLengthAndPos but without the exponent; it serves delete statements,
     * whose cache is keyed by the length itself.
     */
    private static int getQueryLength(int len) {
        int x = 1;
        while ( x < len ) {
            x <<= 1;
        }
        return x;
    }

    /**
     * Counts the binary digits of x by shifting right until zero; for 256 that takes 9 shifts.
     */
    private static int getQueryArraySize(int x) {
        int y = 0;
        while ( x > 0 ) {
            x >>= 1;
            y++;
        }
        return y;
    }

    /**
     * Returns the cached SQL for query queryIndex at slot pos, building it on first use; len must
     * equal 2^pos so the placeholder count matches the padded bind array. An Info that also
     * implements UnionInfo gets each of its parts extended with " and ( condition )", and the
     * parts are joined by SqlDialectCls.buildSqlUnionAll; its appendQueryPrefix is not used.
     * Otherwise the text is the prefix, a space if the prefix is non-empty, and then "where (
     * condition )".
     */
    private static String getQuery(SingleKeyInfo info, int queryIndex, int len, int pos) {
        String query = queries[queryIndex][pos];
        if ( query == null ) {
            if ( info instanceof UnionInfo ) {
                String[] queryParts = ((UnionInfo) info).getQueryParts();
                String[] fullQueryParts = new String[queryParts.length];
                for ( int i = 0; i < queryParts.length; i++ ) {
                    StringBuffer buf = new StringBuffer(queryParts[i].length() + 256);
                    buf.append(queryParts[i]);
                    buf.append(" and ( ");
                    appendCondition(info, len, buf);
                    buf.append(" )");
                    fullQueryParts[i] = buf.toString();
                }
                query = SqlDialectCls.buildSqlUnionAll(fullQueryParts);
            } else {
                StringBuffer buf = new StringBuffer(256);
                info.appendQueryPrefix(buf);
                if ( buf.length() > 0 ) {
                    buf.append(" ");
                }
                buf.append("where ( ");
                appendCondition(info, len, buf);
                buf.append(" )");
                query = buf.toString();
            }
            queries[queryIndex][pos] = query;
        }
        return query;
    }

    /**
     * Pair version of getQuery, with the same caching and union handling; the condition names both
     * key columns.
     */
    private static String getQuery(KeyPairInfo info, int queryIndex, int len, int pos) {
        String query = queries[queryIndex][pos];
        if ( query == null ) {
            if ( info instanceof UnionInfo ) {
                String[] queryParts = ((UnionInfo) info).getQueryParts();
                String[] fullQueryParts = new String[queryParts.length];
                for ( int i = 0; i < queryParts.length; i++ ) {
                    StringBuffer buf = new StringBuffer(queryParts[i].length() + 256);
                    buf.append(queryParts[i]);
                    buf.append(" and ( ");
                    appendCondition(info, len, buf);
                    buf.append(" )");
                    fullQueryParts[i] = buf.toString();
                }
                query = SqlDialectCls.buildSqlUnionAll(fullQueryParts);
            } else {
                StringBuffer buf = new StringBuffer(256);
                info.appendQueryPrefix(buf);
                if ( buf.length() > 0 ) {
                    buf.append(" ");
                }
                buf.append("where ( ");
                appendCondition(info, len, buf);
                buf.append(" )");
                query = buf.toString();
            }
            queries[queryIndex][pos] = query;
        }
        return query;
    }

    /**
     * Sequence version of getQuery, with the same caching and union handling; the condition covers
     * every key column.
     */
    private static String getQuery(KeySequenceInfo info, int queryIndex, int len, int pos) {
        String query = queries[queryIndex][pos];
        if ( query == null ) {
            if ( info instanceof UnionInfo ) {
                String[] queryParts = ((UnionInfo) info).getQueryParts();
                String[] fullQueryParts = new String[queryParts.length];
                for ( int i = 0; i < queryParts.length; i++ ) {
                    StringBuffer buf = new StringBuffer(queryParts[i].length() + 256);
                    buf.append(queryParts[i]);
                    buf.append(" and ( ");
                    appendCondition(info, len, buf);
                    buf.append(" )");
                    fullQueryParts[i] = buf.toString();
                }
                query = SqlDialectCls.buildSqlUnionAll(fullQueryParts);
            } else {
                StringBuffer buf = new StringBuffer(256);
                info.appendQueryPrefix(buf);
                if ( buf.length() > 0 ) {
                    buf.append(" ");
                }
                buf.append("where ( ");
                appendCondition(info, len, buf);
                buf.append(" )");
                query = buf.toString();
            }
            queries[queryIndex][pos] = query;
        }
        return query;
    }

    /**
     * A single key uses "column = ?"; larger sizes use the dialect's list condition, which
     * receives the placeholder count and the key column.
     */
    private static void appendCondition(SingleKeyInfo info, int len, StringBuffer buf) {
        String queryKey = info.getQueryKey();
        if ( len == 1 ) {
            buf.append(queryKey + " = ?");
        } else {
            SqlDialect dialect = info.getDialect();
            dialect.buildWhereListCondition(buf, len, queryKey);
        }
    }

    /**
     * One pair gives "k1 = ? and k2 = ?"; larger sizes leave the layout to the dialect, while
     * getBindAtrs binds values as first key, then second key, for each pair.
     */
    private static void appendCondition(KeyPairInfo info, int len, StringBuffer buf) {
        String queryKey1 = info.getFirstQueryKey();
        String queryKey2 = info.getSecondQueryKey();
        if ( len == 1 ) {
            buf.append(queryKey1 + " = ? and " + queryKey2 + " = ?");
        } else {
            SqlDialect dialect = info.getDialect();
            dialect.buildWhereListCondition(buf, len, queryKey1, queryKey2);
        }
    }

    /**
     * One tuple joins "column = ?" for every key column with " and ", as in "a = ? and b = ?";
     * larger sizes go to the dialect, and values bind tuple by tuple, column by column.
     */
    private static void appendCondition(KeySequenceInfo info, int len, StringBuffer buf) {
        String[] queryKeys = info.getQueryKeys();
        if ( len == 1 ) {
            int n = queryKeys.length;
            for ( int i = 0; i < n; i++ ) {
                buf.append(queryKeys[i] + " = ?");
                if ( i < n - 1 ) {
                    buf.append(" and ");
                }
            }
        } else {
            SqlDialect dialect = info.getDialect();
            dialect.buildWhereListCondition(buf, len, queryKeys);
        }
    }

    /**
     * Runs one chunk of at most 256 keys and aligns the results with keys. Rows are indexed in a
     * HashMap by info.getKey, so if two rows share a key the later one wins, and duplicated input
     * keys all receive the same object. Padding keys never appear in res, because res has len
     * entries and only keys[0..len) are looked up.
     */
    private static Object[] queryByKeysIntern(MatchingSingleKeyInfo info, int queryIndex,
            Object[] keys, Object context) throws Exception {
        int len = keys.length;
        int[] pair = getQueryLengthAndPos(len);
        int x = pair[0];
        int pos = pair[1];
        String query = getQuery(info, queryIndex, x, pos);
        Object[] bindAtrs = getBindAtrs(x, len, keys);
        Collection result = new ArrayList();
        info.query(query, bindAtrs, context, result);
        Map map = new HashMap();
        Iterator i = result.iterator();
        while ( i.hasNext() ) {
            Object obj = i.next();
            map.put(info.getKey(obj), obj);
        }
        Object[] res = info.makeArray(len);
        for ( int i1 = 0; i1 < len; i1++ ) {
            res[i1] = map.get(keys[i1]);
        }
        return res;
    }

    /**
     * Works like queryByKeysIntern but indexes rows by an ObjPair of their two keys and looks up
     * each input pair the same way, so equals and hashCode of both parts decide the match.
     */
    private static Object[] queryByKeyPairsIntern(MatchingKeyPairInfo info, int queryIndex,
            Object[] keys1, Object[] keys2, Object context) throws Exception {
        int len = keys1.length;
        int[] pair = getQueryLengthAndPos(len);
        int x = pair[0];
        int pos = pair[1];
        String query = getQuery(info, queryIndex, x, pos);
        Object[] bindAtrs = getBindAtrs(x, len, keys1, keys2);
        Collection result = new ArrayList();
        info.query(query, bindAtrs, context, result);
        Map map = new HashMap();
        Iterator i = result.iterator();
        while ( i.hasNext() ) {
            Object obj = i.next();
            map.put(new ObjPair(info.getFirstKey(obj), info.getSecondKey(obj)), obj);
        }
        Object[] res = info.makeArray(len);
        for ( int i1 = 0; i1 < len; i1++ ) {
            res[i1] = map.get(new ObjPair(keys1[i1], keys2[i1]));
        }
        return res;
    }

    /**
     * Indexes rows by an ObjSeq wrapping the array from info.getKeys and looks up an ObjSeq for
     * each input tuple, so tuples match when Arrays.equals holds.
     */
    private static Object[] queryByKeySequencesIntern(MatchingKeySequenceInfo info, int queryIndex,
            Object[][] keys, Object context) throws Exception {
        int len = keys.length;
        int[] pair = getQueryLengthAndPos(len);
        int x = pair[0];
        int pos = pair[1];
        String query = getQuery(info, queryIndex, x, pos);
        Object[] bindAtrs = getBindAtrs(x, len, keys);
        Collection result = new ArrayList();
        info.query(query, bindAtrs, context, result);
        Map map = new HashMap();
        Iterator i = result.iterator();
        while ( i.hasNext() ) {
            Object obj = i.next();
            map.put(new ObjSeq(info.getKeys(obj)), obj);
        }
        Object[] res = info.makeArray(len);
        for ( int i1 = 0; i1 < len; i1++ ) {
            res[i1] = map.get(new ObjSeq(keys[i1]));
        }
        return res;
    }

    /**
     * Runs one chunk and lets info.query add its rows straight to the caller's collection.
     */
    private static void queryByKeysIntern(SingleKeyInfo info, int queryIndex, Object[] keys,
            Object context, Collection result) throws Exception {
        int len = keys.length;
        int[] pair = getQueryLengthAndPos(len);
        int x = pair[0];
        int pos = pair[1];
        String query = getQuery(info, queryIndex, x, pos);
        Object[] bindAtrs = getBindAtrs(x, len, keys);
        info.query(query, bindAtrs, context, result);
    }

    /**
     * Pair chunk runner; it binds 2 * x values for the x padded pairs.
     */
    private static void queryByKeyPairsIntern(KeyPairInfo info, int queryIndex, Object[] keys1,
            Object[] keys2, Object context, Collection result) throws Exception {
        int len = keys1.length;
        int[] pair = getQueryLengthAndPos(len);
        int x = pair[0];
        int pos = pair[1];
        String query = getQuery(info, queryIndex, x, pos);
        Object[] bindAtrs = getBindAtrs(x, len, keys1, keys2);
        info.query(query, bindAtrs, context, result);
    }

    /**
     * Tuple chunk runner; it binds x times the tuple length values.
     */
    private static void queryByKeySequencesIntern(KeySequenceInfo info, int queryIndex,
            Object[][] keys, Object context, Collection result) throws Exception {
        int len = keys.length;
        int[] pair = getQueryLengthAndPos(len);
        int x = pair[0];
        int pos = pair[1];
        String query = getQuery(info, queryIndex, x, pos);
        Object[] bindAtrs = getBindAtrs(x, len, keys);
        info.query(query, bindAtrs, context, result);
    }

    /**
     * Pads keys to x entries by repeating keys[0]; when len already equals x, the caller's array
     * itself is returned and bound. For example, 5 keys with x 8 yield k0..k4 followed by k0, k0,
     * k0.
     */
    private static Object[] getBindAtrs(int x, int len, Object[] keys) {
        if ( x == len ) {
            return keys;
        }
        Object[] bindAtrs = new Object[x];
        System.arraycopy(keys, 0, bindAtrs, 0, len);
        for ( int i = len; i < x; i++ ) {
            bindAtrs[i] = keys[0];
        }
        return bindAtrs;
    }

    /**
     * Interleaves the pairs as k1[0], k2[0], k1[1], k2[1], and so on, and pads the remaining x -
     * len pairs with the first pair; a new array is always made.
     */
    private static Object[] getBindAtrs(int x, int len, Object[] keys1, Object[] keys2) {
        Object[] bindAtrs = new Object[x * 2];
        for ( int i = 0; i < len; i++ ) {
            bindAtrs[2 * i] = keys1[i];
            bindAtrs[2 * i + 1] = keys2[i];
        }
        for ( int i = len; i < x; i++ ) {
            bindAtrs[2 * i] = keys1[0];
            bindAtrs[2 * i + 1] = keys2[0];
        }
        return bindAtrs;
    }

    /**
     * Flattens the tuples row by row, taking the column count n from keys[0], so every tuple needs
     * at least n values and only its first n are bound; padding repeats keys[0]. For example, two
     * tuples of 3 values with x 2 give 6 values.
     */
    private static Object[] getBindAtrs(int x, int len, Object[][] keys) {
        int n = keys[0].length;
        Object[] bindAtrs = new Object[x * n];
        for ( int i = 0; i < len; i++ ) {
            Object[] keySeq = keys[i];
            for ( int j = 0; j < n; j++ ) {
                bindAtrs[n * i + j] = keySeq[j];
            }
        }
        for ( int i = len; i < x; i++ ) {
            Object[] keySeq = keys[0];
            for ( int j = 0; j < n; j++ ) {
                bindAtrs[n * i + j] = keySeq[j];
            }
        }
        return bindAtrs;
    }

    /**
     * Composite map key for two values; both must be non-null, because equals and hashCode call
     * methods on them.
     */
    private static class ObjPair {
        Object first;

        Object second;

        public ObjPair(Object first, Object second) {
            this.first = first;
            this.second = second;
        }

        @Override
        public boolean equals(Object obj) {
            if ( !(obj instanceof ObjPair) ) {
                return false;
            }
            ObjPair other = (ObjPair) obj;
            return first.equals(other.first) && second.equals(other.second);
        }

        @Override
        public int hashCode() {
            return 31 * first.hashCode() + second.hashCode();
        }

        @Override
        public String toString() {
            return "(" + this.first + "," + this.second + ")";
        }
    }

    /**
     * Map key wrapping a tuple array, compared element by element; the array is held rather than
     * copied, so changing it after insertion changes the key.
     */
    private static class ObjSeq {
        Object[] seq;

        public ObjSeq(Object[] seq) {
            this.seq = seq;
        }

        @Override
        public boolean equals(Object obj) {
            if ( !(obj instanceof ObjSeq) ) {
                return false;
            }
            ObjSeq other = (ObjSeq) obj;
            return Arrays.equals(this.seq, other.seq);
        }

        @Override
        public int hashCode() {
            int h = 1;
            for ( int i = 0; i < seq.length; i++ ) {
                // Uses the same formula as Arrays.hashCode for non-null elements, so equal tuples
                // hash equally; a null element throws here.
                h = 31 * h + seq[i].hashCode();
            }
            return h;
        }

        @Override
        public String toString() {
            return Arrays.toString(this.seq);
        }
    }

    /**
     * Supplies the start of the SQL, the dialect for list conditions, and the execution step,
     * which binds bindAtrs in order and adds result objects to result; context passes through from
     * the public methods untouched.
     */
    public static interface Info {
        void appendQueryPrefix(StringBuffer buf);

        SqlDialect getDialect();

        void query(String query, Object[] bindAtrs, Object context, Collection result)
                throws Exception;
    }

    /**
     * Info for one key column, named by getQueryKey.
     */
    public static interface SingleKeyInfo extends Info {
        String getQueryKey();
    }

    /**
     * Info for two key columns; values bind in first, second order.
     */
    public static interface KeyPairInfo extends Info {
        String getFirstQueryKey();

        String getSecondQueryKey();
    }

    /**
     * Info whose key spans several columns, given in the order that tuple values are bound.
     */
    public static interface KeySequenceInfo extends Info {
        String[] getQueryKeys();
    }

    /**
     * Not an Info itself; an Info that also implements it has its SQL built as a UNION ALL of
     * these parts, each of which must accept an appended " and ( ... )".
     */
    public static interface UnionInfo {
        String[] getQueryParts();
    }

    /**
     * Adds what positional matching needs: getKey extracts from a result object the value compared
     * with the input key, and makeArray creates the returned array, including the empty one.
     */
    public static interface MatchingSingleKeyInfo extends SingleKeyInfo {
        Object getKey(Object obj);

        Object[] makeArray(int len);
    }

    /**
     * Pair matching: the two extracted keys are compared, as an ObjPair, with the input pair.
     */
    public static interface MatchingKeyPairInfo extends KeyPairInfo {
        Object getFirstKey(Object obj);

        Object getSecondKey(Object obj);

        Object[] makeArray(int len);
    }

    /**
     * getKeys must return values in the same column order as the input tuples, since the two are
     * compared with Arrays.equals.
     */
    public static interface MatchingKeySequenceInfo extends KeySequenceInfo {
        Object[] getKeys(Object obj);

        Object[] makeArray(int len);
    }
}
