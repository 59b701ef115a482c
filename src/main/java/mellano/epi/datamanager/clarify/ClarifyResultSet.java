/*
 * Presents Clarify data through the JDBC ResultSet interface so that callers can read column
 * values by position. ClarifyResultSet forwards its index-based getters to a ClarifyDataAccess,
 * which has two implementations. BoDataAccess reads named values from a Generic object through an
 * Attribute array. SqlExecAccess reads positional values from an SqlExec result at a row chosen
 * with setRowNum. Each access object keeps a flag saying whether the last value read was null, and
 * ClarifyResultSet.wasNull reports it, so wasNull must be called right after the getter it refers
 * to. Zero in a key or foreign-key field is reported as null, empty strings become null, and Util
 * does the shared type conversion.
 */
package mellano.epi.datamanager.clarify;

import mellano.epi.reflect.Attribute;

import com.clarify.cbo.BoUtil;
import com.clarify.cbo.Fields;
import com.clarify.cbo.Generic;
import com.clarify.cbo.SqlExec;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.NClob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;

/**
 * JDBC ResultSet view over a ClarifyDataAccess source.
 * Only the column-index getters are supported; the other methods throw
 * UnsupportedOperationException.
 */
public class ClarifyResultSet implements ResultSet {

  /**
   * Source of every supported value and of the wasNull flag. It can only be assigned through a
   * constructor that takes it, because no setter replaces it later.
   */
  private ClarifyDataAccess data = null;

  /**
   * Column descriptors offered to callers through getAttributes and setAttributes. The getters in
   * this class do not read this array; each access object looks columns up in its own array.
   */
  private Attribute[] attributes = null;

  /**
   * Leaves data and attributes null, so the delegating getters have no source until an instance is
   * built with one of the other constructors.
   */
  public ClarifyResultSet() {
  }

  /**
   * Sets attributes to null explicitly. Column lookups still work because the access object
   * carries its own attribute array.
   */
  public ClarifyResultSet(ClarifyDataAccess data) {
    this.data = data;
    this.attributes = null;
  }

  /**
   * The array given here is only kept for getAttributes. It need not be the same array the access
   * object was built with, because lookups go through the access object's copy of the reference.
   */
  public ClarifyResultSet(ClarifyDataAccess data, Attribute[] attributes) {
    this.data = data;
    this.attributes = attributes;
  }

  /**
   * Returns the same access object that the getters use. Reads made through it directly also
   * change the flag that wasNull reports here.
   */
  public ClarifyDataAccess getData() {
    return data;
  }

  public Attribute[] getAttributes() {
    return attributes;
  }

  /**
   * Replaces only the array this view exposes. The access object's own attribute array, which
   * drives column lookups, is left unchanged.
   */
  public void setAttributes(Attribute[] attributes) {
    this.attributes = attributes;
  }

  /**
   * Throws the unchecked UnsupportedOperationException, which is outside the declared
   * SQLException, so a loop such as while (rs.next()) fails on its first call. Advancing rows is
   * done on the access object instead, for example through SqlExecAccess.setRowNum.
   */
  public boolean next() throws SQLException {
    throw new UnsupportedOperationException("Method next() not yet implemented.");
  }

  /**
   * Also throws UnsupportedOperationException, so wrapping this object in try-with-resources
   * raises that exception when the block exits. No resource is released here.
   */
  public void close() throws SQLException {
    throw new UnsupportedOperationException("Method close() not yet implemented.");
  }

  /**
   * Reports the flag left by the most recent getter on data, not a flag of this view. Any read
   * made through the same access object in between, even from another view, changes the answer.
   * For that reason wasNull must directly follow the getter it refers to.
   */
  public boolean wasNull() throws SQLException {
    return data.wasNull();
  }

  /**
   * Passes columnIndex on unchanged. Both access objects treat it as a zero-based position in
   * their attributes array, so index 0 reads the first attribute and not the JDBC-style column 1.
   * A null value, an empty string or a zero key comes back as null.
   */
  public String getString(int columnIndex) throws SQLException {
    return data.getString(columnIndex);
  }

  /**
   * A null value comes back as false, so only wasNull tells a stored false apart from a missing
   * value.
   */
  public boolean getBoolean(int columnIndex) throws SQLException {
    return data.getBoolean(columnIndex);
  }

  /**
   * Narrowing happens in the access object. For example, a stored 300 comes back as 44 because
   * only the low eight bits are kept.
   */
  public byte getByte(int columnIndex) throws SQLException {
    return data.getByte(columnIndex);
  }

  public short getShort(int columnIndex) throws SQLException {
    return data.getShort(columnIndex);
  }

  /**
   * A zero in a key or foreign-key field comes back as 0 with wasNull true. A zero in any other
   * field comes back as 0 with wasNull false.
   */
  public int getInt(int columnIndex) throws SQLException {
    return data.getInt(columnIndex);
  }

  /**
   * Follows the same rule as getInt, where a zero key is reported as null, with the value
   * converted to a long instead of an int.
   */
  public long getLong(int columnIndex) throws SQLException {
    return data.getLong(columnIndex);
  }

  /**
   * BoDataAccess expects the stored value to be a String and parses it. SqlExecAccess accepts
   * either a Number or a string.
   */
  public float getFloat(int columnIndex) throws SQLException {
    return data.getFloat(columnIndex);
  }

  public double getDouble(int columnIndex) throws SQLException {
    return data.getDouble(columnIndex);
  }

  /**
   * The scale-taking overload throws, while the single-argument getBigDecimal(int) further down
   * delegates to data. Callers must use that overload.
   */
  public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
    throw new UnsupportedOperationException("Method getBigDecimal() not yet implemented.");
  }

  /**
   * Byte arrays, plain dates and times and the stream getters are not served by index. Of the
   * temporal types, only Timestamp is available, through getTimestamp(int).
   */
  public byte[] getBytes(int columnIndex) throws SQLException {
    throw new UnsupportedOperationException("Method getBytes() not yet implemented.");
  }

  public java.sql.Date getDate(int columnIndex) throws SQLException {
    throw new UnsupportedOperationException("Method getDate() not yet implemented.");
  }

  public java.sql.Time getTime(int columnIndex) throws SQLException {
    throw new UnsupportedOperationException("Method getTime() not yet implemented.");
  }

  /**
   * Delegates to data. A minimum-date sentinel, as judged by BoUtil.isMinDate, comes back as null
   * with wasNull true. The Calendar-taking overload further down throws instead of delegating.
   */
  public java.sql.Timestamp getTimestamp(int columnIndex) throws SQLException {
    return data.getTimestamp(columnIndex);
  }

  public java.io.InputStream getAsciiStream(int columnIndex) throws SQLException {
    throw new UnsupportedOperationException("Method getAsciiStream() not yet implemented.");
  }

  public java.io.InputStream getUnicodeStream(int columnIndex) throws SQLException {
    throw new UnsupportedOperationException("Method getUnicodeStream() not yet implemented.");
  }

  public java.io.InputStream getBinaryStream(int columnIndex) throws SQLException {
    throw new UnsupportedOperationException("Method getBinaryStream() not yet implemented.");
  }

  /**
   * Every getter that takes a column name throws. Callers have to turn names into zero-based
   * positions in the attributes order themselves, because findColumn is not available either.
   */
  public String getString(String columnName) throws SQLException {
    throw new UnsupportedOperationException("Method getString() not yet implemented.");
  }

  public boolean getBoolean(String columnName) throws SQLException {
    throw new UnsupportedOperationException("Method getBoolean() not yet implemented.");
  }

  public byte getByte(String columnName) throws SQLException {
    throw new UnsupportedOperationException("Method getByte() not yet implemented.");
  }

  public short getShort(String columnName) throws SQLException {
    throw new UnsupportedOperationException("Method getShort() not yet implemented.");
  }

  public int getInt(String columnName) throws SQLException {
    throw new UnsupportedOperationException("Method getInt() not yet implemented.");
  }

  public long getLong(String columnName) throws SQLException {
    throw new UnsupportedOperationException("Method getLong() not yet implemented.");
  }

  public float getFloat(String columnName) throws SQLException {
    throw new UnsupportedOperationException("Method getFloat() not yet implemented.");
  }

  public double getDouble(String columnName) throws SQLException {
    throw new UnsupportedOperationException("Method getDouble() not yet implemented.");
  }

  public BigDecimal getBigDecimal(String columnName, int scale) throws SQLException {
    throw new UnsupportedOperationException("Method getBigDecimal() not yet implemented.");
  }

  public byte[] getBytes(String columnName) throws SQLException {
    throw new UnsupportedOperationException("Method getBytes() not yet implemented.");
  }

  public java.sql.Date getDate(String columnName) throws SQLException {
    throw new UnsupportedOperationException("Method getDate() not yet implemented.");
  }

  public java.sql.Time getTime(String columnName) throws SQLException {
    throw new UnsupportedOperationException("Method getTime() not yet implemented.");
  }

  public java.sql.Timestamp getTimestamp(String columnName) throws SQLException {
    throw new UnsupportedOperationException("Method getTimestamp() not yet implemented.");
  }

  public java.io.InputStream getAsciiStream(String columnName) throws SQLException {
    throw new UnsupportedOperationException("Method getAsciiStream() not yet implemented.");
  }

  public java.io.InputStream getUnicodeStream(String columnName) throws SQLException {
    throw new UnsupportedOperationException("Method getUnicodeStream() not yet implemented.");
  }

  public java.io.InputStream getBinaryStream(String columnName) throws SQLException {
    throw new UnsupportedOperationException("Method getBinaryStream() not yet implemented.");
  }

  /**
   * Warnings are never collected, and both getWarnings and clearWarnings throw instead of
   * returning null or doing nothing.
   */
  public java.sql.SQLWarning getWarnings() throws SQLException {
    throw new UnsupportedOperationException("Method getWarnings() not yet implemented.");
  }

  public void clearWarnings() throws SQLException {
    throw new UnsupportedOperationException("Method clearWarnings() not yet implemented.");
  }

  public String getCursorName() throws SQLException {
    throw new UnsupportedOperationException("Method getCursorName() not yet implemented.");
  }

  /**
   * No metadata object exists. Column names and types have to come from the Attribute array
   * returned by getAttributes.
   */
  public ResultSetMetaData getMetaData() throws SQLException {
    throw new UnsupportedOperationException("Method getMetaData() not yet implemented.");
  }

  /**
   * The getObject overloads all throw, so generic mappers that read columns as Object cannot use
   * this view. They must call the typed index getters.
   */
  public Object getObject(int columnIndex) throws SQLException {
    throw new UnsupportedOperationException("Method getObject() not yet implemented.");
  }

  public Object getObject(String columnName) throws SQLException {
    throw new UnsupportedOperationException("Method getObject() not yet implemented.");
  }

  public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
    throw new UnsupportedOperationException("Method getObject() not yet implemented.");
  }

  public <T> T getObject(String columnName, Class<T> type) throws SQLException {
    throw new UnsupportedOperationException("Method getObject() not yet implemented.");
  }

  /**
   * Throws, so there is no mapping from names to the positions the index getters expect.
   */
  public int findColumn(String columnName) throws SQLException {
    throw new UnsupportedOperationException("Method findColumn() not yet implemented.");
  }

  public java.io.Reader getCharacterStream(int columnIndex) throws SQLException {
    throw new UnsupportedOperationException("Method getCharacterStream() not yet implemented.");
  }

  public java.io.Reader getCharacterStream(String columnName) throws SQLException {
    throw new UnsupportedOperationException("Method getCharacterStream() not yet implemented.");
  }

  /**
   * Delegates to data. BoDataAccess builds the value from an Integer or a String, and
   * SqlExecAccess builds it from the toString form of whatever value it reads.
   */
  public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
    return data.getBigDecimal(columnIndex);
  }

  public BigDecimal getBigDecimal(String columnName) throws SQLException {
    throw new UnsupportedOperationException("Method getBigDecimal() not yet implemented.");
  }

  /**
   * Every cursor position query and movement method from here on throws. The current row is fixed
   * by the access object, not by this view.
   */
  public boolean isBeforeFirst() throws SQLException {
    throw new UnsupportedOperationException("Method isBeforeFirst() not yet implemented.");
  }

  public boolean isAfterLast() throws SQLException {
    throw new UnsupportedOperationException("Method isAfterLast() not yet implemented.");
  }

  public boolean isFirst() throws SQLException {
    throw new UnsupportedOperationException("Method isFirst() not yet implemented.");
  }

  public boolean isLast() throws SQLException {
    throw new UnsupportedOperationException("Method isLast() not yet implemented.");
  }

  public void beforeFirst() throws SQLException {
    throw new UnsupportedOperationException("Method beforeFirst() not yet implemented.");
  }

  public void afterLast() throws SQLException {
    throw new UnsupportedOperationException("Method afterLast() not yet implemented.");
  }

  public boolean first() throws SQLException {
    throw new UnsupportedOperationException("Method first() not yet implemented.");
  }

  public boolean last() throws SQLException {
    throw new UnsupportedOperationException("Method last() not yet implemented.");
  }

  public int getRow() throws SQLException {
    throw new UnsupportedOperationException("Method getRow() not yet implemented.");
  }

  public boolean absolute(int row) throws SQLException {
    throw new UnsupportedOperationException("Method absolute() not yet implemented.");
  }

  public boolean relative(int rows) throws SQLException {
    throw new UnsupportedOperationException("Method relative() not yet implemented.");
  }

  public boolean previous() throws SQLException {
    throw new UnsupportedOperationException("Method previous() not yet implemented.");
  }

  /**
   * Fetch direction, fetch size, type and concurrency are not tracked, so these getters and
   * setters throw instead of returning defaults.
   */
  public void setFetchDirection(int direction) throws SQLException {
    throw new UnsupportedOperationException("Method setFetchDirection() not yet implemented.");
  }

  public int getFetchDirection() throws SQLException {
    throw new UnsupportedOperationException("Method getFetchDirection() not yet implemented.");
  }

  public void setFetchSize(int rows) throws SQLException {
    throw new UnsupportedOperationException("Method setFetchSize() not yet implemented.");
  }

  public int getFetchSize() throws SQLException {
    throw new UnsupportedOperationException("Method getFetchSize() not yet implemented.");
  }

  public int getType() throws SQLException {
    throw new UnsupportedOperationException("Method getType() not yet implemented.");
  }

  public int getConcurrency() throws SQLException {
    throw new UnsupportedOperationException("Method getConcurrency() not yet implemented.");
  }

  /**
   * Row change detection throws along with the update methods below, since this view never changes
   * rows.
   */
  public boolean rowUpdated() throws SQLException {
    throw new UnsupportedOperationException("Method rowUpdated() not yet implemented.");
  }

  public boolean rowInserted() throws SQLException {
    throw new UnsupportedOperationException("Method rowInserted() not yet implemented.");
  }

  public boolean rowDeleted() throws SQLException {
    throw new UnsupportedOperationException("Method rowDeleted() not yet implemented.");
  }

  /**
   * Every update, insert, delete and refresh method, whether it takes an index or a name, throws
   * UnsupportedOperationException. The view is read-only in practice.
   */
  public void updateNull(int columnIndex) throws SQLException {
    throw new UnsupportedOperationException("Method updateNull() not yet implemented.");
  }

  public void updateBoolean(int columnIndex, boolean x) throws SQLException {
    throw new UnsupportedOperationException("Method updateBoolean() not yet implemented.");
  }

  public void updateByte(int columnIndex, byte x) throws SQLException {
    throw new UnsupportedOperationException("Method updateByte() not yet implemented.");
  }

  public void updateShort(int columnIndex, short x) throws SQLException {
    throw new UnsupportedOperationException("Method updateShort() not yet implemented.");
  }

  public void updateInt(int columnIndex, int x) throws SQLException {
    throw new UnsupportedOperationException("Method updateInt() not yet implemented.");
  }

  public void updateLong(int columnIndex, long x) throws SQLException {
    throw new UnsupportedOperationException("Method updateLong() not yet implemented.");
  }

  public void updateFloat(int columnIndex, float x) throws SQLException {
    throw new UnsupportedOperationException("Method updateFloat() not yet implemented.");
  }

  public void updateDouble(int columnIndex, double x) throws SQLException {
    throw new UnsupportedOperationException("Method updateDouble() not yet implemented.");
  }

  public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException {
    throw new UnsupportedOperationException("Method updateBigDecimal() not yet implemented.");
  }

  public void updateString(int columnIndex, String x) throws SQLException {
    throw new UnsupportedOperationException("Method updateString() not yet implemented.");
  }

  public void updateBytes(int columnIndex, byte[] x) throws SQLException {
    throw new UnsupportedOperationException("Method updateBytes() not yet implemented.");
  }

  public void updateDate(int columnIndex, java.sql.Date x) throws SQLException {
    throw new UnsupportedOperationException("Method updateDate() not yet implemented.");
  }

  public void updateTime(int columnIndex, java.sql.Time x) throws SQLException {
    throw new UnsupportedOperationException("Method updateTime() not yet implemented.");
  }

  public void updateTimestamp(int columnIndex, java.sql.Timestamp x) throws SQLException {
    throw new UnsupportedOperationException("Method updateTimestamp() not yet implemented.");
  }

  public void updateAsciiStream(int columnIndex, java.io.InputStream x,int length) throws SQLException {
    throw new UnsupportedOperationException("Method updateAsciiStream() not yet implemented.");
  }

  public void updateBinaryStream(int columnIndex, java.io.InputStream x,int length) throws SQLException {
    throw new UnsupportedOperationException("Method updateBinaryStream() not yet implemented.");
  }

  public void updateCharacterStream(int columnIndex, java.io.Reader x,int length) throws SQLException {
    throw new UnsupportedOperationException("Method updateCharacterStream() not yet implemented.");
  }

  public void updateObject(int columnIndex, Object x, int scale) throws SQLException {
    throw new UnsupportedOperationException("Method updateObject() not yet implemented.");
  }

  public void updateObject(int columnIndex, Object x) throws SQLException {
    throw new UnsupportedOperationException("Method updateObject() not yet implemented.");
  }

  public void updateNull(String columnName) throws SQLException {
    throw new UnsupportedOperationException("Method updateNull() not yet implemented.");
  }

  public void updateBoolean(String columnName, boolean x) throws SQLException {
    throw new UnsupportedOperationException("Method updateBoolean() not yet implemented.");
  }

  public void updateByte(String columnName, byte x) throws SQLException {
    throw new UnsupportedOperationException("Method updateByte() not yet implemented.");
  }

  public void updateShort(String columnName, short x) throws SQLException {
    throw new UnsupportedOperationException("Method updateShort() not yet implemented.");
  }

  public void updateInt(String columnName, int x) throws SQLException {
    throw new UnsupportedOperationException("Method updateInt() not yet implemented.");
  }

  public void updateLong(String columnName, long x) throws SQLException {
    throw new UnsupportedOperationException("Method updateLong() not yet implemented.");
  }

  public void updateFloat(String columnName, float x) throws SQLException {
    throw new UnsupportedOperationException("Method updateFloat() not yet implemented.");
  }

  public void updateDouble(String columnName, double x) throws SQLException {
    throw new UnsupportedOperationException("Method updateDouble() not yet implemented.");
  }

  public void updateBigDecimal(String columnName, BigDecimal x) throws SQLException {
    throw new UnsupportedOperationException("Method updateBigDecimal() not yet implemented.");
  }

  public void updateString(String columnName, String x) throws SQLException {
    throw new UnsupportedOperationException("Method updateString() not yet implemented.");
  }

  public void updateBytes(String columnName, byte[] x) throws SQLException {
    throw new UnsupportedOperationException("Method updateBytes() not yet implemented.");
  }

  public void updateDate(String columnName, java.sql.Date x) throws SQLException {
    throw new UnsupportedOperationException("Method updateDate() not yet implemented.");
  }

  public void updateTime(String columnName, java.sql.Time x) throws SQLException {
    throw new UnsupportedOperationException("Method updateTime() not yet implemented.");
  }

  public void updateTimestamp(String columnName, java.sql.Timestamp x) throws SQLException {
    throw new UnsupportedOperationException("Method updateTimestamp() not yet implemented.");
  }

  public void updateAsciiStream(String colName, java.io.InputStream x,int length) throws SQLException {
    throw new UnsupportedOperationException("Method updateAsciiStream() not yet implemented.");
  }

  public void updateBinaryStream(String columnName, java.io.InputStream x,int length) throws SQLException {
    throw new UnsupportedOperationException("Method updateBinaryStream() not yet implemented.");
  }

  public void updateCharacterStream(String columnName, java.io.Reader reader,int length) throws SQLException {
    throw new UnsupportedOperationException("Method updateCharacterStream() not yet implemented.");
  }

  public void updateObject(String columnName, Object x, int scale) throws SQLException {
    throw new UnsupportedOperationException("Method updateObject() not yet implemented.");
  }

  public void updateObject(String columnName, Object x) throws SQLException {
    throw new UnsupportedOperationException("Method updateObject() not yet implemented.");
  }

  /**
   * Row editing operations throw as well. No insert row or pending-change state exists to work on.
   */
  public void insertRow() throws SQLException {
    throw new UnsupportedOperationException("Method insertRow() not yet implemented.");
  }

  public void updateRow() throws SQLException {
    throw new UnsupportedOperationException("Method updateRow() not yet implemented.");
  }

  public void deleteRow() throws SQLException {
    throw new UnsupportedOperationException("Method deleteRow() not yet implemented.");
  }

  public void refreshRow() throws SQLException {
    throw new UnsupportedOperationException("Method refreshRow() not yet implemented.");
  }

  public void cancelRowUpdates() throws SQLException {
    throw new UnsupportedOperationException("Method cancelRowUpdates() not yet implemented.");
  }

  public void moveToInsertRow() throws SQLException {
    throw new UnsupportedOperationException("Method moveToInsertRow() not yet implemented.");
  }

  public void moveToCurrentRow() throws SQLException {
    throw new UnsupportedOperationException("Method moveToCurrentRow() not yet implemented.");
  }

  /**
   * Returns null instead of throwing, because no Statement produced this view. This is the one
   * non-getter here that does not throw, so callers must check the result for null.
   */
  public java.sql.Statement getStatement() throws SQLException {
    return null;
  }

  /**
   * The type-map overloads of getObject throw like the other getObject variants.
   */
  public Object getObject(int i, java.util.Map map) throws SQLException {
    throw new UnsupportedOperationException("Method getObject() not yet implemented.");
  }

  public java.sql.Ref getRef(int i) throws SQLException {
    throw new UnsupportedOperationException("Method getRef() not yet implemented.");
  }

  public java.sql.Blob getBlob(int i) throws SQLException {
    throw new UnsupportedOperationException("Method getBlob() not yet implemented.");
  }

  /**
   * Delegates to data. A null value comes back as null with wasNull true, and otherwise the string
   * is wrapped by EpiClob.getClarifyClob.
   */
  public java.sql.Clob getClob(int i) throws SQLException {
    return data.getClob(i);
  }

  /**
   * Array, Ref and Blob columns are not served by index or by name.
   */
  public java.sql.Array getArray(int i) throws SQLException {
    throw new UnsupportedOperationException("Method getArray() not yet implemented.");
  }

  public Object getObject(String colName, java.util.Map map) throws SQLException {
    throw new UnsupportedOperationException("Method getObject() not yet implemented.");
  }

  public java.sql.Ref getRef(String colName) throws SQLException {
    throw new UnsupportedOperationException("Method getRef() not yet implemented.");
  }

  public java.sql.Blob getBlob(String colName) throws SQLException {
    throw new UnsupportedOperationException("Method getBlob() not yet implemented.");
  }

  /**
   * Only the index overload of getClob reaches data, and this name overload throws.
   */
  public java.sql.Clob getClob(String colName) throws SQLException {
    throw new UnsupportedOperationException("Method getClob() not yet implemented.");
  }

  public java.sql.Array getArray(String colName) throws SQLException {
    throw new UnsupportedOperationException("Method getArray() not yet implemented.");
  }

  /**
   * The Calendar-taking date, time and timestamp overloads throw. getTimestamp(int) without a
   * Calendar converts using the timezone rules of its access object.
   */
  public java.sql.Date getDate(int columnIndex, java.util.Calendar cal) throws SQLException {
    throw new UnsupportedOperationException("Method getDate() not yet implemented.");
  }

  public java.sql.Date getDate(String columnName, java.util.Calendar cal) throws SQLException {
    throw new UnsupportedOperationException("Method getDate() not yet implemented.");
  }

  public java.sql.Time getTime(int columnIndex, java.util.Calendar cal) throws SQLException {
    throw new UnsupportedOperationException("Method getTime() not yet implemented.");
  }

  public java.sql.Time getTime(String columnName, java.util.Calendar cal) throws SQLException {
    throw new UnsupportedOperationException("Method getTime() not yet implemented.");
  }

  public java.sql.Timestamp getTimestamp(int columnIndex, java.util.Calendar cal) throws SQLException {
    throw new UnsupportedOperationException("Method getTimestamp() not yet implemented.");
  }

  public java.sql.Timestamp getTimestamp(String columnName, java.util.Calendar cal) throws SQLException {
    throw new UnsupportedOperationException("Method getTimestamp() not yet implemented.");
  }

  /**
   * URL columns are not supported by index or by name.
   */
  public URL getURL(int columnIndex) throws SQLException {
    throw new UnsupportedOperationException("Method getURL() not yet implemented.");
  }

  public URL getURL(String columnName) throws SQLException {
    throw new UnsupportedOperationException("Method getURL() not yet implemented.");
  }

  public void updateRef(int columnIndex, java.sql.Ref ref) throws SQLException {
    throw new UnsupportedOperationException("Method updateRef() not yet implemented.");
  }

  public void updateRef(String columnName, java.sql.Ref ref) throws SQLException {
    throw new UnsupportedOperationException("Method updateRef() not yet implemented.");
  }

  public void updateBlob(int columnIndex, java.sql.Blob blob) throws SQLException {
    throw new UnsupportedOperationException("Method updateBlob() not yet implemented.");
  }

  public void updateBlob(String columnName, java.sql.Blob blob) throws SQLException {
    throw new UnsupportedOperationException("Method updateBlob() not yet implemented.");
  }

  public void updateClob(int columnIndex, java.sql.Clob clob) throws SQLException {
    throw new UnsupportedOperationException("Method updateClob() not yet implemented.");
  }

  public void updateClob(String columnName, java.sql.Clob clob) throws SQLException {
    throw new UnsupportedOperationException("Method updateClob() not yet implemented.");
  }

  public void updateArray(int columnIndex, java.sql.Array array) throws SQLException {
    throw new UnsupportedOperationException("Method updateArray() not yet implemented.");
  }

  public void updateArray(String columnName, java.sql.Array array) throws SQLException {
    throw new UnsupportedOperationException("Method updateArray() not yet implemented.");
  }

  /**
   * Data access interface.
   */
  public interface ClarifyDataAccess {
    /**
     * Each getter here takes the same zero-based column position and must set the implementation's
     * null flag on every call. When the value is absent it returns the type's default: null for
     * objects, 0 for numbers and false for booleans.
     */
    public String getString(int columnIndex) throws SQLException;
    /**
     * Both implementations cast the raw value to Boolean, so the stored value must already be a
     * Boolean or null.
     */
    public boolean getBoolean(int columnIndex) throws SQLException; 
    public int getInt(int columnIndex) throws SQLException;
    public long getLong(int columnIndex) throws SQLException;
    public float getFloat(int columnIndex) throws SQLException;
    public double getDouble(int columnIndex) throws SQLException;
    public java.sql.Timestamp getTimestamp(int columnIndex) throws SQLException;
    public java.math.BigDecimal getBigDecimal(int columnIndex) throws SQLException;
    public java.sql.Clob getClob(int columnIndex) throws SQLException;
    /**
     * Byte and short results are narrowed from a wider value, so out-of-range numbers wrap around
     * instead of failing.
     */
    public byte getByte(int columnIndex) throws SQLException;
    public short getShort(int columnIndex) throws SQLException;
    /**
     * Reflects only the most recent getter call on the same implementation object, because every
     * getter overwrites the flag.
     */
    public boolean wasNull() throws SQLException;
  }

  /**
   * BoDataAccess class
   * Retrieve data by Generic methods.
   */
  public static class BoDataAccess implements ClarifyDataAccess {

    /**
     * Business object whose named values are read. The names come from
     * attributes[columnIndex].getName(), and its field list answers the key and foreign-key
     * checks.
     */
    private Generic bo = null;
    /**
     * Column order for this access object. Position i in this array is what callers pass as
     * columnIndex i, starting at zero.
     */
    private Attribute[] attributes = null;
    /**
     * Overwritten by every getter. It is true when the raw value was null and also in the special
     * cases where a zero key, an empty string or a minimum date stands for no value.
     */
    private boolean wasNull = false;

    /**
     * Both arguments are kept by reference. Reordering the attributes array afterwards changes
     * which field each index reads.
     */
    public BoDataAccess(Generic bo, Attribute[] attributes) {
      this.bo = bo;
      this.attributes = attributes;
    }

    /**
     * Get result according to the column's index value.
     *   index: attribute index 
     * @throws java.sql.SQLException
     */
    public int getInt(int columnIndex) throws SQLException {
      // The zero default is what the caller receives when the raw value is null.
      int value = 0;
      // Looks the value up by attribute name, so an index outside the attributes array raises
      // ArrayIndexOutOfBoundsException before the business object is touched.
      Object tmpValue = bo.getValue(attributes[columnIndex].getName());

      wasNull = (tmpValue == null);  
      if (!wasNull) {
        // Util.getInt accepts any Number, or a string in integer form. An empty string gives 0,
        // which then goes through the key check below.
        value = Util.getInt(tmpValue);
        // The field list is fetched for every non-null value. Because of the && short-circuit, the
        // field item is looked up only when the value is zero.
        Fields fields = bo.getFields();
        // A zero in a key or foreign-key field is reported as null. For example, a foreign key
        // stored as 0 returns 0 with wasNull true, while a plain count field stored as 0 returns 0
        // with wasNull false.
        if (value == 0 && 
          (fields.getItem(attributes[columnIndex].getName()).isForeignKey() ||
            fields.getItem(attributes[columnIndex].getName()).isKeyField())) {
          wasNull = true;
        }
      }
      return value;
    }
    /**
     * Get result according to the column's index value.
     *   index: attribute index 
     * @throws java.sql.SQLException
     */
    public long getLong(int columnIndex) throws SQLException {
      // Mirrors getInt but keeps all 64 bits, so a stored Long of 4294967301 comes back whole
      // instead of being truncated.
      Object tmpValue = bo.getValue(attributes[columnIndex].getName());
      long value = 0;
      wasNull = (tmpValue == null);  
      if (!wasNull) {
        // Unlike Util.getInt, Util.getLong has no empty-string case. An empty string reaches
        // Long.valueOf and raises NumberFormatException.
        value = Util.getLong(tmpValue);
        Fields fields = bo.getFields();
        // Treats a zero key or foreign key as null, in the same way as getInt.
        if (value == 0 && 
            (fields.getItem(attributes[columnIndex].getName()).isForeignKey() || 
             fields.getItem(attributes[columnIndex].getName()).isKeyField())) {
          wasNull = true;
        }
      }
      return value;
    }
    /**
     * Get result according to the column's index value.
     *   index: attribute index 
     * @throws java.sql.SQLException
     */
    public byte getByte(int columnIndex) throws SQLException {
      // The raw value must be an Integer or null, because any other type makes the cast fail with
      // ClassCastException.
      Integer value = (Integer)bo.getValue(attributes[columnIndex].getName());
      wasNull = (value == null);
      if (!wasNull) {
        // Keeps only the low eight bits. For example, 300 becomes 44 and 255 becomes -1.
        return value.byteValue();
      } else {
       return 0;
      }
    }

    /**
     * Get result according to the column's index value.
     *   index: attribute index 
     * @throws java.sql.SQLException
     */
    public short getShort(int columnIndex) throws SQLException {
      // Needs an Integer or null, just like getByte.
      Integer value = (Integer)bo.getValue(attributes[columnIndex].getName());
      wasNull = (value == null);
      if (!wasNull) {
        // Keeps only the low sixteen bits. For example, 70000 becomes 4464, which is 70000 minus
        // 65536.
        return value.shortValue();
      } else {
        return 0;
      }
    }

    /**
     * Get result according to the column's index value.
     *   index: attribute index 
     * @throws java.sql.SQLException
     */
    public float getFloat(int columnIndex) throws SQLException {
      // The business object is expected to hold floats as strings here, so a boxed number in this
      // field fails the cast.
      String tmpValue = (String)bo.getValue(attributes[columnIndex].getName());
      wasNull = (tmpValue == null);
      if (!wasNull) {
        // Float.parseFloat trims surrounding whitespace, so " 2.5 " gives 2.5f. Text that is not a
        // number raises NumberFormatException, and the null flag has already been set to false by
        // then.
        return Float.parseFloat(tmpValue);
      } else {
        return 0;
      }
    }

    /**
     * Get result according to the column's index value.
     *   index: attribute index 
     * @throws java.sql.SQLException
     */
    public double getDouble(int columnIndex) throws SQLException {
      // The raw value must be a Double or null. Float or Integer values are not converted and fail
      // the cast.
      Double value = (Double)bo.getValue(attributes[columnIndex].getName());
      wasNull = (value == null);
      if (!wasNull) {
        return value.doubleValue();
      } else {
        return 0;
      }
    }

    /**
     * Determine whether the last column of the ResultSet was SQL NULL
     * @return true if the last column data received from the resultset
     * was SQL NULL
     * @throws java.sql.SQLException
     */
    public boolean wasNull() throws SQLException {
      // Returns the flag as the last getter left it. Calling this before any getter gives false.
      return wasNull;
    }

    /**
     * Get result according to the column's index value.
     *   index: attribute index 
     * @throws java.sql.SQLException
     */
    public String getString(int columnIndex) throws SQLException {
      // Starts as false and stays false when the value is null, because the key check below only
      // runs for non-null values.
      boolean keyOrRelation = false;
      String value = null;
      // Unlike the numeric getters, this accepts any raw type. Types other than String, Integer
      // and Long convert to null and are then reported as null.
      Object tmpValue = bo.getValue(attributes[columnIndex].getName());
      wasNull = (tmpValue == null);
      if (!wasNull) {
        // The key test always runs for non-null values here, because Util.getString needs it to
        // decide whether a zero Integer or Long means no value.
        Fields fields = bo.getFields();
        keyOrRelation = fields.getItem(attributes[columnIndex].getName()).isForeignKey() || 
								fields.getItem(attributes[columnIndex].getName()).isKeyField();
        // For example, an Integer 0 in a foreign-key field gives null, an Integer 0 in a plain
        // field gives "0", and an empty string gives null whatever kind of field it is.
        value = Util.getString(tmpValue, keyOrRelation);
        // Marks the value as null after conversion, so an empty string or a zero key reads as SQL
        // NULL even though the raw value existed.
        if (value == null) {
          wasNull = true;
        }
      }
      return value;
    }

    /**
     * Get result according to the column's index value.
     *   index: attribute index 
     * @throws java.sql.SQLException
     */
    public boolean getBoolean(int columnIndex) throws SQLException {
      // The raw value must already be a Boolean. No conversion from strings or numbers takes
      // place.
      Boolean value = (Boolean)bo.getValue(attributes[columnIndex].getName());   
      wasNull = (value == null);
      if (!wasNull) {
        return value.booleanValue();
      } else {
        return false;
      }
    }

    /**
     * Get result according to the column's index value.
     *   index: attribute index 
     * @throws java.sql.SQLException
     * 
     */
    public java.math.BigDecimal getBigDecimal(int columnIndex)
      throws SQLException {
      // Accepts only an Integer, a String or null. The branch below handles each of these.
      Object value = bo.getValue(attributes[columnIndex].getName());
      wasNull = (value == null);
      if (!wasNull) {
        if (value instanceof Integer) {
          // An Integer keeps scale 0. For example, 7 becomes the BigDecimal 7.
          return new java.math.BigDecimal(((Integer)value).intValue());
        } else {
          // Any non-Integer value is cast to String and parsed. For example, "12.50" keeps scale 2
          // and its trailing zero, and non-numeric text raises NumberFormatException.
          return new java.math.BigDecimal((String)value);
        }
      } else {
        return null;
      }
    }

    /**
     * Get result according to the column's index value.
     *   index: attribute index
     * @throws java.sql.SQLException
     * 
     */
    public java.sql.Timestamp getTimestamp(int columnIndex) throws SQLException {
      // The flag is cleared before the read because the branch below only sets it to true, and
      // otherwise an earlier read's true would remain.
      wasNull = false;
      // The business object is expected to hold dates as Calendar instances. Any other type fails
      // the cast.
      java.util.Calendar value = (java.util.Calendar)bo.getValue(attributes[columnIndex].getName());
      // BoUtil.isMinDate marks the sentinel that stands for no date. Such a value is reported as
      // null with wasNull true, just as an absent value is.
      if (value == null || BoUtil.isMinDate(value)) {
        wasNull = true;
        return null;
      }
      // Copies the instant in milliseconds, so the result is independent of the Calendar's time
      // zone setting.
      return new java.sql.Timestamp(value.getTimeInMillis());
    }

    /**
     * Get result according to the column's index value.
     *   index: attribute index 
     * @throws java.sql.SQLException
     * 
     */
    public java.sql.Clob getClob(int columnIndex) throws SQLException {
      // The raw value must be a String or null, since the CLOB is built from the whole text at
      // once.
      String value = (String)bo.getValue(attributes[columnIndex].getName());
      wasNull = (value == null);
      if (!wasNull) {
        // A non-null string, even an empty one, becomes a CLOB and is not reported as null, unlike
        // in getString.
        return mellano.epi.datamanager.EpiClob.getClarifyClob(value);
      } else {
        return null;
      }
    }
  }

  /**
   * SqlExecAccess class.
   * Retrieve data by result set returned by SqlExec.
   */
  public static class SqlExecAccess implements ClarifyDataAccess {

    /**
     * Positional result source. It is read with a one-based column number and the current rowNum.
     */
    private SqlExec sqlExec = null;
    /**
     * Gives the field name for each zero-based position. Its order must match the SqlExec column
     * order, because the key check for column i+1 uses the name at attributes[i].
     */
    private Attribute[] attributes = null;
    /**
     * Overwritten by every getter with the same meaning as in BoDataAccess.
     */
    private boolean wasNull = false;
    /**
     * Row passed to SqlExec.getValue for every read. It starts at 1 and changes only through
     * setRowNum.
     */
    private int rowNum = 1;
    /**
     * Used only for its field list in getInt, getLong and getString. It must be non-null whenever
     * those getters read a non-null value.
     */
    private Generic bo = null;

    /**
     * All three references are kept as given. The bo must describe the same object type as the
     * columns, so that field names resolve to key flags.
     */
    public SqlExecAccess(SqlExec sqlExec, 
        Attribute[] attributes, Generic bo) {
      this.sqlExec = sqlExec;
      this.attributes = attributes;
      this.bo = bo;
    }

    /**
     * No range check is done here. Callers must set the row before reading its columns, because
     * every getter uses whatever value was last stored.
     */
    public void setRowNum(int rowNum) {
      this.rowNum = rowNum;
    }
    /**
     * Get result according to the column's index value.
     *   index: attribute index 
     * @throws java.sql.SQLException
     */
    public int getInt(int columnIndex) throws SQLException {
      int value = 0;
      Object tmpValue = null;
      // Turns the zero-based index into the one-based SqlExec column number. For example, index 0
      // reads column 1, while its key metadata comes from attributes[0].
      tmpValue = sqlExec.getValue(rowNum, columnIndex + 1);
      wasNull = (tmpValue == null);

      if (!wasNull) {
        // The field list comes from bo and not from the SqlExec result, so field names in
        // attributes must exist in bo's fields for a zero value to be checked.
        Fields fields = bo.getFields();
        value = Util.getInt(tmpValue);
        // Zero in a key or foreign-key field counts as null, just as in BoDataAccess.getInt.
        if (value == 0 && 
            (fields.getItem(attributes[columnIndex].getName()).isForeignKey() ||
            fields.getItem(attributes[columnIndex].getName()).isKeyField())) {
          wasNull = true;
        }
      }
      return value;
    }

    /**
     * Get result according to the column's index value.
     *   index: attribute index 
     * @throws java.sql.SQLException
     */
    public long getLong(int columnIndex) throws SQLException {
      // Uses the same one-based column shift as getInt.
      Object tmpValue = sqlExec.getValue(rowNum, columnIndex + 1);
      long value = 0;
      wasNull = (tmpValue == null);  
      if (!wasNull) {
        // A Number is truncated with longValue, so a Double of 3.9 gives 3. A string must be in
        // integer form, because an empty or decimal string raises NumberFormatException.
        value = Util.getLong(tmpValue);
        Fields fields = bo.getFields();
        if (value == 0 && 
            (fields.getItem(attributes[columnIndex].getName()).isForeignKey() || 
             fields.getItem(attributes[columnIndex].getName()).isKeyField())) {
          wasNull = true;
        }
      }
      return value;
    }
    /**
     * Get result according to the column's index value.
     *   index: attribute index 
     * @throws java.sql.SQLException
     */
    public byte getByte(int columnIndex) throws SQLException {
    	// Unlike BoDataAccess.getByte, this accepts any Number or any value whose toString form is
    	// an integer.
    	Object obj = sqlExec.getValue(rowNum, columnIndex + 1);
    	wasNull = (obj == null);
    	if (!wasNull) {
    		// byteValue keeps the low eight bits. For example, an Integer of 300 gives 44.
    		if (obj instanceof java.lang.Number) {
    		  return ((java.lang.Number)obj).byteValue();
    		} else {
    		  // Text is parsed as an int and then narrowed, so "300" also gives 44. A string such
    		  // as "3.0" raises NumberFormatException.
    		  String objAsString = obj.toString();
    		  return Integer.valueOf(objAsString).byteValue();
    		}
    	} else {
    		return 0;
    	}
    }

    /**
     * Get result according to the column's index value.
     *   index: attribute index 
     * @throws java.sql.SQLException
     */
    public short getShort(int columnIndex) throws SQLException {
    	// Follows the same Number-or-text rule as getByte, but narrows to sixteen bits.
    	Object obj = sqlExec.getValue(rowNum, columnIndex + 1);
    	wasNull = (obj == null);
    	if (!wasNull) {
    		if (obj instanceof java.lang.Number) {
    		  // For example, 70000 gives 4464 because the value wraps at 65536.
    		  return ((java.lang.Number)obj).shortValue();
    		} else {
          String objAsString = obj.toString();
          // Text is parsed as an int before narrowing, so only integer text is accepted.
          return Integer.valueOf(objAsString).shortValue();
    		}
    	} else {
    		return 0;
    	}
    }

    /**
     * Get result according to the column's index value.
     *   index: attribute index 
     * @throws java.sql.SQLException
     */
    public float getFloat(int columnIndex) throws SQLException {
    	// Accepts a Number or numeric text, unlike BoDataAccess.getFloat, which requires a String.
    	Object obj = sqlExec.getValue(rowNum, columnIndex + 1);
    	wasNull = (obj == null);
     	if (!wasNull) {
    	    if (obj instanceof java.lang.Number) {
    	      // floatValue may lose precision. For example, a Double of 0.1 becomes the nearest
    	      // float.
    	      return ((java.lang.Number)obj).floatValue();
    	    } else {
    	      String objAsString = obj.toString();
    	      // Float.valueOf returns a boxed Float, which is unboxed for the primitive return
    	      // type. Non-numeric text raises NumberFormatException.
    	      return Float.valueOf(objAsString);
    	    }
    	  } else {
    	    return 0;
    	  }

    }

    /**
     * Get result according to the column's index value.
     *   index: attribute index 
     * @throws java.sql.SQLException
     */
    public double getDouble(int columnIndex) throws SQLException {
    	// Accepts a Number or numeric text. The Number branch widens integers exactly, for example
    	// an Integer 5 becomes 5.0.
    	Object obj = sqlExec.getValue(rowNum, columnIndex + 1);
    	wasNull = (obj == null);
     	if (!wasNull) {
    	    if (obj instanceof java.lang.Number) {
    	      return ((java.lang.Number)obj).doubleValue();
    	    } else {
    	      String objAsString = obj.toString();
    	      // Parses text with Double.valueOf. For example, "1e3" gives 1000.0, and surrounding
    	      // whitespace is trimmed.
    	      return Double.valueOf(objAsString);
    	    }
    	  } else {
    	    return 0;
    	  }
    }

    /**
     * Determine whether the last column of the ResultSet was SQL NULL
     * @return true if the last column data received from the resultset
     * was SQL NULL
     * @throws java.sql.SQLException
     */
    public boolean wasNull() throws SQLException {
      // Describes only the last getter called on this object, whatever row or column it read.
      return wasNull;
    }

    /**
     * Get result according to the column's index value.
     *   index: attribute index 
     * @throws java.sql.SQLException
     */
    public String getString(int columnIndex) throws SQLException {
      boolean keyOrRelation = false;
      String value = null;
      Object tmpValue = null;
      // Reads the column with the same one-based shift. The attribute at the same zero-based index
      // supplies the key flag.
      tmpValue = sqlExec.getValue(rowNum, columnIndex + 1);
      wasNull = (tmpValue == null);
      if (!wasNull) {
        // The key check runs for every non-null value, because Util.getString needs it to turn a
        // zero Integer or Long into null.
        Fields fields = bo.getFields();
        keyOrRelation = fields.getItem(attributes[columnIndex].getName()).isForeignKey() || 
								fields.getItem(attributes[columnIndex].getName()).isKeyField();
        // Returns null for an empty string, for a zero key, and for any raw type other than
        // String, Integer or Long, such as a Double.
        value = Util.getString(tmpValue, keyOrRelation);
        if (value == null) {
          wasNull = true;
        }
      }
      return value;
    }

    /**
     * Get result according to the column's index value.
     *   index: attribute index 
     * @throws java.sql.SQLException
     */
    public boolean getBoolean(int columnIndex) throws SQLException {
      Boolean value = null;
      // The raw value must already be a Boolean or null, because it is cast without conversion.
      value = (Boolean)sqlExec.getValue(rowNum, columnIndex + 1);
      wasNull = (value == null);
      if (!wasNull) {
        return value.booleanValue();
      } else {
        return false;
      }
    }

    /**
     * Get result according to the column's index value.
     *   index: attribute index 
     * @throws java.sql.SQLException
     */
    public java.math.BigDecimal getBigDecimal(int columnIndex)
      throws SQLException {
      Object value;
      // Accepts any non-null value, because both branches below go through its text form.
      value = sqlExec.getValue(rowNum, columnIndex + 1);       
      wasNull = (value == null);
      if (!wasNull) {
    	if (value instanceof java.lang.Number) {
    	  // Going through toString keeps the decimal form people see. For example, a Double 0.1
    	  // gives exactly 0.1, not the long binary expansion that new BigDecimal(double) would
    	  // give.
    	  return new java.math.BigDecimal(((java.lang.Number)value).toString());
    	} else {
    	  // Non-numbers are parsed from their text. For example, "12.50" keeps scale 2, while
    	  // non-numeric text raises NumberFormatException.
    	  return new java.math.BigDecimal(value.toString());
    	}
      } else {
        return null;
      }
    }

    /**
     * Get result according to the column's index value.
     *   index: attribute index
     * @throws java.sql.SQLException
     * 
     */
    public java.sql.Timestamp getTimestamp(int columnIndex) throws SQLException {
      // The timestamp arrives as a String, so any other raw type fails the cast before the null
      // flag is set.
      String value = (String)sqlExec.getValue(rowNum, columnIndex + 1);
      wasNull = (value == null);
      if (wasNull) {
    	return null;
      }
      // Timestamp.valueOf requires the form yyyy-[m]m-[d]d hh:mm:ss[.f...] and raises
      // IllegalArgumentException for anything else, including a date without a time.
      java.sql.Timestamp timestamp = java.sql.Timestamp.valueOf(value);
      // The text is read in the JVM's default time zone, and the calendar is built in that zone
      // too. The sentinel check below therefore compares wall-clock fields as written.
      java.util.Calendar cal = new java.util.GregorianCalendar();
      cal.setTimeInMillis(timestamp.getTime());
      // A sentinel minimum date, as judged by BoUtil.isMinDate, is reported as null, just as in
      // BoDataAccess.getTimestamp.
      if (BoUtil.isMinDate(cal)) {
    	wasNull = true;
    	timestamp = null;
      }
      return timestamp;
    }

    /**
     * Get result according to the column's index value.
     *   index: attribute index 
     * @throws java.sql.SQLException
     * 
     */
    public java.sql.Clob getClob(int columnIndex) throws SQLException {
      String value = null;
      // The raw value must be a String or null. An empty string still gives a CLOB and is not
      // reported as null.
      value = (String)sqlExec.getValue(rowNum, columnIndex + 1);
      wasNull = (value == null);
      if (!wasNull) {
        return mellano.epi.datamanager.EpiClob.getClarifyClob(value);
      } else {
        return null;
      }
    }
  }

  /**
   * Support class
   */
  public static class Util {

    /**
     * get a string from an Object.
     * @param tmpValue Object
     * @param isRelation whether it's a key or foreign key
     * @return String
     */
    public static String getString(Object tmpValue, boolean isRelation) {
      // Stays null for any type other than String, Integer or Long, and the callers report that as
      // a null column.
      String value = null;
      if (tmpValue instanceof String) {
        value = (String)tmpValue;
        // An empty string counts as no value, so "" gives null, while whitespace such as " " is
        // returned unchanged.
        if (value.equals("")) {
          value = null;
        }
      } else if (tmpValue instanceof Integer) {
        // A zero is treated as no value only for key or foreign-key fields. For example, 0 with
        // isRelation true gives null, 0 with it false gives "0", and 5 gives "5".
        if (((Integer)tmpValue).intValue() == 0 && isRelation) {
          value = null;
        } else {
          value = ((Integer)tmpValue).toString();
        }
      } else if (tmpValue instanceof Long) {
        // Long follows the same zero rule as Integer. Short, Byte or Double values are not handled
        // and fall through to null.
        if (((Long)tmpValue).longValue() == 0 && isRelation) {
          value = null;
        } else {
          value = ((Long)tmpValue).toString();
        }
      }
      return value;
    }

    /**
     * Get a long from a Object.
     * @param tmpValue
     * @return long
     */
    public static long getLong(Object tmpValue) {
      // Expects a non-null argument. Both callers check for null first, because toString on null
      // would fail.
      long value = 0;
      if (tmpValue instanceof java.lang.Number) {
        // longValue truncates toward zero. For example, a Double of -2.7 gives -2, and a
        // BigDecimal of 12.9 gives 12.
        value = ((java.lang.Number)tmpValue).longValue();
      } else {
        String objAsString = tmpValue.toString();
        // Long.valueOf accepts only integer text with an optional sign. For example, "42" gives
        // 42, while "" or "4.2" raise NumberFormatException.
        value = Long.valueOf(objAsString);
      }
      return value;
    }

    /**
     * Get a int from a object
     * @param tmpValue
     * @return int
     */
    public static int getInt(Object tmpValue) {
      // Expects a non-null argument, because the callers filter out null before calling.
      int value = 0;
      // intValue keeps the low 32 bits of wider numbers. For example, a Long of 4294967301 gives
      // 5, and a Double of 9.99 gives 9.
      if (tmpValue instanceof java.lang.Number) {
      	// Integer also is a instance of Number
        value = ((Number)tmpValue).intValue();
      } else {
        // Non-numbers are parsed from their text form. For example, a String "42" gives 42.
        String objAsString = tmpValue.toString();
        // An empty string leaves the result at 0, unlike Util.getLong, which rejects empty text.
        // Callers then treat that 0 as null for key fields.
        if (tmpValue != null && objAsString.length() > 0) {
          // Text such as "4.2" or "abc" raises NumberFormatException instead of returning 0.
          value = Integer.valueOf(objAsString);
        }
      }
      return value;
    }
  }


	/* (non-Javadoc)
	 * @see java.sql.ResultSet#getHoldability()
	 */
	public int getHoldability () throws SQLException {
		// Holdability is not reported. Callers get UnsupportedOperationException and not a
		// ResultSet holdability constant.
		throw new UnsupportedOperationException("Method getHoldability() not yet implemented.");
	}

	/* (non-Javadoc)
	 * @see java.sql.ResultSet#getNCharacterStream(int)
	 */
	public java.io.Reader getNCharacterStream (int columnIndex) throws SQLException {
		// The national-character getters, by index or by name, are not served. Text must be read
		// through getString or getClob by index.
		throw new UnsupportedOperationException("Method getNCharacterStream(int columnIndex) not yet implemented.");
	}

	/* (non-Javadoc)
	 * @see java.sql.ResultSet#getNCharacterStream(java.lang.String)
	 */
	public java.io.Reader getNCharacterStream (String columnLabel) throws SQLException {
		throw new UnsupportedOperationException("Method getNCharacterStream(String columnLabel) not yet implemented.");
	}

	/* (non-Javadoc)
	 * @see java.sql.ResultSet#getNClob(int)
	 */
	public NClob getNClob (int columnIndex) throws SQLException {
		// NClob reads throw even by index, although getClob(int) delegates to data.
		throw new UnsupportedOperationException("Method getNClob(int columnIndex not yet implemented.");
	}

	/* (non-Javadoc)
	 * @see java.sql.ResultSet#getNClob(java.lang.String)
	 */
	public NClob getNClob (String columnLabel) throws SQLException {
		throw new UnsupportedOperationException("Method getNClob(String columnLabel) not yet implemented.");
	}

	/* (non-Javadoc)
	 * @see java.sql.ResultSet#getNString(int)
	 */
	public String getNString (int columnIndex) throws SQLException {
		// getNString throws for both overloads, so drivers or mappers that prefer it need to fall
		// back to getString(int).
		throw new UnsupportedOperationException("Method getNString(int columnIndex) not yet implemented.");
	}

	/* (non-Javadoc)
	 * @see java.sql.ResultSet#getNString(java.lang.String)
	 */
	public String getNString (String columnLabel) throws SQLException {
		throw new UnsupportedOperationException("Method getNString(String columnLabel) not yet implemented.");
	}

	/* (non-Javadoc)
	 * @see java.sql.ResultSet#getRowId(int)
	 */
	public RowId getRowId (int columnIndex) throws SQLException {
		// Row identifiers do not exist for this view, so both getRowId overloads throw.
		throw new UnsupportedOperationException("Method getRowId(int columnIndex) not yet implemented.");
	}

	/* (non-Javadoc)
	 * @see java.sql.ResultSet#getRowId(java.lang.String)
	 */
	public RowId getRowId (String columnLabel) throws SQLException {
		throw new UnsupportedOperationException("Method getRowId(String columnLabel) not yet implemented.");
	}

	/* (non-Javadoc)
	 * @see java.sql.ResultSet#getSQLXML(int)
	 */
	public SQLXML getSQLXML (int columnIndex) throws SQLException {
		// XML columns are not served, by index or by name.
		throw new UnsupportedOperationException("Method getSQLXML(int columnIndex) not yet implemented.");
	}

	/* (non-Javadoc)
	 * @see java.sql.ResultSet#getSQLXML(java.lang.String)
	 */
	public SQLXML getSQLXML (String columnLabel) throws SQLException {
		throw new UnsupportedOperationException("Method getSQLXML(String columnLabel) not yet implemented.");
	}

	/* (non-Javadoc)
	 * @see java.sql.ResultSet#isClosed()
	 */
	public boolean isClosed () throws SQLException {
		// Open state is not tracked, so this throws just as close does.
		throw new UnsupportedOperationException("Method isClosed() not yet implemented.");
	}

	/* (non-Javadoc)
	 * @see java.sql.ResultSet#updateAsciiStream(int, java.io.InputStream)
	 */
	public void updateAsciiStream (int columnIndex, InputStream x) throws SQLException {
		// The JDBC 4 stream, LOB, NString, RowId and SQLXML update overloads from here on all
		// throw, in the same way as the earlier update methods.
		throw new UnsupportedOperationException("Method updateAsciiStream(int columnIndex, InputStream x) not yet implemented.");
	}

	/* (non-Javadoc)
	 * @see java.sql.ResultSet#updateAsciiStream(java.lang.String, java.io.InputStream)
	 */
	public void updateAsciiStream (String columnLabel, InputStream x) throws SQLException {
		throw new UnsupportedOperationException("Method updateAsciiStream(String columnLabel, InputStream x) not yet implemented.");
	}

	/* (non-Javadoc)
	 * @see java.sql.ResultSet#updateAsciiStream(int, java.io.InputStream, long)
	 */
	public void updateAsciiStream (int columnIndex, InputStream x, long length) throws SQLException {
		throw new UnsupportedOperationException("Method updateAsciiStream(int columnIndex, InputStream x, long length) not yet implemented.");
	}

	/* (non-Javadoc)
	 * @see java.sql.ResultSet#updateAsciiStream(java.lang.String, java.io.InputStream, long)
	 */
	public void updateAsciiStream (String columnLabel, InputStream x, long length) throws SQLException {
		throw new UnsupportedOperationException("Method updateAsciiStream(String columnLabel, InputStream x, long length) not yet implemented.");
	}

	/* (non-Javadoc)
	 * @see java.sql.ResultSet#updateBinaryStream(int, java.io.InputStream)
	 */
	public void updateBinaryStream (int columnIndex, InputStream x) throws SQLException {
		throw new UnsupportedOperationException("Method updateBinaryStream(int columnIndex, InputStream x) not yet implemented.");
	}

	/* (non-Javadoc)
	 * @see java.sql.ResultSet#updateBinaryStream(java.lang.String, java.io.InputStream)
	 */
	public void updateBinaryStream (String columnLabel, InputStream x) throws SQLException {
		throw new UnsupportedOperationException("Method updateBinaryStream(String columnLabel, InputStream x) not yet implemented.");
	}

	/* (non-Javadoc)
	 * @see java.sql.ResultSet#updateBinaryStream(int, java.io.InputStream, long)
	 */
	public void updateBinaryStream (int columnIndex, InputStream x, long length) throws SQLException {
		throw new UnsupportedOperationException("Method updateBinaryStream(int columnIndex, InputStream x, long length) not yet implemented.");
	}

	/* (non-Javadoc)
	 * @see java.sql.ResultSet#updateBinaryStream(java.lang.String, java.io.InputStream, long)
	 */
	public void updateBinaryStream (String columnLabel, InputStream x, long length) throws SQLException {
		throw new UnsupportedOperationException("Method updateBinaryStream(String columnLabel, InputStream x, long length) not yet implemented.");
	}

	/* (non-Javadoc)
	 * @see java.sql.ResultSet#updateBlob(int, java.io.InputStream)
	 */
	public void updateBlob (int columnIndex, InputStream inputStream) throws SQLException {
		// Blob updates throw in every form, whether given a Blob, a stream, or a stream with a
		// length.
		throw new UnsupportedOperationException("Method updateBlob(int columnIndex, InputStream inputStream) not yet implemented.");
	}

	/* (non-Javadoc)
	 * @see java.sql.ResultSet#updateBlob(java.lang.String, java.io.InputStream)
	 */
	public void updateBlob (String columnLabel, InputStream inputStream) throws SQLException {
		throw new UnsupportedOperationException("Method updateBlob(String columnLabel, InputStream inputStream) not yet implemented.");
	}

	/* (non-Javadoc)
	 * @see java.sql.ResultSet#updateBlob(int, java.io.InputStream, long)
	 */
	public void updateBlob (int columnIndex, InputStream inputStream, long length) throws SQLException {
		throw new UnsupportedOperationException("Method updateBlob(int columnIndex, InputStream inputStream, long length) not yet implemented.");
	}

	/* (non-Javadoc)
	 * @see java.sql.ResultSet#updateBlob(java.lang.String, java.io.InputStream, long)
	 */
	public void updateBlob (String columnLabel, InputStream inputStream, long length) throws SQLException {
		throw new UnsupportedOperationException("Method updateBlob(String columnLabel, InputStream inputStream, long length) not yet implemented.");
	}

	/* (non-Javadoc)
	 * @see java.sql.ResultSet#updateCharacterStream(int, java.io.Reader)
	 */
	public void updateCharacterStream (int columnIndex, Reader x) throws SQLException {
		throw new UnsupportedOperationException("Method updateCharacterStream(int columnIndex, Reader x) not yet implemented.");
	}

	/* (non-Javadoc)
	 * @see java.sql.ResultSet#updateCharacterStream(java.lang.String, java.io.Reader)
	 */
	public void updateCharacterStream (String columnLabel, Reader reader) throws SQLException {
		throw new UnsupportedOperationException("Method updateCharacterStream(String columnLabel, Reader reader) not yet implemented.");
	}

	/* (non-Javadoc)
	 * @see java.sql.ResultSet#updateCharacterStream(int, java.io.Reader, long)
	 */
	public void updateCharacterStream (int columnIndex, Reader x, long length) throws SQLException {
		throw new UnsupportedOperationException("Method updateCharacterStream(int columnIndex, Reader x, long length) not yet implemented.");
	}

	/* (non-Javadoc)
	 * @see java.sql.ResultSet#updateCharacterStream(java.lang.String, java.io.Reader, long)
	 */
	public void updateCharacterStream (String columnLabel, Reader reader, long length) throws SQLException {
		throw new UnsupportedOperationException("Method updateCharacterStream(String columnLabel, Reader reader, long length) not yet implemented.");
	}

	/* (non-Javadoc)
	 * @see java.sql.ResultSet#updateClob(int, java.io.Reader)
	 */
	public void updateClob (int columnIndex, Reader reader) throws SQLException {
		// Clob updates throw whether the content comes as a Clob object or as a Reader, with or
		// without a length.
		throw new UnsupportedOperationException("Method updateClob(int columnIndex, Reader reader) not yet implemented.");
	}

	/* (non-Javadoc)
	 * @see java.sql.ResultSet#updateClob(java.lang.String, java.io.Reader)
	 */
	public void updateClob (String columnLabel, Reader reader) throws SQLException {
		throw new UnsupportedOperationException("Method updateClob(String columnLabel, Reader reader) not yet implemented.");
	}

	/* (non-Javadoc)
	 * @see java.sql.ResultSet#updateClob(int, java.io.Reader, long)
	 */
	public void updateClob (int columnIndex, Reader reader, long length) throws SQLException {
		throw new UnsupportedOperationException("Method updateClob(int columnIndex, Reader reader, long length) not yet implemented.");
	}

	/* (non-Javadoc)
	 * @see java.sql.ResultSet#updateClob(java.lang.String, java.io.Reader, long)
	 */
	public void updateClob (String columnLabel, Reader reader, long length) throws SQLException {
		throw new UnsupportedOperationException("Method updateClob(String columnLabel, Reader reader, long length) not yet implemented.");
	}

	/* (non-Javadoc)
	 * @see java.sql.ResultSet#updateNCharacterStream(int, java.io.Reader)
	 */
	public void updateNCharacterStream (int columnIndex, Reader x) throws SQLException {
		throw new UnsupportedOperationException("Method updateNCharacterStream(int columnIndex, Reader x) not yet implemented.");
	}

	/* (non-Javadoc)
	 * @see java.sql.ResultSet#updateNCharacterStream(java.lang.String, java.io.Reader)
	 */
	public void updateNCharacterStream (String columnLabel, Reader reader) throws SQLException {
		throw new UnsupportedOperationException("Method updateNCharacterStream(String columnLabel, Reader reader) not yet implemented.");
	}

	/* (non-Javadoc)
	 * @see java.sql.ResultSet#updateNCharacterStream(int, java.io.Reader, long)
	 */
	public void updateNCharacterStream (int columnIndex, Reader x, long length) throws SQLException {
		throw new UnsupportedOperationException("Method updateNCharacterStream(int columnIndex, Reader x, long length) not yet implemented.");
	}

	/* (non-Javadoc)
	 * @see java.sql.ResultSet#updateNCharacterStream(java.lang.String, java.io.Reader, long)
	 */
	public void updateNCharacterStream (String columnLabel, Reader reader, long length) throws SQLException {
		throw new UnsupportedOperationException("Method updateNCharacterStream(String columnLabel, Reader reader, long length) not yet implemented.");
	}

	/* (non-Javadoc)
	 * @see java.sql.ResultSet#updateNClob(int, java.sql.NClob)
	 */
	public void updateNClob (int columnIndex, NClob clob) throws SQLException {
		// NClob updates throw in every form, like the plain Clob variants.
		throw new UnsupportedOperationException("Method updateNClob(int columnIndex, NClob clob) not yet implemented.");
	}

	/* (non-Javadoc)
	 * @see java.sql.ResultSet#updateNClob(java.lang.String, java.sql.NClob)
	 */
	public void updateNClob (String columnLabel, NClob clob) throws SQLException {
		throw new UnsupportedOperationException("Method updateNClob(String columnLabel, NClob clob) not yet implemented.");
	}

	/* (non-Javadoc)
	 * @see java.sql.ResultSet#updateNClob(int, java.io.Reader)
	 */
	public void updateNClob (int columnIndex, Reader reader) throws SQLException {
		throw new UnsupportedOperationException("Method updateNClob(int columnIndex, Reader reader) not yet implemented.");
	}

	/* (non-Javadoc)
	 * @see java.sql.ResultSet#updateNClob(java.lang.String, java.io.Reader)
	 */
	public void updateNClob (String columnLabel, Reader reader) throws SQLException {
		throw new UnsupportedOperationException("Method updateNClob(String columnLabel, Reader reader) not yet implemented.");
	}

	/* (non-Javadoc)
	 * @see java.sql.ResultSet#updateNClob(int, java.io.Reader, long)
	 */
	public void updateNClob (int columnIndex, Reader reader, long length) throws SQLException {
		throw new UnsupportedOperationException("Method updateNClob(int columnIndex, Reader reader, long length) not yet implemented.");
	}

	/* (non-Javadoc)
	 * @see java.sql.ResultSet#updateNClob(java.lang.String, java.io.Reader, long)
	 */
	public void updateNClob (String columnLabel, Reader reader, long length) throws SQLException {
		throw new UnsupportedOperationException("Method updateNClob(String columnLabel, Reader reader, long length) not yet implemented.");
	}

	/* (non-Javadoc)
	 * @see java.sql.ResultSet#updateNString(int, java.lang.String)
	 */
	public void updateNString (int columnIndex, String string) throws SQLException {
		throw new UnsupportedOperationException("Method updateNString(int columnIndex, String string) not yet implemented.");
	}

	/* (non-Javadoc)
	 * @see java.sql.ResultSet#updateNString(java.lang.String, java.lang.String)
	 */
	public void updateNString (String columnLabel, String string) throws SQLException {
		throw new UnsupportedOperationException("Method updateNString(String columnLabel, String string) not yet implemented.");
	}

	/* (non-Javadoc)
	 * @see java.sql.ResultSet#updateRowId(int, java.sql.RowId)
	 */
	public void updateRowId (int columnIndex, RowId x) throws SQLException {
		// RowId updates throw, because no row identifiers are kept.
		throw new UnsupportedOperationException("Method updateRowId(int columnIndex, RowId x) not yet implemented.");
	}

	/* (non-Javadoc)
	 * @see java.sql.ResultSet#updateRowId(java.lang.String, java.sql.RowId)
	 */
	public void updateRowId (String columnLabel, RowId x) throws SQLException {
		throw new UnsupportedOperationException("Method updateRowId(String columnLabel, RowId x) not yet implemented.");
	}

	/* (non-Javadoc)
	 * @see java.sql.ResultSet#updateSQLXML(int, java.sql.SQLXML)
	 */
	public void updateSQLXML (int columnIndex, SQLXML xmlObject) throws SQLException {
		throw new UnsupportedOperationException("Method updateSQLXML(int columnIndex, SQLXML xmlObject) not yet implemented.");
	}

	/* (non-Javadoc)
	 * @see java.sql.ResultSet#updateSQLXML(java.lang.String, java.sql.SQLXML)
	 */
	public void updateSQLXML (String columnLabel, SQLXML xmlObject) throws SQLException {
		throw new UnsupportedOperationException("Method updateSQLXML(String columnLabel, SQLXML xmlObject) not yet implemented.");
	}

	/* (non-Javadoc)
	 * @see java.sql.Wrapper#isWrapperFor(java.lang.Class)
	 */
	public boolean isWrapperFor (Class<?> iface) throws SQLException {
		// Throws instead of returning false, so callers probing for wrapped driver types must
		// catch UnsupportedOperationException.
		throw new UnsupportedOperationException("Method isWrapperFor(Class<?> iface) not yet implemented.");
	}

	/* (non-Javadoc)
	 * @see java.sql.Wrapper#unwrap(java.lang.Class)
	 */
	public <T> 
  T unwrap (Class<T> iface) throws SQLException {
		// Throws for every interface, including ResultSet itself, so unwrap cannot be used to
		// reach the access object. Use getData instead.
		throw new UnsupportedOperationException("Method unwrap(Class<T> iface) not yet implemented.");
	}
}
