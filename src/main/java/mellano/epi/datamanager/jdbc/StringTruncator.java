package mellano.epi.datamanager.jdbc;

import mellano.epi.datamanager.ConnectorException;
import mellano.epi.datamanager.Cursor;
import mellano.epi.log.LogManager;
import mellano.epi.log.LogManagerFactory;
import mellano.epi.reflect.Attribute;
import mellano.epi.reflect.AttributeAccessor;
import mellano.epi.util.SearchUtil;

import java.sql.SQLException;
import java.util.Arrays;

/**
 * Utility class that automatically determines the maximum number of characters 
 * that will fit in a CHAR/VARCHAR2 field when the string is composed of wide 
 * or narrow characters.
 */
public class StringTruncator
{
    /** 
     * The maximum size hint we are willing to tolerate. 
     * If a size_hint value larger than this is given it is capped to this value.
     */
    private static final int MAX_SIZE_HINT = 2048;
    
    /**
     * This is the size that will be initially tried if no size hint is 
     * given by the caller.
     */
    private static final int DEFAULT_SIZE_HINT = 256;
    
    /**
     * This constant sets an upper bound to the number of 'guess' queries the 
     * calling process thread is willing to make to the DBMS to determine the 
     * maximum number of characters. It is a failsafe way of preventing the 
     * system from sending ridiculous amounts of queries over a mistake or 
     * incorrectly given size_hint parameter.
     */
    private static final int MAX_QUERIES = 100;

    /** The test character from the 7-bit ASCII character set. */
    private static final char ASCII_TEST_CHAR = 'A';
    
    /** The test character from the extended Latin character set. */
    private static final char LATIN_TEST_CHAR = '\u00FF';
    
    /** 
     * The number of chars that fits in the target column if they are all in 
     * the lower 128 ASCII characters.
     */
    private int m_AsciiLimit;
    
    /** 
     * The number of chars that fits in the target column if they can be 
     * in the extended Latin character set.
     */
    private int m_LatinLimit;

    /**
     * 
     * @param connWrapper The connector wrapper to use for determining a limit.
     * @param objToInsert A pre-existing object that we can use to query & insert. 
     * You supply this object pre-populated.
     * @param atrToTruncate The attribute we are to determine the limit of. This 
     * cannot be a constraint attribute.
     * @param atrsToInsert The attributes we want to insert in the table to do 
     * our tests. These should be filled with the appropriate constraint values and/or
     * default values if necessary to insert successfully.
     * @param constraintAtrs The atributes to constrain out test inserts.
     * @param sizeHint If you supply a number greater than zero it will use that
     * number as the first guess. This is normally the length of the string as
     * specified in your intermediate class.
     * @throws SQLException For unexpected (and unrecoverable) failures.
     * @throws ConnectorException 
     */
    public StringTruncator(LocalTxnConnectorWrapper connWrapper, 
                           final JdbcIntermediate objToInsert, 
                           final Attribute atrToTruncate, 
                           Attribute[] atrsToInsert,
                           final Attribute[] constraintAtrs, 
                           int sizeHint)
                            throws SQLException, ConnectorException
    {
        // AOK, clean up the size hint 
        if (sizeHint < 1) 
        {
            // A hint of zero or below means no hint, so 256 is tried first.
            sizeHint = DEFAULT_SIZE_HINT;
        } 
        else if (sizeHint > MAX_SIZE_HINT)
        {
            // Capping the hint at 2048 keeps a wrong hint from starting the probes at a huge size.
            sizeHint = MAX_SIZE_HINT;
        }
        // All probes run on this connector and are rolled back at the end together with any row
        // inserted here. The bean keeps the last test string.
        final JdbcConnector conn = connWrapper.getJdbcConnector();

        final AttributeAccessor atrAccessor = atrToTruncate.getAccessor();
        
        // Get (or make) our master object
        Cursor c = conn.queryByExample(objToInsert, constraintAtrs, constraintAtrs);
        
        boolean isPresent = (c.nextAll().length > 0);        
        // The cursor is closed before any insert or update is issued on conn.
        c.close();
        // If the row is absent, it is inserted with the tested attribute null so the test updates
        // have a row to change.
        if (!isPresent)
        {
            // set the wide sting to null in the bean as we are creating it
            atrAccessor.set(objToInsert, null);
            conn.insertObject(objToInsert, atrsToInsert);
        }
        
        // find the ASCII length
        SearchUtil.TooHighSearchParameters params = new SearchUtil.TooHighSearchParameters();
        params.setInitialGuess(sizeHint);
        params.setMinimumAnswer(1);
        params.setGuessLimit(MAX_QUERIES);
        // Both searches share one parameter set: first guess sizeHint, smallest answer 1, at most
        // MAX_QUERIES probes each. The second search fills the column with a character outside
        // 7-bit ASCII; if the column needs more storage per such character, that limit comes out
        // lower.
        m_AsciiLimit = SearchUtil.tooHighSearch(params, new SearchUtil.TooHighGuessTester() {
            public boolean isTooHigh(int guess) {
                return isTooWide(guess, ASCII_TEST_CHAR,conn,objToInsert,constraintAtrs,atrAccessor);
            }
        });
        // find the LATIN length
        m_LatinLimit = SearchUtil.tooHighSearch(params, new SearchUtil.TooHighGuessTester() {
            public boolean isTooHigh(int guess) {
                return isTooWide(guess, LATIN_TEST_CHAR,conn,objToInsert,constraintAtrs,atrAccessor);
            }
        });
        
        // Now roll-back the changes
        connWrapper.rollback();
    }
    
    /**
     * Truncates the given text to the proper size.
     * @param text The text to truncate. May be null.
     * @return The truncated text, or null if text is null.
     */
    public String truncate(final String text)
    {
        if (text == null)
            return null;
        
        // Any character outside BASIC_LATIN (U+0000–U+007F) switches the whole string to the Latin
        // limit. With limits 40 and 20, a 30-char ASCII string is kept, but the same string with
        // one 'é' is cut to 20 chars.
        int limit = m_AsciiLimit;
        final int num = text.length();
        for (int i = 0; i < num; ++i)
        {
            final char c = text.charAt(i);
            final Character.UnicodeBlock blk = Character.UnicodeBlock.of(c);
            if (blk != Character.UnicodeBlock.BASIC_LATIN)
            {
                limit = m_LatinLimit;
                break;
            }
        }
        
        // Limits count chars, not bytes.
        if (text.length() > limit)
        {
            return text.substring(0, limit);
        }
        else
        {
            return text;
        }
    }
    
    /**
     * Actually performs the piece by piece search.
     * @param size The size to check if it is too wide.
     * @param testChar The character to fill the widened string with.
     * @param conn The connector to use to update the object in the database. 
     * @param objToInsert The object to populate and update in the database.
     * @param constraintAtrs The attributes to constrain the update with.
     * @param atrToTruncateAccessor The attribute accessor for the attribute 
     * being tested.
     * @return True if the field is too short; false otherwise.
     */
    private boolean isTooWide(int size, 
                              char testChar, 
                              JdbcConnector conn, 
                              JdbcIntermediate objToInsert,
                              Attribute[] constraintAtrs,
                              AttributeAccessor atrToTruncateAccessor)
    {
        
        String testString = makeTestString(size, testChar);
        
        atrToTruncateAccessor.set(objToInsert, testString);
        
        LogManager logMgr = LogManagerFactory.get();
        // Failed probes are expected, so exception logging is turned off while they run. The
        // previous setting is restored in finally, even on the early return.
        boolean wasLoggingSuppressed = logMgr.setExceptionLoggingSuppressed(true);
        
        try
        {
            Attribute[] atrs = new Attribute[] { atrToTruncateAccessor.getAttribute() };
            conn.updateAttributes(objToInsert, atrs, constraintAtrs);
        }
        catch (Exception e)
        {
            // Any failure, not only a length error, counts as too wide.
            return true;
        }
        finally
        {
            logMgr.setExceptionLoggingSuppressed(wasLoggingSuppressed);
        }
        return false;
    }
    
    /**
     * Creates a test string of the desired length of the desired character.
     * @param size The size of the string to create.
     * @param testChar The character contained in the string.
     * @return The desired test string.
     */
    private String makeTestString(int size, char testChar)
    {
        char[] chars = new char[size];
        Arrays.fill(chars, testChar);
        return new String(chars);
    }
}
