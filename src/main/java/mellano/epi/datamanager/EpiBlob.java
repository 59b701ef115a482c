package mellano.epi.datamanager;

import mellano.epi.datamanager.jdbc.JdbcConnector;
import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;
import mellano.epi.util.ExceptionUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Supplies convenience methods for working with database BLOBs.
 * @see EpiClob
 *
 */
public class EpiBlob implements Blob
{

    /**
     * Returned for SQL NULL; it has zero length, so sharing it exposes no writable content.
     */
    static final byte emptyByteArray[] = new byte[0];
    private static Log perfLog = LogManagerFactory.get ().
        findPerformance(EpiBlob.class);

    /**
     * Creates a new EpiBlob object containing the supplied data.
     * @param data data to store in the EpiBlob object
     */
    private EpiBlob (byte[]data)
        { this.data = data; }


    /**
     * Returns the String representation of the EpiBlob object
     */
    public String toString ()
        { return new String (data); }

    private byte[] data;


    /**
     * Loads a BLOB using the supplied data.
     * Use this method to store a BLOB for preparedStatements.
     * @param data The data to load on the BLOB. Can be null.
     * @param pstmt PreparedStatement containing the BLOB
     * @param index The index in the PreparedStatement to load the BLOB. The index specifies which '?' the BLOB goes in for parameterized statements.
     */
     public static void setBlob(byte[] data, PreparedStatement pstmt, int index)
           throws SQLException {

        if (pstmt == null) {
          throw new EpiIllegalArgumentException(Msg.def.get(Msg.expInvArgCN,
              "pstmt"));
        }

        Blob blob = null;

        Connection conn = pstmt.getConnection();
        // The dialect is asked only when the statement has a connection; otherwise the data is
        // wrapped in an EpiBlob.
        if (conn != null) {

          long startTime = System.currentTimeMillis();
          // The dialect may return its own Blob; null falls back to the EpiBlob wrapper below.
          blob = JdbcConnector.getSqlDialect(conn).epiBlobGetBlob(conn, data);
          long elapsedTime = System.currentTimeMillis() - startTime;

          if (perfLog.canLogPerformance(elapsedTime)) {
            // String.valueOf on a byte[] gives the array's identity text, so the log never holds
            // the blob's bytes.
            String operation = "EpiBlob.setBlob(pstmt): " + String.valueOf(data);
            perfLog.performance(elapsedTime, operation);
          }
        }
        //create Blob
        if (blob == null) {
         blob = new EpiBlob(data);
        }

        pstmt.setBlob(index, blob);
     }

      public static void setBlob(byte[] data, CallableStatement cstmt, int index)
              throws SQLException {

          if (cstmt == null) {
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.expInvArgCN,
                "cstmt"));
          }

          Blob blob = null;
          Connection conn = cstmt.getConnection();

          long startTime = System.currentTimeMillis();
          blob = JdbcConnector.getSqlDialect(conn).epiBlobGetBlob(conn, data);
          long elapsedTime = System.currentTimeMillis() - startTime;

          if (perfLog.canLogPerformance(elapsedTime)) {
            String operation = "EpiBlob.setBlob(cstmt): " +  String.valueOf(data);
            perfLog.performance(elapsedTime, operation);
          }

          //create Blob
          if (blob == null) {
             blob = new EpiBlob(data);
          }

          cstmt.setBlob(index, blob);
       }

    /**
     * Returns byte[] containing the BLOB stored in the CallableStatement. Use this method for callableStatements.
     * @param cstmt CallableStatement containing the BLOB
     * @param index The index in the CallableStatement that the BLOB is stored
     * @return The data stored in the BLOB
     * @exception java.sql.SQLException
     */
    public static byte[] getBytes (CallableStatement cstmt, int index)
        throws SQLException
        {
        if (cstmt == null) {
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.expInvArgCN,
                        "cstmt"));
        }

        Blob blob = cstmt.getBlob(index);

        // SQL NULL and a zero-length blob both come back as an empty array.
        if (blob == null)
            return emptyByteArray;
        else
            return getBytesFromBlob(blob);
        }


    /**
     * Returns byte[] containing the BLOB in the ResultSet.
     * Use this method to get the contents of a Blob that was retrieved in a Cursor.
     * @param rs ResultSet containing the BLOB
     * @param index The index in the ResultSet where that Blob is stored. This index is determined by the position of the BLOB in the EPI SQL if you are getting it from a Joincursor.
     * @return The data stored in the BLOB
     * @exception java.sql.SQLException
     */
    public static byte[] getBytes (ResultSet rs, int index)
        throws SQLException
        {
        if (rs == null) {
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.expInvArgCN,
                        "rs"));
        }

        Blob blob = rs.getBlob(index);
        if (blob == null)
            return emptyByteArray;
        else
            return getBytesFromBlob(blob);
        }


    private static byte[] getBytesFromBlob(Blob blob)
        throws SQLException
        {
        InputStream input = blob.getBinaryStream();
        int len = (int)blob.length();

        byte[] inData = null;
        try {
            // Blobs up to 32512 bytes are read in one call. Larger ones are read in 32512-byte
            // chunks, and the array grows each time. For example, 70000 bytes arrive as 32512 +
            // 32512 + 4976.
            if (len <= 32512)
                {
                inData = new byte[len];
                int off = 0, n;
                while (off < len && (n = input.read(inData, off, len - off)) != -1)
                    off += n;
                }
            else
                {
                int MAXSIZE = 32512;
                byte[] tmp;

                byte[] cbuffer = new byte[MAXSIZE];
                int nread = -1;
                while((nread = input.read(cbuffer)) != -1)
                    {
                    if (inData == null)
                        {
                        inData = new byte[nread];
                        System.arraycopy(cbuffer, 0, inData, 0, nread);
                        }
                    else
                        {
                        // Each chunk copies the whole accumulated array into a new one that is
                        // nread bytes longer.
                        tmp = new byte[nread+inData.length];
                        System.arraycopy(inData, 0, tmp, 0, inData.length);
                        System.arraycopy(cbuffer, 0, tmp, inData.length, nread);
                        inData = tmp;
                        tmp = null;
                        }
                    }
                }
            return inData;
        }
        catch (Exception ex)
            {
            String msg = Msg.def.get(Msg.expProblemReadingBlobDataCN);
            // Any read failure is rethrown as an SQLException with the original as its cause.
            SQLException e = ExceptionUtil.initCause(new SQLException(msg), ex);
            throw e;
            }
        finally
            {
            if (input != null)
                {
                try { input.close(); } catch (IOException ignored) { }
                }
            }
        }


    /*************************************************
     *  Implementation for class java.sql.Blob
     *************************************************/
    /**
     * Reurns an stream which allows reading from this EpiBlob
     */
    public InputStream getBinaryStream ()
        { return new ByteArrayInputStream (data); }

    public byte[] getBytes (long pos, int length)
                         throws
        SQLException
    {
        byte[] tmp = new byte[length];
        // JDBC positions start at 1, so getBytes(3, 2) copies data[2] and data[3].
        int posInt = (int)pos;
        posInt--;
        System.arraycopy(data,posInt,tmp,0,length);
        return tmp;
    }

    public long length() {
        return data.length;
    }

    /**
     * Only EpiBlob search targets are compared; any other Blob gives -1.
     */
    public long position(Blob searchBlob, long start) {
        if (searchBlob instanceof EpiBlob) {
            final EpiBlob blob = (EpiBlob) searchBlob;
            return position(blob.data, start);
        }
        return -1;
    }

    public long position(byte[] searchData, long start) {
        // start is 1-based. After a mismatch, the search resumes at the byte after the start of
        // the failed partial match.
        start--;
        int pos = -1;
        int i = (int)start,j=0;
        while (i < data.length) {
            if (data[i] == searchData[j]) {
                if (pos == -1) {
                    pos = i;
                }
                j++;
                if (j == searchData.length) {
                    return pos + 1;
                }
            } else if (pos > -1) {
                i = pos + 1;
                pos = -1;
                j = 0;
                continue;
            }
            i++;
        }

        return -1;
    }

    public void truncate(long len) throws SQLException {
        if (len < 0)
            throw new SQLException(Msg.def.get(Msg.expInvArgCN,"len"));
        byte[] newarr = new byte[(int)len];
        System.arraycopy(data,0,newarr,0,(int)len);
        data = newarr;
    }

    /**
     * Written bytes reach data only on close(). pos is used directly as an array offset. For
     * example, with 10 bytes, pos 8 and 5 bytes written, data becomes 13 bytes: 8 kept, then 5
     * new.
     */
    public OutputStream setBinaryStream(final long pos) throws SQLException {
        return new ByteArrayOutputStream() {
		public void close() throws IOException {
            super.close();
	    // With no data, or a write at 0 at least as long as data, the written bytes replace data
	    // entirely. A shorter write at 0 overwrites only the prefix.
	    if (data == null || (pos == 0 && data.length <= size())){
		data = toByteArray();
	    }
            else if (pos + size() <= data.length) {
                // this is safe as long as no other thread is allowed to set/read
                // the data array while this thread is in this method
                System.arraycopy(buf, 0, data, (int) pos, size());
            } else {
                byte[] tmp = new byte[(int) pos + size()];
                System.arraycopy(data, 0, tmp, 0, (int) pos);
                System.arraycopy(buf, 0, tmp, (int) pos, size());
                data = tmp;
            }
        }
    };
    }

    public int setBytes(long pos, byte[] bytes, int offset, int len)
        throws SQLException
        {
        // pos is an array offset. Writing past the end grows the array to pos+len and leaves any
        // gap zero-filled. For example, 4 bytes plus setBytes(6, b, 0, 2) gives 8 bytes, with
        // indexes 4 and 5 zero.
        if (pos+len > data.length) {
            byte[] newarr = new byte[(int)(pos+len)];
            System.arraycopy(data,0,newarr,0,data.length);
            data = newarr;
        }
        System.arraycopy(bytes,offset,data,(int)pos,len);
        return len;
        }

    public int setBytes(long pos, byte[] bytes) throws SQLException {
        return setBytes(pos, bytes, 0, bytes.length);
    }


    /**
     * Of the methods here, only the setBinaryStream writer checks for a null array.
     */
    public void free() {
        data = null;
    }

    public InputStream getBinaryStream(final long pos, final long length) {
      // pos is used as a 0-based array offset here.
      return new ByteArrayInputStream(data, (int)pos, (int)length);
    }

}
