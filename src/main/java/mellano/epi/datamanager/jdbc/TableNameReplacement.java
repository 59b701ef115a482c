/*
 * Rewrites SQL so that configured original table names point at replacement tables, and answers
 * name lookups in both directions. On class load, init reads the data manager's pairs of original
 * and replacement names and builds one case-insensitive pattern over all original names. It also
 * matches each configured table to a JdbcIntermediate class and records which of those need a
 * partition value supplied on insert. Lookups and SQL rewriting fall back to the given name when
 * nothing is configured. A per-thread flag from suppressReplacement turns rewriting off for the
 * calling thread, though name2replacementName ignores it when asked to.
 */
package mellano.epi.datamanager.jdbc;

import mellano.epi.datamanager.ClassDataMapInfo;
import mellano.epi.datamanager.DataManagerCls;
import mellano.epi.datamanager.DataManagerFactory;
import mellano.epi.datamanager.DataMap;
import mellano.epi.datamanager.ValueMap;
import mellano.epi.error.EpiIllegalStateException;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerCls;
import mellano.epi.management.ComplexObj;
import mellano.epi.reflect.Attribute;
import mellano.epi.session.EpiSessionContext;
import mellano.epi.util.TestUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TableNameReplacement {
  /**
   * Placed inside TO_DATE(..., 'DD/MM/YYYY') when no partition initial value is configured.
   */
  private static final String DEFAULT_PARTITION_DATE_ON_CREATION = "01/01/1900";

  /**
   * Set once when the class loads; it is true only when a config array with at least one entry
   * exists and init finishes without throwing.
   */
  public static final boolean amReplacingCN = init();

  /**
   * A non-null value means replacement is off for the current thread; it is registered with the
   * session in suppressReplacement.
   */
  private static final ThreadLocal<Boolean> suppressReplacementTlCN = new ThreadLocal<Boolean>();

  /**
   * Keys and values are upper-cased; the maps stay null when nothing is configured, and the lookup
   * methods test for that null.
   */
  private static Map<String,String> s_origTableName2ReplacementName;
  private static Map<String,String> s_replacementName2OrigTableName;
  private static Pattern s_ReplacementPat;
  /**
   * Keyed by class identity, so a subclass of a mapped intermediate class finds no entry.
   */
  private static Map<Class<?>, String> s_IntermedCls2newName;
  private static Map<Class<?>, String> s_IntermedCls2partitionerInitStr;
  private static Map<String, String> s_origTableName2partitionerInitStr;
  /**
   * A SQL expression, either the configured initial partition value or a TO_DATE built from the
   * default date.
   */
  private static String sqlPartitionValueOnInsert;

  private static final Log log = LogManagerCls.findLog(TableNameReplacement.class);


  private static synchronized boolean init( ) {
    Object configObj = DataManagerFactory.isSet() ? ((DataManagerCls)DataManagerFactory.get()).getTableNameReplacementConfigObj() : null;
    // An unset data manager or a missing config leaves every map null and disables replacement.
    if( configObj == null) { return false; }

    if( !configObj.getClass().isArray()) { throw new EpiIllegalStateException(Msg.def.get(Msg.expBadConfigDataTypeCN,"DataManager "+"ReplaceTableNames")); }
    Object[] configObjAr = (Object[])configObj;
    if( configObjAr.length < 1) { return false; }


    s_origTableName2ReplacementName = new HashMap<String,String>(configObjAr.length*4+1);
    s_replacementName2OrigTableName = new HashMap<String,String>(configObjAr.length*4+1);
    for( int i=0; i<configObjAr.length; ++i) {
      // Each entry holds the original name at index 0 and the replacement at index 1; if an
      // original name repeats, the later entry overwrites the earlier one.
      Object[] valArray = ((ComplexObj)configObjAr[i]).getObjAr();
      String origName = ((String)valArray[0]).toUpperCase();
      String replacement = ((String)valArray[1]).toUpperCase();
      s_origTableName2ReplacementName.put(origName, replacement);
      s_replacementName2OrigTableName.put(replacement, origName);
    }

    
    // For originals ORDERS and ITEMS this builds "\bORDERS\b|\bITEMS\b|" and then drops the last
    // '|', so only whole words match.
    StringBuffer patBuf = new StringBuffer();
    Set<String> keySet = s_origTableName2ReplacementName.keySet();
    for( Iterator<String>iter=keySet.iterator(); iter.hasNext();) {
      String origName = iter.next();
      patBuf.append("\\b");
      patBuf.append(origName);
      patBuf.append("\\b");
      patBuf.append('|');
    }
    // The key set is never empty here, because the config array has at least one entry, so there
    // is always a trailing '|' to remove.
    patBuf.setLength(patBuf.length()-1);
    s_ReplacementPat = Pattern.compile(patBuf.toString(), Pattern.CASE_INSENSITIVE);

    Map intCls2Dm = DataMap.getIntermedCls2Datamap();
    // Names are removed as matching intermediate classes are found; any name left over fails init
    // below.
    Set<String> notFoundTbls = new HashSet<String>(keySet);

    // these tables need not have an intermediate class, so don't require them
    notFoundTbls.remove("TABLE_BPM_LITE_PROC_INST".toUpperCase());
    notFoundTbls.remove("TABLE_BPM_STEP_INST_REDO".toUpperCase());
    
    // When configured, this SQL value replaces the default TO_DATE expression used for partitioned
    // inserts.
    sqlPartitionValueOnInsert = (String)((DataManagerCls)DataManagerFactory.get()).getPartitionerInitialValueConfigObj();
    if( sqlPartitionValueOnInsert == null ) { sqlPartitionValueOnInsert = "TO_DATE('" + getDefaultPartionValueOnCreation() + "', 'DD/MM/YYYY')"; }
    
    try {
      s_IntermedCls2newName = new IdentityHashMap<Class<?>,String>(configObjAr.length*4+1);
      s_IntermedCls2partitionerInitStr = new IdentityHashMap<Class<?>,String>(configObjAr.length*4+1);
      s_origTableName2partitionerInitStr = new HashMap<String,String>(configObjAr.length*4+1);
      for( Iterator intClsIter = intCls2Dm.keySet().iterator(); intClsIter.hasNext(); ) {
        Class intCls = (Class)intClsIter.next();
        if( !JdbcIntermediate.class.isAssignableFrom(intCls)) {continue;}
        // Creates an instance only to read its table name, so each intermediate class needs a
        // no-argument constructor; any failure is rethrown at the catch below.
        JdbcIntermediate intObj = (JdbcIntermediate)intCls.newInstance();
        String tblName = intObj.getTableName();
        String newName = s_origTableName2ReplacementName.get(tblName.toUpperCase());
        if( newName != null) {
          notFoundTbls.remove(tblName.toUpperCase());
          s_IntermedCls2newName.put(intCls, newName);
          
          ClassDataMapInfo mapInfoForInt = (ClassDataMapInfo)intCls2Dm.get(intCls);
          Set<DataMap> dmaps = mapInfoForInt.getMaps();

          // A renamed table with no data map is only logged; init carries on.
          if( dmaps.size() < 1) {
            log.error(Msg.def.get(Msg.expNoMapForTblRenameCN, "ReplaceTableNames",tblName, intCls.getName()));
          }

      
          // Only tables whose PARTITIONER attribute is absent or unmapped get an initial value to
          // use on insert.
          if( partitionNotMapped(intCls, (ClassDataMapInfo)intCls2Dm.get(intCls))) {
            s_IntermedCls2partitionerInitStr.put(intCls, sqlPartitionValueOnInsert);
            s_origTableName2partitionerInitStr.put(tblName.toUpperCase(), sqlPartitionValueOnInsert);
          }
        }
      }
      if( s_origTableName2ReplacementName.containsKey("TABLE_BPM_LITE_PROC_INST".toUpperCase())) {
    	  s_origTableName2partitionerInitStr.put("TABLE_BPM_LITE_PROC_INST".toUpperCase(), sqlPartitionValueOnInsert);
      }
      if( s_origTableName2ReplacementName.containsKey("TABLE_BPM_STEP_INST_REDO".toUpperCase())) {
    	  s_origTableName2partitionerInitStr.put("TABLE_BPM_STEP_INST_REDO".toUpperCase(), sqlPartitionValueOnInsert);
      }
    } catch( Exception e ) {
      throw new EpiIllegalStateException(Msg.def.get(Msg.expInitTblNameReplaceCN), e);
    }

    // Every configured table, apart from the two exempted above, must belong to some intermediate
    // class.
    if( notFoundTbls.size() > 0) {
      throw new EpiIllegalStateException(Msg.def.get(Msg.expNoClsForTblNameCN, "ReplaceTableNames",notFoundTbls.toString()));
    }
    // In test mode each connection gets wrapped so that SQL still naming an original table is
    // reported.
    if( TestUtil.IsInTestCN ) {
      TestUtil.get().addConnectionWrapper(TestTableNameReplacementConnection.connectionWrapperCN);
    }
    
    return true;
  }

   /**
    * Returns true when the class has no PARTITIONER attribute, or when no non-iterative data map
    * has a value map whose intermediate attributes include it; iterative maps are skipped.
    */
   private static boolean partitionNotMapped( Class<?> intCls, ClassDataMapInfo cdmi ) {
    Attribute attribute = Attribute.getAttribute(intCls, "PARTITIONER");
    boolean notMapped = true;
    if(attribute == null)
    	return true;
    HashSet<DataMap> maps = cdmi.getMaps();
    
    for( DataMap dataMap: maps ) {
    	if( dataMap.isIterative() )
    		continue;
    	ValueMap[] allValueMaps = dataMap.getAllValueMaps();
    	for( ValueMap valueMap:allValueMaps){
    		Attribute[] allIntermediateAtrs = valueMap.getAllIntermediateAtrs();
    		for( Attribute interAttr: allIntermediateAtrs) {
    			if( interAttr.equals(attribute))
    				notMapped= false;
    		}
    	}
    }
    	
    return notMapped;

    }
   
   public static String getDefaultPartionValueOnCreation(){
	   return DEFAULT_PARTITION_DATE_ON_CREATION;
   }

  public static boolean amSuppressing( ) { return suppressReplacementTlCN.get() != null; }


  /**
   * Reverse lookup that ignores suppression; an unknown name or unset config returns the input
   * unchanged, not upper-cased.
   */
  public static String replacementName2OrignalTableName(String replacementName) {
    if( s_replacementName2OrigTableName == null) { return replacementName; }
    Object replaceObj=s_replacementName2OrigTableName.get(replacementName.toUpperCase());
    if( replaceObj == null) { return replacementName; }
    return (String)replaceObj;
  }

  /**
   * With adhereToSuppressing false the thread flag is ignored, so callers can always get the
   * replacement.
   */
  public static String name2replacementName(String origTblName, boolean adhereToSuppressing) {
    if( s_origTableName2ReplacementName == null) { return origTblName; }
    if( adhereToSuppressing && amSuppressing()) { return origTblName; }
    Object replaceObj=s_origTableName2ReplacementName.get(origTblName.toUpperCase());
    if( replaceObj == null) { return origTblName; }
    return (String)replaceObj;
  }

  /**
   * Looks up by the object's exact class, not by its table name.
   */
  public static String jdbcIntermed2replacementName(JdbcIntermediate intermed) {
    if( s_origTableName2ReplacementName == null) { return intermed.getTableName(); }
    if( amSuppressing()) {return intermed.getTableName();}
    String replaceObj = s_IntermedCls2newName.get(intermed.getClass());
    if( replaceObj==null) { return intermed.getTableName(); }
    return replaceObj;
  }


  public static String jdbcIntermed2partitionerInitStr(JdbcIntermediate intermed) {
    // Guards the lookup, because the maps are null when replacement is off.
    if (!amReplacingCN) {return null;}
    return s_IntermedCls2partitionerInitStr.get(intermed.getClass());
  }

  public static String origTableName2partitionerInitStr(String origTableName) {
	    if (!amReplacingCN) {return null;}
	    return s_origTableName2partitionerInitStr.get(origTableName.toUpperCase());
	  }
  
  public static void suppressReplacement(boolean doSuppress) {
    if (!amReplacingCN) {return;}
    // Registers the thread local with the current session only on a real switch to suppressed;
    // clearing sets null, which amSuppressing reads as not suppressed.
    if( doSuppress == amSuppressing()) { return; }
    if( doSuppress ) {
      EpiSessionContext esc = EpiSessionContext.getCurrentSession();
      esc.manageThreadLocal(suppressReplacementTlCN);
      suppressReplacementTlCN.set(Boolean.TRUE);
    } else {
      suppressReplacementTlCN.set(null);
    }
  }

  /**
   * Example: with ORDERS mapped to ORDERS_P, "select * from orders o" becomes "select * from
   * ORDERS_P o"; text between matches is copied as it is.
   */
  public static synchronized String replaceTableNames(String sql) {
    if( !amReplacingCN) { return sql; }
    if( amSuppressing()) {return sql;}
    Matcher m = s_ReplacementPat.matcher(sql);
    StringBuffer sb = new StringBuffer(sql.length()+10);
    int lastMatchEnd = 0;
    // find(int) resets the matcher and searches from the end of the previous match.
    while( m.find(lastMatchEnd)) {
      int start = m.start();
      String beforeMatch = sql.substring(lastMatchEnd, start);
      sb.append(beforeMatch);
      lastMatchEnd = m.end();
      String tableName = sql.substring(start, lastMatchEnd);
      // The match is upper-cased to find its replacement, since the pattern ignores case but the
      // map keys are upper-case.
      sb.append(s_origTableName2ReplacementName.get(tableName.toUpperCase()));
    }
    sb.append(sql.substring(lastMatchEnd));
    return sb.toString();
  }
  
  /**
   * Re-reads the table name replacement configuration.
   */
  public static void reinit() {
    // Does nothing unless replacement was on at class load; the result of init is not stored, so
    // amReplacingCN keeps its first value.
    if( amReplacingCN) {
        if( TestUtil.IsInTestCN ) {
          TestUtil.get().removeConnectionWrapper(TestTableNameReplacementConnection.connectionWrapperCN);
        }
        init();
    }
  }


}
