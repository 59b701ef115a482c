package mellano.epi.datamanager;

import mellano.epi.datamanager.jdbc.JdbcConnector;
import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;

import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Contains convenience methods for working with database CLOBs.
 * @see EpiBlob
 *
 */
public class EpiClob implements Clob
{

  private static Log perfLog = LogManagerFactory.get ().
      findPerformance(EpiClob.class);


    /**
     * Creates a new EpiClob object containing the supplied data
     * @param data data to store in the EpiClob object
     */
    private EpiClob (String data)
        { this.data = data; }


    /**
     * Returns persistent representation of the EpiClob Object
     */
    public String toString ()
        { return data; }

    // States
    private String data;
    /**
     * Clarify instances return data directly from getStringFromClob without calling getSubString.
     */
    private boolean clarifyClob = false;

    static final String oracleCN = "Oracle JDBC driver";
    static final int maxChunkSizeCN = 32512;

    public static void setClob(String data, PreparedStatement pstmt, int index) throws SQLException
    {
        if (pstmt == null) {
          throw new EpiIllegalArgumentException(Msg.def.get(Msg.expInvArgCN,
              "pstmt"));
        }
        // A null string is bound as SQL NULL of type CLOB, and the dialect is not consulted.
        if (data == null)
        {
            pstmt.setNull(index, Types.CLOB);
        }
        else {
          Object clob = null;
          Connection conn = pstmt.getConnection();
          long startTime = System.currentTimeMillis();
          // The dialect may return a Clob, a String or another object, and each is bound with its
          // matching setter. Null falls back to an EpiClob wrapper.
          clob = JdbcConnector.getSqlDialect(conn).epiClobGetClob(conn, data);
          long elapsedTime = System.currentTimeMillis()  - startTime;

          if (perfLog.canLogPerformance(elapsedTime)) {
            // At the performance threshold, the full clob text is written to the log.
            String operation = "EpiClob.setClob(pstmt): " +  String.valueOf (data);
            perfLog.performance(elapsedTime, operation);
          }

          if (clob == null) {
             clob = new EpiClob(data);
          }

          if (clob instanceof Clob)
            pstmt.setClob(index, (Clob)clob);
          else if (clob instanceof String)
            pstmt.setString(index, (String)clob);
          else
            pstmt.setObject(index, clob);
        }
    }

    public static void setClob(String data, CallableStatement cstmt, int index) throws SQLException
    {
        // CallableStatement extends PreparedStatement, so this cast always succeeds and the
        // behaviour is identical.
        setClob(data, (PreparedStatement) cstmt, index);
    }


    /**
     * This method returns a String representation of a Clob from a resultset.
     * The Clob is represented by a String that is passed to setClob or setString in an
     * UpdateStatement or by an IntermediateField that returns a String.
     * 
     * @param rs ResultSet containing the Clob to be retrieved.
     * @param index The index of the data in the ResultSet. This is only required for Joins returned from a ResultSet, IntermediateObject cursor fields will automatically retrieve the data.
     * @return String The String representation of the stored Clob.
     */
    public static String getString(ResultSet rs, int index)
        throws SQLException
        {

        if (rs == null) {
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.expInvArgCN,
                        "rs"));
        }

        return rs.getString(index);
        }

    /**
     * This method returns a String representation of a Clob from a CallableStatement.
     * The Clob is represented by a String that is passed to setClob or setString in an
     * UpdateStatement or by an IntermediateField that returns a String.
     * 
     * @param cstmt CallableStatement containing the parameter which is a Clob to be retrieved.
     * @param index The index of the result in the CallableStatement.
     * @return String The String representation of the stored Clob.
     */
    public static String getString(CallableStatement cstmt, int index)
        throws SQLException
        {

        if (cstmt == null) {
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.expInvArgCN,
                        "cstmt"));
        }
        return cstmt.getString(index);
        }

    /**
     * This method returns a String representation of the passed Clob.
     * The Clob is represented by a String that is passed to setClob or setString in an
     * UpdateStatement or by an IntermediateField that returns a String.
     * 
     * @param cl Clob to be retrieved.
     * @return String The String representation of the stored Clob.
     *
     */
    public static String getStringFromClob(Clob cl)
        throws SQLException
        {
        if (cl instanceof EpiClob && ((EpiClob)cl).clarifyClob)
           return ((EpiClob)cl).data;

        // JDBC positions start at 1, so this reads the whole content, with its length cast to int.
        return cl.getSubString(1, (int)cl.length());
        }


    /**
     * Creates an EpiClob instance based on the supplied String.  Intended for
     * use when connecting to clarify databases.
     */
    public static Clob getClarifyClob(String data)
        throws SQLException
        {
        EpiClob cl = new EpiClob(data);
        cl.clarifyClob = true;
        return cl;
        }


    /*************************************************
     *  Implementation for class java.sql.Clob
     *************************************************/
    public InputStream getAsciiStream ()
        {
        // Each char becomes one byte by truncation to its low 8 bits, so characters above 0xFF
        // lose their high bits.
        return new InputStream() {
            Reader sr = getCharacterStream();
            int pos = 0;
            int markPos = 0;

            public int available() throws IOException {
                return EpiClob.this.data.length() - pos;
            }

            public synchronized void mark(int readlimit) {
                try {
                    sr.mark(readlimit);
                    markPos = pos;
                } catch (Exception ignore) {
                }
            }

            public boolean markSupported() {
                return sr.markSupported();
            }

            public int read(byte[] b, int off, int len) throws IOException {
                char[] c = new char[len];
                int r = sr.read(c,0,c.length);
                if (r<0)
                    return r;
                pos += r;
                for (int i=0; i<r; i++)
                    b[off+i] = (byte)c[i];
                return r;
            }

            public int read(byte[] b) throws IOException { return read(b,0,b.length); }
            public synchronized void reset() throws IOException { sr.reset(); pos = markPos; }
            public long skip(long n) throws IOException { long s = sr.skip(n); pos += s; return s; }
            public int read() throws IOException {
                byte b[] = new byte[1];
                if (read(b) < 0)
                    return -1;
                // Masking maps bytes 0x80 to 0xFF to 128 to 255, keeping -1 reserved for end of
                // stream.
                return b[0] & 0xFF;
            }
        };
        }

    public Reader getCharacterStream ()
        { return new StringReader (data); }

    public long length ()
        { return data.length(); }


    public String getSubString (long pos, int length)
        throws SQLException
        {
        // JDBC positions start at 1, so getSubString(1, 3) on "abcdef" returns "abc".
        pos--;
        return data.substring((int)pos, (int)(pos+length));
        }


    public long position (Clob searchClob, long start) {
        start--;
        String searchStr=null;
        try
        {
            searchStr= searchClob.getSubString(1,(int)searchClob.length());
        }
        catch(SQLException e) {
            // A search clob that cannot be read is treated as not found.
            return -1;
        }
        int idx = data.indexOf(searchStr,(int)start);
        return idx < 0 ? idx : idx + 1;
    }

    public long position (String searchStr, long start) {
        start--;
        int idx = data.indexOf(searchStr,(int)start);
        return idx < 0 ? idx : idx + 1;
    }


    public int setString(long pos,String replacement,int offset,int len)
        {
        // pos is a 0-based offset here. For example, "abcdef" with setString(2, "XY", 0, 2)
        // becomes "abXYef". A replacement running past the end lengthens data.
        StringBuffer sb = new StringBuffer();
        sb.append(data.substring(0,(int)pos));
        sb.append(replacement.substring(offset,offset+len));
        if (len+pos < data.length())
            sb.append(data.substring((int)(len+pos)));
        data = sb.toString();
        return len;
        }


    public int setString(long pos, String replacement)
        { return setString(pos, replacement, 0, replacement.length()); }


    public void truncate(long len) throws SQLException {
        data=data.substring(0,(int)len);
    }

    public Writer setCharacterStream(final long pos) throws SQLException
        {
    	return new CharArrayWriter() {
		
    		// On close, data up to pos is kept, then the written text, then any tail of data
    		// beyond the new length. For example, "abcdef", pos 2 and "XY" give "abXY" + "ef".
    		public void close()
    		{
    			super.close();
    			String newdata = new String (this.toCharArray());
    			if (pos > 0)
    				newdata=data.substring(0,(int)pos)+newdata;
    			if (data.length() > newdata.length())
    				newdata=newdata+data.substring(newdata.length());
    			data=newdata;
    		}  
    	}; 
        }  

    public OutputStream setAsciiStream(final long pos) throws SQLException {
        return new ByteArrayOutputStream() {
            public void close() throws IOException {
                super.close();
                // Bytes are decoded with the platform default charset. Unlike the character
                // writer, null data is allowed, and the written text then becomes the whole
                // content.
                String newdata = new String(toByteArray());
                if (pos > 0 && data != null)
                    newdata=data.substring(0,(int)pos)+newdata;
                if (data != null && data.length() > newdata.length())
                    newdata=newdata+data.substring(newdata.length());
                data=newdata;
            }
        };
    }

    public void free() {
        data=null;
    }

    public Reader getCharacterStream(final long pos, final long length) {
        // pos is used as a 0-based start index here.
        return new StringReader(data.substring((int)pos, (int)(pos + length)));
    }


}
