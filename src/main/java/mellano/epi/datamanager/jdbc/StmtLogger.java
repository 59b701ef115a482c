package mellano.epi.datamanager.jdbc;

import mellano.epi.datamanager.Intermediate;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerCls;
import mellano.epi.reflect.Attribute;
import mellano.epi.reflect.AttributeAccessor;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

/**
 * Renders a parameterised SQL statement with bound values in place of its '?' placeholders, for
 * logging. Bad input yields marker text in the output instead of an exception.
 */
class StmtLogger
{
	private static final Log log = LogManagerCls.findLog(StmtLogger.class);    
	private static final String missingAtrCN = "MISSING_ATR";    // MISSING ATTRIBUTE
	private static final String missingJdbcCN = "MISSING_JDBC";  // MISSING JdbcIntermediate bean
    private static final String indexOutOfBoundsCN = "PARAM_INDEX_OUT_OF_BOUNDS";  // OUT OF BOUNDS
	private static final String semiColonCN = ";";               // SEMI COLON
	private static final String isNullStringCN = " IS NULL ";     
	/**
	 * This must equal the length of " IS NULL " (9 characters, counting both spaces), because
	 * isNullIsNext compares exactly this many characters.
	 */
	private static final int isNullStringLenCN = 9;
	
	// Reference to a (default) SQL value converter.
	private static SqlValueConverter sqlConverter = null;
	
	

	/**
	 * Helper method. Converts an EPI bean + Attribute into its SQL equivalent.
	 * 
	 * @param jdbc JdbcIntermediate bean.
	 * @param atr Attribute to 'pull' from bean.
	 * @param isConstraint is Attribute atr a constraint.
	 * 
	 * @return String The string value.
	 */
	private static String getSqlVal(Intermediate jdbc, Attribute atr,
									boolean isConstraint)
	{
		// Markers are returned instead of throwing, so describing a statement cannot fail the
		// caller.
		if (atr == null)
		{
			return StmtLogger.missingAtrCN;
		}
		if (jdbc == null)
		{
			return StmtLogger.missingJdbcCN;
		}

		Object value;
		try
		{
			// Only the extension receives isConstraint. The accessor path reads the same value
			// either way.
			if (jdbc instanceof JdbcIntermediateExtension)
			{
				value =
					((JdbcIntermediateExtension) jdbc).getValue(atr,
																 isConstraint);
			} else
			{
				AttributeAccessor accessor = atr.getAccessor();
				value = accessor.get(jdbc);
			}
			// sqlConverter is non-null here, because every caller returns early when it is null.
			return sqlConverter.convertValToSqlFormat(value);
		} 
		catch (Exception e)
		{
			// Any failure, including one from the converter, appears as **ExceptionClassName** in
			// place of the value.
			return "**"+e.getClass().getName()+"**";
		}
	}
	

	/**
	 * Helper method. Retreive part of the original statement and indicate whether the 
	 * IS NULL string follows the current index (inclusive).
	 * 
	 * @param buf  Original statement to insert into.
	 * @param currentIndex Current index in buffer buf.
	 * 
	 * @return boolean True if IS NULL follows in buf at index i.
	 */
	private static boolean isNullIsNext(StringBuffer buf, int currentIndex)
	{
		String next9Chars;
		//get remaining configured number of characters
		int end = currentIndex + isNullStringLenCN;
		
		// The space test rejects most positions cheaply. The length test keeps substring inside
		// the buffer: index 5 in a 12-char buffer needs end 14 > 12, so it is no match.
		if (buf.charAt(currentIndex) == ' ' && (end <= buf.length()))
		{
			next9Chars = buf.substring(currentIndex, end);
			if (next9Chars != null && 
				next9Chars.equalsIgnoreCase(isNullStringCN))
			{
				return true;
			}
		}
		return false;
	}

	
	/**
	 * Used to set system-wide default value formatter.
	 * 
	 * @param defaultConverter default converter to use.
	 */
	public static void setSqlValueConverter(SqlValueConverter defaultConverter)
	{
		// This setting is shared by all callers. While it is null, every toString overload returns
		// the statement unchanged.
		sqlConverter = defaultConverter;
	}
	

	/**
	 * Used to retrieve the default value formatter set 
	 * for use by instances of this class.
	 * 
	 * @return SqlValueConverter The default converter.
	 */	
	public static SqlValueConverter getSqlValueConverter()
	{
		return sqlConverter;
	}
	
	

	/**
	 * Format a string into a JDBC SQL statement with corresponding values.
	 * 
	 * @param sqlStmt SQL string to modify.
	 * @param bindAtrs Values to str into SQL string.
	 * 
	 * @return String Formatted string.
	 */
	public static String toString(String sqlStmt, Object[] bindAtrs)
	{
        // A null statement yields the empty string here, while the other overloads return "null"
        // or "".
        if (sqlStmt == null) return "";
        
		if (bindAtrs == null || bindAtrs.length < 1)
			return sqlStmt;

		if (sqlConverter == null)
			return sqlStmt;

		String val;
		Object atrVal;

		//
		// get rid of any question marks
		//
		StringBuffer strippedStmt = stripQuestionMarkValues(sqlStmt);
		       
		int bufLen = strippedStmt.length();
		// Starting at -1 makes the first placeholder slot 0.
		int varCount = -1;

		// The buffer grows as values are inserted, so bufLen is refreshed after every replacement.
		for (int idx = 0; idx < bufLen; idx++)
		{
			// A " IS NULL " at this position uses up one slot without inserting anything, so each
			// later '?' takes the entry after it. For example, in "a IS NULL AND b=?" with two
			// values, b is given the second value.
			if (strippedStmt.charAt(idx) == '?')
			{
				varCount++;
				// The '?' is deleted and the value inserted at the same index. Advancing idx by
				// the value's length keeps a '?' inside an inserted value from being taken as a
				// placeholder.
				strippedStmt.deleteCharAt(idx);
				if (varCount < bindAtrs.length)
				{
					atrVal = bindAtrs[varCount];
					try
					{
						val = sqlConverter.convertValToSqlFormat(atrVal);
					} catch (SQLException e)
					{
						val = "**"+e.getClass().getName()+"**";	// We're logging an exception the driver threw!
					}
					strippedStmt.insert(idx, val);
					// StringBuffer.insert writes "null" for a null String. idx is then not
					// advanced, and those four characters hold no '?'.
					if (val != null)
						idx += val.length(); 
				} else
				{
				    // When there are more placeholders than values, a marker is inserted and
				    // scanning goes on.
				    strippedStmt.insert(idx, indexOutOfBoundsCN);
				    idx += indexOutOfBoundsCN.length();
				}
				bufLen = strippedStmt.length();
			}
			else if (isNullIsNext(strippedStmt, idx))
				varCount++;
		}
		// The semicolon is added only after substitution, not on the early returns.
		strippedStmt.append(semiColonCN);
		return strippedStmt.toString().replace((char) 7, '?');
	}

	/**
	 * Format a string into a JDBC SQL statement with corresponding values.
	 * 
	 * @param stmt SQL string to modify.
	 * @param jdbc Bean to mine values from.
	 * @param atrs Attributes to mine values with.
	 * 
	 * @return String Formatted string.
	 */
	public static String toString(
		String stmt,
		JdbcIntermediate jdbc,
		Attribute[] atrs)
	{
        if (stmt == null) return "";
        
		String val;
		Attribute atr;

		if (stmt == null)
		{
			return "null";
		}

		if (sqlConverter == null)
			return stmt;

		if (atrs == null || atrs.length < 1 || jdbc == null)
			return stmt;

		//
		// get rid of any question marks
		//
		StringBuffer strippedStmt = stripQuestionMarkValues(stmt);
			
		int bufLen = strippedStmt.length();
		int varCount = -1;

		for (int idx = 0; idx < bufLen; idx++)
		{
			if (strippedStmt.charAt(idx) == '?')
			{
				varCount++;
				strippedStmt.deleteCharAt(idx);
				if (varCount < atrs.length)
				{
					atr = atrs[varCount];
					val = getSqlVal(jdbc, atr, false);
					strippedStmt.insert(idx, val);
					if (val != null)
						idx += val.length(); 
				} else
				{
                    strippedStmt.insert(idx, indexOutOfBoundsCN);
                    idx += indexOutOfBoundsCN.length();
				}
				bufLen = strippedStmt.length();
			}
			else if (isNullIsNext(strippedStmt,idx))
				varCount++;
		}
		strippedStmt.append(semiColonCN);
		return strippedStmt.toString().replace((char) 7, '?');
	}

	/**
	 * Format a string into a JDBC SQL statement with corresponding values.
	 * 
	 * @param stmt SQL string to modify.
	 * @param jdbcs Beans to mine values from.
	 * @param atrs Attributes to mine values with.
	 * 
	 * @return String Formatted string.
	 */
	public static String toString(String stmt, Intermediate[] jdbcs,
								  Attribute[] atrs )
	{
		String val;
		Intermediate jdbc;
		Attribute atr;

		if (stmt == null)
		{
			return "null";
		}

		if (sqlConverter == null)
			return stmt;

		if (atrs == null || atrs.length < 1 || jdbcs == null || jdbcs.length < 1)
			return stmt;

		//
		// get rid of any question marks
		//
		StringBuffer strippedStmt = stripQuestionMarkValues(stmt);
		       
		int bufLen = strippedStmt.length();
		int varCount = -1;
		int atrIndex = 0;
		int jdbcIndex = 0;
		boolean incrementArrayIndexes;

		// Slots run bean by bean: every attribute of jdbcs[0], then every attribute of jdbcs[1].
		// With 2 beans and 3 attributes, slot 4 is atrs[1] of jdbcs[1].
		for (int idx = 0; idx < bufLen; idx++)
		{
			incrementArrayIndexes = false;
			if (strippedStmt.charAt(idx) == '?')
			{
				varCount++;
				incrementArrayIndexes = true;
				strippedStmt.deleteCharAt(idx);
				if ((varCount < (jdbcs.length*atrs.length)) && (jdbcIndex < jdbcs.length) && (atrIndex < atrs.length))
				{
					jdbc = jdbcs[jdbcIndex];
					atr = atrs[atrIndex];
					val = getSqlVal(jdbc, atr, false);
					strippedStmt.insert(idx, val);
					if (val != null)
						idx += val.length(); 
				} else
				{
                    strippedStmt.insert(idx, indexOutOfBoundsCN);
                    idx += indexOutOfBoundsCN.length();
				}
				bufLen = strippedStmt.length();
			}
			else if (isNullIsNext(strippedStmt, idx))
			{
				varCount++;
				incrementArrayIndexes = true;
			}
			
			// An IS NULL slot also advances the bean/attribute pair.
			if (incrementArrayIndexes)
			{
				atrIndex++;
				if (atrIndex >= atrs.length)
				{
					atrIndex = 0;
					jdbcIndex++;
				}
			}
				
		}
		strippedStmt.append(semiColonCN);
		return strippedStmt.toString().replace((char) 7, '?');
	}

	/**
	 * Format a string into a JDBC SQL statement with corresponding values.
	 * 
	 * @param stmt SQL string to modify.
	 * @param jdbc Bean to mine values from.
	 * @param atrs Attributes to mine values with.
	 * @param cons Constraint attributes to mine values with.
	 * 
	 * @return String Formatted string.
	 */
	public static String toString(
		String stmt,
		JdbcIntermediate jdbc,
		Attribute[] atrs,
		Attribute[] cons)
	{
		String val;
		Attribute atr;

		if (stmt == null)
		{
			return "null";
		}

		if (sqlConverter == null)
			return stmt;

		// Either array may be null but not both, and the bean is required.
		if ((atrs == null && cons == null) || jdbc == null)
			return stmt;

		// either array may be null here
		int atrsLen = (atrs == null) ? 0 : atrs.length;
		int consLen = (cons == null) ? 0 : cons.length;

		//
		// get rid of any question marks
		//
		StringBuffer strippedStmt = stripQuestionMarkValues(stmt);

		int bufLen = strippedStmt.length();
		int atrsIndex = 0;
		int constraintIndex = 0;
		boolean incrementArrayIndexes;
		int varCount = -1;
		boolean isConstraint;

		for (int idx = 0; idx < bufLen; idx++)
		{
			incrementArrayIndexes = false;
			if (strippedStmt.charAt(idx) == '?')
			{
				varCount++;
				isConstraint = false;
				incrementArrayIndexes = true;
				strippedStmt.deleteCharAt(idx);
				if (varCount < (atrsLen + consLen))
				{
					atr = null;
					if (atrsIndex < atrsLen)
					{
						atr = atrs[atrsIndex];
					} else if (constraintIndex < consLen)
					{
						atr = cons[constraintIndex];
						isConstraint = true;
					}
					if (atr != null)
					{
						val = getSqlVal(jdbc, atr, isConstraint);
						strippedStmt.insert(idx, val);
						if (val != null)
							idx += val.length();
					} else
					{
                        strippedStmt.insert(idx, indexOutOfBoundsCN);
                        idx += indexOutOfBoundsCN.length();
					}
				} else
				{
                    strippedStmt.insert(idx, indexOutOfBoundsCN);
                    idx += indexOutOfBoundsCN.length();
				}
				bufLen = strippedStmt.length();
			}
			else if (isNullIsNext(strippedStmt, idx))
			{
				varCount++;
				incrementArrayIndexes = true;
			}
			
			// increment indexes
			if (incrementArrayIndexes)
			{
				// atrsIndex keeps counting past atrsLen, and constraintIndex starts moving only
				// once atrsIndex exceeds it, so constraintIndex trails by one. With 2 attributes
				// and 2 constraints, slots 0 and 1 take atrs[0] and atrs[1]. Slot 2 takes cons[0],
				// then atrsIndex goes 2 → 3 > 2 and constraintIndex becomes 1. Slot 3 takes
				// cons[1].
				atrsIndex++;
				if (atrsIndex > atrsLen)
					constraintIndex++;
			}
		}
		strippedStmt.append(semiColonCN);
		return strippedStmt.toString().replace((char) 7, '?');
    
	}

	/**
	 * Formats an update statement with its attribute values and constraints.
	 * 
	 * @param stmt Update statement which includes attributes and constraints.
	 * @param jdbc bean to extract value from.
	 * @param vals attribute values.
	 * @param cons attribute constraints.
	 * 
	 * @return string representation of the statement.
	 */
	public static String toString(
		String stmt,
		JdbcIntermediate jdbc,
		Object[] vals,
		Attribute[] cons)
	{
		String val;
        Attribute atr;
		
		if (stmt == null)
			return "null";
		
		if (sqlConverter == null)
			return stmt;
		
		// The raw text is returned only when nothing can be substituted. If vals are present and
		// jdbc is null, constraint slots show MISSING_JDBC.
		if (vals == null && (cons == null || jdbc == null))
		{
			return stmt;
		}
		
		//
		// get rid of any question marks
		//
		StringBuffer strippedStmt = stripQuestionMarkValues(stmt);
		
		// Values come before constraints here. The first vals.length placeholders take vals and
		// the rest read constraint attributes from jdbc. IS NULL is not counted as a slot.
		int iVals = 0;
		int iCons = 0;
		// The loop reads the live length, so no bufLen refresh is needed.
		for (int idx = 0; idx < strippedStmt.length(); idx++)
		{
			if (strippedStmt.charAt(idx) == '?')
			{
				strippedStmt.deleteCharAt(idx);
				if (vals != null && iVals < vals.length)
				{
					try
					{
						val = sqlConverter.convertValToSqlFormat(vals[iVals++]);
					}
					catch (SQLException sqle)
					{
						// A converter failure is written as the exception's toString, not the
						// **ClassName** form.
						val = sqle.toString();
					}
					strippedStmt.insert(idx, val);
					idx += val == null ? 0 : val.length();
				}
				else if (cons != null && iCons < cons.length)
				{
					atr = cons[iCons++];
					val = getSqlVal(jdbc, atr, true);
					strippedStmt.insert(idx, val);
					idx += val == null ? 0 : val.length(); 
				} else
				{
                    strippedStmt.insert(idx, indexOutOfBoundsCN);
                    idx += indexOutOfBoundsCN.length();
				}
			}
		}
		
		strippedStmt.append(semiColonCN);
		return strippedStmt.toString().replace((char) 7, '?');
	}    

	/**
	 * Formats an update statement with its constraints and attribute values.
	 * 
	 * @param stmt Update statement which includes attributes and constraints.
	 * @param jdbc bean to extract value from.
	 * @param cons attribute constraints.
	 * @param vals attribute values.
	 * 
	 * @return string representation of the statement.
	 */
	public static String toString(
		String stmt,
		JdbcIntermediate jdbc,
		Attribute[] cons,
		Object[] vals )
	{
		String val;
        Attribute atr;
    
		if (stmt == null)
			return "null";
		
		if (sqlConverter == null)
			return stmt;
		
		if (vals == null && (cons == null || jdbc == null))
			return stmt;
		
		//
		// get rid of any question marks
		//
		StringBuffer strippedStmt = stripQuestionMarkValues(stmt);
		
		int iVals = 0;
		int iCons = 0;
		for (int idx = 0; idx < strippedStmt.length(); idx++)
		{
			if (strippedStmt.charAt(idx) == '?')
			{
				strippedStmt.deleteCharAt(idx);
				// Constraints take the first placeholders here and vals the rest, so the overload
				// must match the statement's placeholder order.
				if (cons != null && iCons < cons.length)
				{
					atr = cons[iCons++];
					val = getSqlVal(jdbc, atr, true);
					strippedStmt.insert(idx, val);
					idx += val == null ? 0 : val.length();
				}
				else if (vals != null && iVals < vals.length)
				{
					try
					{
						val = sqlConverter.convertValToSqlFormat(vals[iVals++]);
					}
					catch (SQLException sqle)
					{
						val = sqle.toString();
					}
					strippedStmt.insert(idx, val);
					idx += val == null ? 0 : val.length();
				} else
				{
                    strippedStmt.insert(idx, indexOutOfBoundsCN);
                    idx += indexOutOfBoundsCN.length();
				}
			}
		}
		
		strippedStmt.append(semiColonCN);
		return strippedStmt.toString().replace((char) 7, '?');
	}
	
	/**
	 * Formats an increment update statement with its values and constraints.
	 * 
	 * @param stmt Update statement which includes attributes and constraints.
	 * @param jdbc bean to extract value from.
	 * @param incrVals increment values.
	 * @param cons attribute constraints.
	 * 
	 * @return string representation of the statement.
	 */
	public static String toString(
		String stmt,
		JdbcIntermediate jdbc,
		long[] incrVals,
		Attribute[] cons )
	{
		String val;
        Attribute atr;
    
		if (stmt == null)
			return "null";
		
		if (sqlConverter == null)
			return stmt;
		
		if (incrVals == null && (cons == null || jdbc == null))
			return stmt;
		
		//
		// get rid of any question marks
		//
		StringBuffer strippedStmt = stripQuestionMarkValues(stmt);
		
		int iVals = 0;
		int iCons = 0;
		for (int idx = 0; idx < strippedStmt.length(); idx++)
		{
			if (strippedStmt.charAt(idx) == '?')
			{
				strippedStmt.deleteCharAt(idx);
				if (incrVals != null && iVals < incrVals.length)
				{
					// String.valueOf never returns null for a long, so the full length is always
					// skipped.
					val = String.valueOf(incrVals[iVals++]);
					strippedStmt.insert(idx, val);
					idx += val == null ? 0 : val.length();
				}
				else if (cons != null && iCons < cons.length)
				{
					atr = cons[iCons++];
					val = getSqlVal(jdbc, atr, true);
					strippedStmt.insert(idx, val);
					idx += val == null ? 0 : val.length();
				} else
				{
                    strippedStmt.insert(idx, indexOutOfBoundsCN);
                    idx += indexOutOfBoundsCN.length();
				}
			}
		}
		
		strippedStmt.append(semiColonCN);
		return strippedStmt.toString().replace((char) 7, '?');
	}

	
	/**
	 * Returns the first index at or after startingPoint whose operation has attributes or
	 * constraints, or -1. Operations with neither contribute no placeholders and are skipped.
	 */
	private static int getNextOperationIndex(int startingPoint, List operations)
	{
		int opSize = operations.size();
		if (startingPoint >= opSize)
			return -1;
		
		OperationAccessor op = null;
		for (int index = startingPoint; index < opSize; index++)
		{   
			op = (OperationAccessor)operations.get(index);
			if (op.getAttributes() != null || op.getConstraints() != null)
			{
				return index;
			}
		}
		return -1;
	}
	

	/**
	 * Format a string into a JDBC SQL statement with corresponding values.
	 * 
	 * @param stmt SQL string to modify.
	 * @param operations operations which which the sql was created.
	 * @param objs pojos from which the data came from.
	 * 
	 * @return String Formatted string.
	 */
	public static String toString(String stmt, List operations, List objs)
	{
        String val;
        JdbcIntermediate jdbc = null;
        Attribute atr = null;
        OperationAccessor op = null;
        boolean isInBounds  = false;
        boolean isConstraint;
        boolean getNextJdbc = false;
        boolean incrementArrayIndexes;
        Attribute[] atrs;
        Attribute[] cons;
        
        if (stmt == null)
        {
            return "null";
        }
        
        if (sqlConverter == null)
            return stmt;
        
        if (operations == null || objs == null)
            return stmt;
        
        // operations and objs are parallel: objs.get(i) is the bean for operations.get(i), so
        // lists of different sizes return the raw text.
        if (operations.size() != objs.size())
            return stmt;
        
        //
        // get rid of any question marks
        //
        StringBuffer strippedStmt = stripQuestionMarkValues(stmt);
        
        int bufLen = strippedStmt.length();
        int jdbcNumVars = 0;
        int jdbcIndex = getNextOperationIndex(0,operations);
        if (jdbcIndex < 0)
            return stmt;
        
        int atrsIndex = 0;
        int constraintIndex = 0;
        int varCount = -1;
        op  = (OperationAccessor)operations.get(jdbcIndex);
        jdbc = (JdbcIntermediate)objs.get(jdbcIndex);
        atrs = op.getAttributes();
        cons = op.getConstraints();
        
        // -1 marks an absent array. The bounds checks below require an index >= 0, so an absent
        // array is skipped.
        if (atrs == null)
        {
            atrsIndex = -1;
        }
        else
        {
            jdbcNumVars += atrs.length;
        }
        if (cons == null)
        {
            constraintIndex = -1;
        }
        else
        {
            jdbcNumVars += cons.length;
        }

        // Placeholders are numbered per operation. When one operation's attributes and constraints
        // are used up, varCount and the indexes reset and the next bean takes over.
        for (int idx = 0; idx < bufLen; idx++)
        {
            incrementArrayIndexes = false;
            if (strippedStmt.charAt(idx) == '?')
            {
                varCount++;
                strippedStmt.deleteCharAt(idx);
                incrementArrayIndexes = true;
                isInBounds = false;
                atr = null;   
                isConstraint = false;
                if (varCount < jdbcNumVars)
                {
                    isInBounds = true;
                    if (atrs != null && atrs.length > 0 && atrsIndex >= 0 && atrsIndex < atrs.length)
                    {
                        atr = atrs[atrsIndex];
                    } 
                    else
                    {
                        if (cons != null && cons.length > 0 && constraintIndex >= 0 && constraintIndex < cons.length)
                        {
                            atr = cons[constraintIndex];
                            isConstraint = true;
                        }
                        else
                        {
                            if (log.canLogError())
                            {
                                String msg = Msg.def.get(Msg.expInvArgCN, "StmtLogger.toString(): varCount = " + varCount +
                                    "; jdbcNumVars = " + jdbcNumVars + "; atrsIndex = " + atrsIndex + "; constraintIndex = " + constraintIndex);
                                log.error(msg);
                            }
                        }
                    }
                }
                if (isInBounds && atr != null)
                {
                    val = getSqlVal(jdbc, atr, isConstraint);
                    strippedStmt.insert(idx, val);
                    if (val != null)
                        idx += val.length();
                } 
                else
                {
                    strippedStmt.insert(idx, indexOutOfBoundsCN);
                    idx += indexOutOfBoundsCN.length();
                }
                bufLen = strippedStmt.length();
            }
            else if (isNullIsNext(strippedStmt,idx))
            {
                varCount++;
                incrementArrayIndexes = true;
            }
    
            // increment indexes
            if (incrementArrayIndexes)
            {
                getNextJdbc = false;
                if (atrs != null && cons != null)
                {
                    // This uses the same lagging scheme as the single-bean overload: the first
                    // constraint slot reads cons[0] once atrsIndex reaches atrs.length.
                    atrsIndex++;
                    if (atrsIndex > atrs.length)
                    {
                        constraintIndex++;
                        if (constraintIndex >= cons.length)
                        {
                            getNextJdbc = true;
                        }
                    }
                }
                else if (atrs != null)
                {
                    atrsIndex++;
                    if (atrsIndex >= atrs.length)
                    {
                        getNextJdbc = true;
                    }
                }
                else if (cons != null)
                {
                    constraintIndex++;
                    if (constraintIndex >= cons.length)
                    {
                        getNextJdbc = true;
                    }
                }
                else
                {
                    if (log.canLogError())
                    {
                        String msg = Msg.def.get(Msg.expInvArgCN, "StmtLogger.toString(): atrs == null && cons == null ");
                        log.error(msg);
                        
                    }                
                }
                if (getNextJdbc) // get next operation & jdbc bean and set atrsIndex 
                                 // & constraintIndex to initial values
                {
                    atrsIndex = 0;
                    constraintIndex = 0;
                    // varCount restarts so the bound check is made against the new operation's
                    // jdbcNumVars.
                    varCount = -1;
                    jdbcIndex = getNextOperationIndex(jdbcIndex+1,operations);
                    if (jdbcIndex >= 0)
                    {
                        op = (OperationAccessor)operations.get(jdbcIndex);
                        jdbc = (JdbcIntermediate)objs.get(jdbcIndex);
                        atrs = op.getAttributes();
                        cons = op.getConstraints();
                        jdbcNumVars = 0;
                        if (atrs == null)
                        {
                            atrsIndex = -1;
                        }
                        else
                        {
                            jdbcNumVars += atrs.length;
                        }
                        if (cons == null)
                        {
                            constraintIndex = -1;
                        }
                        else
                        {
                            jdbcNumVars += cons.length;
                        }
                    }
                }
            }
        }

        // No semicolon is appended in this overload.
        return strippedStmt.toString().replace((char) 7, '?');
    }

    /**
     * Formats the statement once per object, one line each.
     */
    public static String toString(String stmt, OperationAccessor op, List objs)
    {
        if (stmt == null)
        {
            return "null";
        }
        
        if (sqlConverter == null)
            return stmt;
        
        if (op == null || objs == null || objs.isEmpty())
            return stmt;
        
        Attribute[] atrs = op.getAttributes();
        Attribute[] cons = op.getConstraints();
        if (atrs == null && cons == null)
            return stmt;
        
        StringBuffer buf = new StringBuffer();
        JdbcIntermediate obj;
        String objStr;
        // The overload is chosen from which arrays exist. Each bean gives one line, joined by "\n"
        // with no trailing newline.
        for (Iterator it = objs.iterator(); it.hasNext();)
        {
            obj = (JdbcIntermediate)it.next();
            if (cons != null)
            {
                if (atrs != null)
                {
                    objStr = toString(stmt,obj,atrs,cons);
                }
                else // atrs == null
                {
                    objStr = toString(stmt,obj,(Attribute[])null,cons);
                }
            }
            else // cons == null
            {
                objStr = toString(stmt,obj,atrs);
            }
            buf.append(objStr);
            if (it.hasNext())
                buf.append("\n");
        }
        return buf.toString();
    }

	/**
	 * This method is used to getRidOf q marks which appeared withing a char in the query
	 * @param stmt
	 * @return
	 */
	private static StringBuffer stripQuestionMarkValues(String stmt)
	{
		// A single quote toggles literal state, so a doubled quote inside a literal flips it twice
		// and stays inside. In 'it''s?' the '?' is still masked.
		boolean isString = false;
        char[] stmtCharArray = stmt.toCharArray();
        for (int i = 0; i < stmtCharArray.length; i++)
        {
			if (stmtCharArray[i] == '\'')
			{
				isString = !isString;
			}
			// Masked placeholders become char 7, which the substitution loops never match. Each
			// caller puts the original '?' back after substitution.
			if (stmtCharArray[i] == '?' && isString)
			{
				// Put bell character in its place
				stmtCharArray[i] = (char) 7;				
			}
		}
		return new StringBuffer(new String(stmtCharArray));
	}	

}
