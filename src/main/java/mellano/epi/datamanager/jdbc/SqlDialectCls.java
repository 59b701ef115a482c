/*
 * Builds SQL text for delete, insert, select, update and increment statements by appending to a
 * caller's StringBuffer, with "?" placeholders whose binding order follows the order of the
 * attribute arrays. Table names go through getTableName, which applies TableNameReplacement. The
 * insert builder instead reads obj.getTableName() directly and may prepend an inlined PARTITIONER
 * value. WHERE clauses come either from key attribute arrays or from a recursive walk over a
 * QueryNode tree, which inlines most values and collects date values as bind parameters. The class
 * also splits and joins UNION ALL queries and gives concrete dialects defaults: no locking, no
 * retries, no paging support.
 */
package mellano.epi.datamanager.jdbc;

import mellano.epi.datamanager.DataMap;
import mellano.epi.datamanager.DataStore;
import mellano.epi.datamanager.Intermediate;
import mellano.epi.datamanager.PagingQuery;
import mellano.epi.datamanager.QueryConfiguration;
import mellano.epi.datamanager.Side;
import mellano.epi.datamanager.query.ExpressionInfo;
import mellano.epi.datamanager.query.QueryExpressionType;
import mellano.epi.datamanager.query.QueryNode;
import mellano.epi.datamanager.query.QueryOperator;
import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.error.EpiUnsupportedOperationException;
import mellano.epi.reflect.Attribute;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public abstract class SqlDialectCls implements SqlDialect {

    /**
     * Keyword fragments carry their own surrounding spaces, so builders can append them directly
     * after a name.
     */
    private static final String whereCN = " where ";
    private static final String equalQuestionCN = "=?";
    private static final String commaSpaceCN = ", ";
    private static final String fromCN = " from ";
    private static final String selectCN = "select ";
    private static final String andCN = " AND ";
    private static final String equalCN = " = ";
    private static final String plusQuestionCN = " + ? ";
    private static final String dotCN = ".";
    private static final String unionCN = "union";
    private static final String unionAllCN = "union all";

    /**
     * Produces "delete from T where K1=? AND K2=?"; cons must hold at least one attribute, and its
     * values are bound in cons order.
     */
    public static void buildDeleteStatement(StringBuffer stmt, JdbcIntermediate obj,
                                            Attribute[] cons) {
        stmt.append("delete from ");
        stmt.append(getTableName(obj));
        buildWhereExpression(stmt, obj, cons);
    }

    /**
     * For attributes [a, b] and a partitioner string, this yields "insert into T ( PARTITIONER, A,
     * B) values ( <partitioner>, ?, ?)". The partitioner value is inlined, so the count of "?"
     * always equals attributes.length.
     */
    public static void buildInsertStatement(StringBuffer stmt, JdbcIntermediate obj,
                                            Attribute[] attributes) {
        stmt.append("insert into ");
        stmt.append(obj.getTableName());
        stmt.append(" ( ");

        String dateStr = null;
        // The PARTITIONER column is added only while replacement is on and the init string is
        // non-null; the values section below checks the same two conditions so columns and values
        // stay aligned.
        if (TableNameReplacement.amReplacingCN) {
            dateStr = TableNameReplacement.jdbcIntermed2partitionerInitStr(obj);
            if (dateStr != null) {
                stmt.append("PARTITIONER, ");
            }
        }

        // attributes must be non-empty; the first name is written without a leading comma.
        stmt.append(obj.getColumnName(attributes[0]));
        for (int i = 1; i < attributes.length; i++) {
            stmt.append(commaSpaceCN);
            stmt.append(obj.getColumnName(attributes[i]));
        }
        stmt.append(") values ( ");

        if (TableNameReplacement.amReplacingCN && dateStr != null) {
            stmt.append(dateStr);
            stmt.append(commaSpaceCN);
        }

        stmt.append('?');
        for (int i = 1; i < attributes.length; i++) {
            stmt.append(", ?");
        }
        stmt.append(')');
    }

    public static void buildSelectStatement(StringBuffer stmt, JdbcIntermediate obj,
                                            Attribute[] attributes, Attribute[] cons) {
        StringBuffer whereBuf = new StringBuffer();
        buildWhereExpression(whereBuf, obj, cons);
        buildSelectStatement(stmt, obj, attributes, whereBuf);
    }

    /**
     * The WHERE clause repeats the key condition once per object, but the table and column names
     * come from objs[0] alone.
     */
    public static void buildSelectStatement(StringBuffer stmt, Intermediate[] objs,
                                            Attribute[] attributes, Attribute[] cons) {
        StringBuffer whereBuf = new StringBuffer();
        buildWhereExpression(whereBuf, objs, cons);
        buildSelectStatement(stmt, (JdbcIntermediate)objs[0], attributes, whereBuf);
    }

    /**
     * Columns come before the WHERE clause, and date values from the query tree are appended to
     * pstmtObjs in the order their "?" marks appear.
     */
    public static void buildSelectStatement(StringBuffer stmt, JdbcIntermediate obj,
                                            Attribute[] attributes, QueryNode query, List pstmtObjs) {
        stmt.append(selectCN);
        stmt.append(obj.getColumnName(attributes[0]));
        for (int i = 1; i < attributes.length; i++) {
            stmt.append(commaSpaceCN);
            stmt.append(obj.getColumnName(attributes[i]));
        }
        stmt.append(fromCN);
        stmt.append(getTableName(obj));
        if (query != null) {
            buildWhereExpression(stmt, obj, query, pstmtObjs);
        }
    }

    public static void buildSelectStatement(StringBuffer stmt, JdbcIntermediate obj,
                                            Attribute[] attributes, StringBuffer where) {
        stmt.append(selectCN);
        stmt.append(obj.getColumnName(attributes[0]));
        for (int i = 1; i < attributes.length; i++) {
            stmt.append(commaSpaceCN);
            stmt.append(obj.getColumnName(attributes[i]));
        }
        stmt.append(fromCN);
        stmt.append(getTableName(obj));
        // A null where yields a bare "select ... from T", which the overload with a parameters
        // list extends.
        if (where != null) {
            stmt.append(where);
        }
    }

    /**
     * For T1 with columns [a, b] and T2 with [c], this yields "select T1.A, T1.B, T2.C from T1,
     * T2" followed by where. Any join condition must be supplied in where.
     */
    public static void buildSelectStatement(StringBuffer stmt, JdbcIntermediate[] objArray,
                                            Attribute[][] attributesArray, StringBuffer where) {
        String[] tables = new String[objArray.length];
        for (int i = 0; i < tables.length; i++) {
            tables[i] = getTableName(objArray[i]);
        }
        stmt.append(selectCN);
        for (int i = 0; i < objArray.length; i++) {
            for (int j = 0; j < attributesArray[i].length; j++) {
                // i + j is zero only for the first column of the first table, which is the one
                // column written without a comma.
                if (i + j > 0) {
                    stmt.append(commaSpaceCN);
                }
                stmt.append(tables[i]);
                stmt.append(dotCN);
                stmt.append(objArray[i].getColumnName(attributesArray[i][j]));
            }
        }
        stmt.append(fromCN);
        for (int i = 0; i < objArray.length; i++) {
            if (i > 0) {
                stmt.append(commaSpaceCN);
            }
            stmt.append(tables[i]);
        }
        if (where != null) {
            stmt.append(where);
        }
    }

    /**
     * The WHERE clause is appended after a select with no where part; null-valued keys become "is
     * null" and are left out of parameters.
     */
    public static void buildSelectStatement(StringBuffer stmt, JdbcIntermediate obj,
                                            Attribute[] attributes, Attribute[] cons,
                                            List parameters) {
        StringBuffer nullWhereBuf = null;
        buildSelectStatement(stmt, obj, attributes, nullWhereBuf);
        buildWhereExpression(stmt, obj, cons, parameters);
    }

    /**
     * Produces "update T set <setClause> where ( <cond>) AND K1=? AND K2=?"; setClause and cond
     * are inserted verbatim, and only the key values are bound.
     */
    public static void
            buildSetConditionalStatement(StringBuffer stmt, JdbcIntermediate jdbc,
                                         Attribute[] cons, String setClause, String cond) {
        stmt.append("update ");
        stmt.append(getTableName(jdbc));
        stmt.append(" set ");
        stmt.append(setClause);
        stmt.append(whereCN);
        stmt.append("( ");
        stmt.append(cond);
        stmt.append(")");
        stmt.append(andCN);
        stmt.append(jdbc.getColumnName(cons[0]));
        stmt.append(equalQuestionCN);
        for (int i = 1; i < cons.length; i++) {
            stmt.append(andCN);
            stmt.append(jdbc.getColumnName(cons[i]));
            stmt.append(equalQuestionCN);
        }
    }

    /**
     * Set placeholders come before the key placeholders, so values are bound as all attributes
     * first, then all cons.
     */
    public static void buildUpdateStatement(StringBuffer stmt, JdbcIntermediate obj,
                                            Attribute[] attributes, Attribute[] cons) {
        stmt.append("update ");
        stmt.append(getTableName(obj));
        stmt.append(" set ");
        stmt.append(obj.getColumnName(attributes[0]));
        stmt.append(equalQuestionCN);
        for (int i = 1; i < attributes.length; i++) {
            stmt.append(commaSpaceCN);
            stmt.append(obj.getColumnName(attributes[i]));
            stmt.append(equalQuestionCN);
        }
        buildWhereExpression(stmt, obj, cons);
    }

    /**
     * For incrAtrs [c, d], this yields "update T set C = C + ? , D = D + ?  where K=?"; each bound
     * value is a delta added to the stored value.
     */
    public static void buildUpdateStatementForIncr(StringBuffer stmt, JdbcIntermediate jdbc,
                                                   Attribute[] incrAtrs, Attribute[] cons) {
        stmt.append("update ");
        stmt.append(getTableName(jdbc));
        stmt.append(" set ");
        stmt.append(jdbc.getColumnName(incrAtrs[0]));
        stmt.append(equalCN);
        stmt.append(jdbc.getColumnName(incrAtrs[0]));
        stmt.append(plusQuestionCN);
        for (int i = 1; i < incrAtrs.length; i++) {
            stmt.append(commaSpaceCN);
            stmt.append(jdbc.getColumnName(incrAtrs[i]));
            stmt.append(equalCN);
            stmt.append(jdbc.getColumnName(incrAtrs[i]));
            stmt.append(" + ? ");
        }
        buildWhereExpression(stmt, jdbc, cons);
    }

    public static void
            buildWhereExpression(StringBuffer where, JdbcIntermediate obj, QueryNode cons,
                                 List pstmtObjs) {
        where.append(whereCN);
        buildWhereExpressionRecurse(where, obj, cons, pstmtObjs);
    }

    /**
     * @return table name taken from the ObjectInfo, replaced if there's a partitioning replacement in the
     *         name
     * @see TableNameReplacement#jdbcIntermed2replacementName
     */
    public static String getTableName(JdbcIntermediate obj) {
        return TableNameReplacement.jdbcIntermed2replacementName(obj);
    }

    /**
     * Every key is compared with "=?", so null key values are not matched by this form; cons must
     * be non-empty.
     */
    protected static void
            buildWhereExpression(StringBuffer where, JdbcIntermediate obj, Attribute[] cons) {
        where.append(whereCN);
        where.append(obj.getColumnName(cons[0]));
        where.append(equalQuestionCN);
        for (int i = 1; i < cons.length; i++) {
            where.append(andCN);
            where.append(obj.getColumnName(cons[i]));
            where.append(equalQuestionCN);
        }
    }

    /**
     * For cons [a, b] where b is null on obj, this yields " where A=? AND B is null" with
     * parametersList [a]. The list holds only attributes that have a placeholder.
     */
    protected static void buildWhereExpression(StringBuffer where, JdbcIntermediate obj,
                                               Attribute[] cons, List parametersList) {
        where.append(whereCN);
        where.append(obj.getColumnName(cons[0]));
        if (obj.isNull(cons[0])) {
            where.append(" is null");
        }
        else {
            where.append(equalQuestionCN);
            parametersList.add(cons[0]);
        }
        for (int i = 1; i < cons.length; i++) {
            where.append(andCN);
            where.append(obj.getColumnName(cons[i]));
            if (obj.isNull(cons[i])) {
                where.append(" is null");
            }
            else {
                where.append(equalQuestionCN);
                parametersList.add(cons[i]);
            }
        }
    }

    /**
     * With two objects and cons [k], this yields " where ( K=? ) OR ( K=?)". The caller binds each
     * object's key values in object order.
     */
    protected static void
            buildWhereExpression(StringBuffer where, Intermediate[] objs, Attribute[] cons) {
        where.append(whereCN);
        for (int k = 0; k < objs.length; k++) {

            where.append("( ");
            where.append(((JdbcIntermediate)objs[0]).getColumnName(cons[0]));
            where.append(equalQuestionCN);
            for (int i = 1; i < cons.length; i++) {
                where.append(andCN);
                where.append(((JdbcIntermediate)objs[0]).getColumnName(cons[i]));
                where.append(equalQuestionCN);
            }
            if (k + 1 == objs.length) {
                where.append(")");
                break;
            }
            else {
                where.append(" ) OR ");
            }
        }

    }

    /**
     * Operator nodes write NOT before their operand and other operators between their two
     * operands; leaf nodes write a column name, a value or a "?".
     */
    protected static void buildWhereExpressionRecurse(StringBuffer where, JdbcIntermediate obj,
                                                      QueryNode cons, List pstmtObjs) {
        switch (cons.getExprInfo().getType()) {
            case QueryExpressionType.operatorEnumValCN:
                int operId = cons.getExprInfo().getId();

                // NOT is written first and skipped after the left operand; any other operator is
                // written between the operands.
                if (operId == QueryOperator.notEnumValCN) {
                    where.append(cons.getExprInfo().getExpression());
                }

                boolean subExpr = false;
                QueryNode leftNode = cons.getLeftNode();
                // Without a left child, an operator node writes nothing more than a NOT prefix,
                // and its right child is skipped.
                if (leftNode != null) {
                    // The left operand is put in parentheses if it is any operator other than NOT,
                    // or a NOT whose own operand is an operator. So a AND b becomes "( A = 1 ) AND
                    // ( B = 2 )", while a NOT applied to a field is left bare.
                    if (leftNode.getExprInfo().getType() == QueryExpressionType.operatorEnumValCN) {
                        if (leftNode.getExprInfo().getId() == QueryOperator.notEnumValCN) {
                            // A NOT node must have a left child here, or this call fails on null.
                            subExpr = leftNode.getLeftNode().getExprInfo().getType() == QueryExpressionType.operatorEnumValCN;
                        }
                        else {
                            subExpr = true;
                        }
                    }

                    if (subExpr) {
                        where.append("( ");
                        buildWhereExpressionRecurse(where, obj, cons.getLeftNode(), pstmtObjs);
                        where.append(" )");
                    }
                    else {
                        buildWhereExpressionRecurse(where, obj, cons.getLeftNode(), pstmtObjs);
                    }

                    if (operId != QueryOperator.notEnumValCN) {
                        where.append(" ");
                        where.append(cons.getExprInfo().getExpression()).append(" ");
                    }

                    if (cons.getRightNode() != null) {

                        // A right operand is put in parentheses only when it is an operator other
                        // than NOT.
                        if (cons.getRightNode().getExprInfo().getType() == QueryExpressionType.operatorEnumValCN
                                && cons.getRightNode().getExprInfo().getId() != QueryOperator.notEnumValCN) {
                            where.append("( ");
                            buildWhereExpressionRecurse(where, obj, cons.getRightNode(), pstmtObjs);
                            where.append(" )");
                        }
                        else {
                            buildWhereExpressionRecurse(where, obj, cons.getRightNode(), pstmtObjs);
                        }
                    }
                }

                break;
            case QueryExpressionType.fieldEnumValCN:
                where.append(obj.getColumnName(cons.getExprInfo().getAttribute()));
                break;
            // A pk_value node reads its attribute and value from its left child; a string node
            // uses its own info.
            case QueryExpressionType.pk_valueEnumValCN:
            case QueryExpressionType.stringEnumValCN: {
                ExpressionInfo exprInfo = cons.getExprInfo();
                if (exprInfo.getType() == QueryExpressionType.pk_valueEnumValCN) {
                    exprInfo = cons.getLeftNode().getExprInfo();
                }
                Attribute attrib = exprInfo.getAttribute();
                boolean literal = false;
                // Primitives other than char, and boxed Boolean and numeric types, are written
                // verbatim. Everything else, Character included, is quoted with embedded quotes
                // doubled, so O'Brien becomes 'O''Brien'.
                if (attrib.getType().isPrimitive()) {
                    if (!attrib.getType().equals(char.class)) {
                        literal = true;
                    }
                }
                else if (attrib.getType().equals(Boolean.class)
                        || attrib.getType().equals(Byte.class) || attrib.getType().equals(Short.class)
                        || attrib.getType().equals(Integer.class)
                        || attrib.getType().equals(Long.class) || attrib.getType().equals(Float.class)
                        || attrib.getType().equals(Double.class)) {
                    literal = true;
                }
                if (!literal) {
                    where.append("'");
                    where.append(String.valueOf(exprInfo.getExpression()).replace("'", "''"));
                    where.append("'");
                }
                else {
                    where.append(exprInfo.getExpression());
                }
                break;
            }

            case QueryExpressionType.constantEnumValCN:
                where.append(cons.getExprInfo().getExpression());
                break;
            // Dates are never inlined; the ExpressionInfo is queued in pstmtObjs for binding at
            // this "?".
            case QueryExpressionType.dateEnumValCN:
                pstmtObjs.add(cons.getExprInfo());
                where.append("?");
                // Expression types not handled by any case append nothing.
                break;
        }
    }

    @Override
    public int getMaxStrLenIntoClobConcat() {
        return 4000;
    }

    /**
     * For len 2 and field F this yields "( F = ? ) or ( F = ? )"; len 0 appends nothing.
     */
    @Override
    public void buildWhereListCondition(StringBuffer buffer, int len, String field) {
        for (int i = 0; i < len; i++) {
            buffer.append("( ").append(field).append(" = ? )");
            if (i < len - 1) {
                buffer.append(" or ");
            }
        }
    }

    @Override
    public void buildWhereListCondition(StringBuffer buffer, int len, String field1, String field2) {
        for (int i = 0; i < len; i++) {
            buffer.append("( ").append(field1).append(" = ? and ").append(field2)
                    .append(" = ? )");
            if (i < len - 1) {
                buffer.append(" or ");
            }
        }
    }

    @Override
    public void buildWhereListCondition(StringBuffer buffer, int len, String[] fields) {
        int n = fields.length;

        for (int i = 0; i < len; i++) {
            buffer.append("( ");
            for (int j = 0; j < n; j++) {
                buffer.append(fields[j]).append(" = ?");
                if (j < n - 1) {
                    buffer.append(" and ");
                }
            }
            buffer.append(" )");

            if (i < len - 1) {
                buffer.append(" or ");
            }
        }
    }

    @Override
    public void cleanupConnection(Connection conn) {}

    @Override
    public String markTimestampParameter(String query, int index) {
        return query;
    }

    @Override
    public Object convertToDatabaseTimestamp(long timestamp) {
        return new Timestamp(timestamp);
    }

    // sets the TIMESTAMP parameter directly as a Timestamp
    @Override
    public void setTimestampParameter(PreparedStatement pstmt, int paramIdx, long timestamp)
            throws SQLException {
        pstmt.setTimestamp(paramIdx, new Timestamp(timestamp));
    }

    @Override
    public void addHints(StringBuffer sqlBuffer, String[] hint) {
        // Generic dialects reject hints; only overriding dialects accept them.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean lockObjsOnWrite() {
        return false;
    }

    @Override
    public boolean lockTables() {
        return false;
    }

    @Override
    public boolean sortObjsOnWrite() {
        return false;
    }

    @Override
    public boolean isTransactionRetriable(Exception ex, boolean sideTransaction) {
        return false;
    }

    @Override
    public String getLockTableStatement(String tableName) {
        return null;
    }

    @Override
    public boolean isUpdateRetriable(Exception e) {
        return false;
    }

    /**
     * Builds the UNION ALL query out of given array of SELECT queries.
     */
    public static String buildSqlUnionAll(String[] queryParts) {
        if (queryParts.length == 1) {
            return queryParts[0];
        }
        // The capacity guess assumes parts about as long as the first, plus room for each
        // separator.
        StringBuffer buf = new StringBuffer(queryParts.length * (queryParts[0].length() + 64));
        for (int i = 0; i < queryParts.length; i++) {
            buf.append(queryParts[i]);
            if (i < queryParts.length - 1) {
                // For ["select a from t", "select b from u"], the result is "select a from
                // t\nunion all\nselect b from u".
                buf.append('\n');
                buf.append(unionAllCN);
                buf.append('\n');
            }
        }
        return buf.toString();
    }

    /**
     * Splits the UNION ALL query into array of individual SELECT queries.
     */
    public static String[] splitSqlUnion(String query) {
        // Searches run on a lowercased copy, while parts are cut from the original string so their
        // case is kept.
        String queryL = query.toLowerCase();
        if (queryL.indexOf(unionCN) < 0) {
            return new String[] { query };
        }

        List queryParts = new ArrayList();

        int len = query.length();
        int x = 0;
        while (x < len) // find all data between 'union all' and 'select'
        {
            // Fewer than "select ".length() characters left after the start of a part means no
            // complete part can follow, so the split fails.
            if (x + selectCN.length() >= len) {
                throw new EpiIllegalArgumentException(Msg.def.get(Msg.errFailedToSplitSqlUnionCN, query));
            }
            // Searching from x + 7 skips the current part's own "select ", so y finds the start of
            // the next part.
            int y = queryL.indexOf(selectCN, x + selectCN.length());
            String part = null;
            int z;
            if (y > 0) {
                // For "select a from t union all select b from u", y is 26 and z is 16, so the
                // first part is "select a from t" and the next scan starts at 26. A later "select
                // " with no "union" before it, such as a subquery, makes z < x and fails the
                // split.
                z = queryL.lastIndexOf(unionCN, y);
                if (z < x) {
                    throw new EpiIllegalArgumentException(Msg.def.get(Msg.errFailedToSplitSqlUnionCN, query));
                }
            }
            else {
                // With no further "select ", the rest of the query is the final part.
                y = len;
                z = len;
            }
            part = query.substring(x, z);
            part = part.trim();
            queryParts.add(part);
            x = y;
        }

        if (queryParts.isEmpty()) {
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.errFailedToSplitSqlUnionCN, query));
        }
        return (String[])queryParts.toArray(new String[queryParts.size()]);
    }

    @Override
    public <T> PagingQuery<T> createPagingQuery(QueryConfiguration queryConf, DataStore dataStore,
            DataMap dataMap, Attribute[] atrs, Side side, String origQuery, Serializable[] bindValue) {
        // Paging needs dialect-specific SQL, so the generic class rejects it and names the DbType
        // in the message.
        throw new EpiUnsupportedOperationException(Msg.def.get(Msg.errUnsupportedPagingQueryCN,
                getDbType().toString()));
    }

    @Override
    public void writeState(PagingQuery<?> pagingQuery, ObjectOutputStream out) {
        throw new EpiUnsupportedOperationException(Msg.def.get(Msg.errUnsupportedPagingQueryCN,
                getDbType().toString()));
    }

    @Override
    public <T> PagingQuery<T> readFromState(ObjectInputStream in, QueryConfiguration queryConf,
            DataStore dataStore, DataMap dataMap, Attribute[] atrs, Side side, String origQuery) {
        throw new EpiUnsupportedOperationException(Msg.def.get(Msg.errUnsupportedPagingQueryCN,
                getDbType().toString()));
    }

    /**
     * For a table name of "Orders, Items", this returns ["orders", "items"]; a single name gives a
     * one-element array.
     */
    static String[] getTables(JdbcIntermediate jdbc) {
        String tableString = getTableName(jdbc);

        String[] parts = tableString.split(",");

        for (int i = 0; i < parts.length; i++) {
            parts[i] = parts[i].trim().toLowerCase();
        }
        return parts;
    }
}
