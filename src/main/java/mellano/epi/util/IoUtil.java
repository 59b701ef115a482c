package mellano.epi.util;

import mellano.epi.error.EpiIllegalStateException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * <b>Summary</b> - this class contains input/output-related utility methods.
 * 
 */
public class IoUtil
{
    /** Classes that serialized input from outside may hold: the product's own and the JDK's; all others are refused. */
    public static final ObjectInputFilter serialFilterCN =
        ObjectInputFilter.Config.createFilter("mellano.**;com.mellano.**;java.**;javax.**;!*");

    /**
     * Prints the stack trace from the throwable.
     * @param t Contains the stack trace.  If null, nothing will be printed
     * @param buf StringBuffer where the stack trace will be saved
     */
    public static void printStackTrace(Throwable t, StringBuffer buf)
    {
        if( t != null )
        {
            StringWriter w = new StringWriter();
            PrintWriter pw = new PrintWriter(w);
            t.printStackTrace(pw);
            pw.flush();
            // trim drops the trailing line break left by printStackTrace.
            buf.append(w.toString().trim());
        }
    }

    /**
     * Returns the stack trace as a single string.
     * @param t Contains the stack trace.  If null, an empty string will be returned
     * @return stack trace formatted into a string
     */
    public static String getStackTrace(Throwable t)
    {
        // A null throwable appends nothing, so the result is empty.
        StringBuffer buf = new StringBuffer();
        printStackTrace(t, buf);
        return buf.toString();
    }

    public static String readFile(final String inputFile)
        throws IOException
    {
        // Bytes are decoded with the platform default charset.
        return new String(readFileAsByteArray( inputFile ));
    }

    /**
     * Returns a byte array representing the content of the input file
     * @param inputFile - input file name
     * @return byte array representing the input file
     * @throws IOException if the file cannot be read
     */
    public static byte[] readFileAsByteArray(final String inputFile)
        throws IOException
    {
        FileInputStream f = new FileInputStream(inputFile);
        try
        {
            byte[] b = new byte[f.available()];
            int off = 0;
            int num;
            while ( off < b.length && ( num = f.read(b, off, b.length - off) ) > 0 )
            {
                off += num;
            }
            return b;
        }
        finally
        {
            f.close();
        }
    }
    
    public static String readStream(InputStream in)
        throws IOException
    {
        ByteArrayOutputStream bStream = getByteArrayStreamFor(in);
        // Bytes are decoded with the platform default charset.
        String retVal = bStream.toString();
        bStream.close();
        return retVal;
    }

    public static byte[] readStreamAsByteArray(InputStream in)
        throws IOException
    {
        ByteArrayOutputStream bStream = getByteArrayStreamFor(in);
        byte[] retVal = bStream.toByteArray();
        bStream.close();
        return retVal;
    }

    private static ByteArrayOutputStream getByteArrayStreamFor(InputStream in)
        throws IOException
    {
        byte[] b = new byte[4096];
        // A null stream yields null instead of a buffer.
        if( in == null )
            return null;

        ByteArrayOutputStream bStream = new ByteArrayOutputStream();
        int num;
        // read returns -1 at end of stream, which ends the loop.
        while ( ( num = in.read(b) ) > 0 )
        {
            bStream.write(b, 0, num);
        }
        return bStream;
    }

    /**
     * Deletes the file, or the directory with all its files and sub-directories
     *
     * @param trgDir file or directory to delete
     * @return true if it no longer exists
     */
    public static boolean deleteFileOrDirectory(File trgDir)
    {
        // A null or missing file counts as already deleted.
        if (trgDir == null)
        {
            return true;
        }
        if (!trgDir.exists())
        {
            return true;
        }
        if (trgDir.isDirectory())
        {
            // Children go first because File.delete fails on a non-empty directory. The first
            // child that cannot be deleted stops the walk, and false is returned. If listFiles
            // returns null, only the directory delete decides the result.
            File[] existingFiles = trgDir.listFiles();
            if (existingFiles != null)
            {
                for (int i = 0; i < existingFiles.length; i++)
                {
                    if (!deleteFileOrDirectory(existingFiles[i]))
                    {
                        return false;
                    }
                }
            }
        }
        return trgDir.delete();
    }

    /**
     * Deep copy made by writing the object out and reading it back. Everything it reaches must be
     * serializable, and any failure is rethrown as EpiIllegalStateException.
     */
    public static Serializable copyViaSerialization(Serializable orig)
    {
        try
        {
            CopyByteArrayOutputStream byteStream =
                    new CopyByteArrayOutputStream();
            ObjectOutputStream o_stream =
                    new ObjectOutputStream(byteStream);

            o_stream.writeObject(orig);
            // Closing flushes the object stream, so all bytes are in the buffer before it is read
            // back.
            o_stream.close();

            // get bytes out of output stream into array
            ByteArrayInputStream inByteStream =
                    new ByteArrayInputStream(
                                byteStream.getBuf());

            // The buffer can be longer than the written data. Only one object is read, so the
            // unused tail is never touched.
            ObjectInputStream i_stream =
                    new ObjectInputStream(inByteStream);

            Serializable retval = (Serializable)i_stream.readObject();
            i_stream.close();

            return retval;
        }
        catch (Exception e)
        {
            throw new EpiIllegalStateException("", e);
        }
    }

    /**
     * We just expose the internal buffer for wrapping hand over; no need
     * to copy it.
     */
    private static class CopyByteArrayOutputStream extends ByteArrayOutputStream
    {
        CopyByteArrayOutputStream()
        {
            super();
        }
        
        /**
         * Returns the live internal array, which may be longer than size(). Bytes past size() are
         * not data.
         */
        byte[] getBuf()
        {
            return buf;
        }
    }

    /**
     * Returns a unique set of files.
     * Duplicates are determined by file canonical paths.
     * @param fileNames The list of file names to uniquify
     * @param o_uniqueFileNames Collection where unique file names will be returned
     */
    public static void uniquifyFileNames(Collection fileNames, Collection o_uniqueFileNames)
    {
        Set uniqueCanonicalFiles = new HashSet(fileNames.size());
        for(Iterator i = fileNames.iterator(); i.hasNext() ;)
        {
            // Elements must be Strings; anything else throws ClassCastException.
            String fileName = (String)i.next();
            File f = new File(fileName);
            try
            {
                // If the canonical path cannot be found, the file as given is compared instead.
                f = f.getCanonicalFile(); 
            }
            catch (IOException ignored)
            {
                // ignored
            }
            // Keeps the first name seen for each canonical file, in the order given. Later names
            // for the same file are left out.
            if (uniqueCanonicalFiles.add(f))
            {
                o_uniqueFileNames.add(fileName);
            }
        }
    }

}
