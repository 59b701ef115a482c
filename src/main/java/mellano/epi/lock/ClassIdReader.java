package mellano.epi.lock;

import mellano.epi.util.ExceptionUtil;
import mellano.epi.util.ResourceCloseUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * This class reads a language-independent property file, such as created by the
 * {@link mellano.epi.lock.ClassIdWriter} policy.
 * <p> At run time, a primary object of savings is for when EPI deals with 
 *   persisting <b>objects</b> (as opposed to only dealing with simple string 
 *   services).
 * <p> <code>
 *   ClassIdReader cir = new ClassIdReader("path/mydata.txt");
 *   Map {Integer -> className} idMap = cir.getIdMap();
 *   <br>... setup to persist EPI implementations. </code>
 */
public class ClassIdReader {
  /**
   * Immutable empty maps by default; the same values are kept when the file holds no entries.
   */
  private Map idMap_ = Collections.EMPTY_MAP;

  private Map clsMap_ = Collections.EMPTY_MAP;


  /**
   * Loads the properties file, first as a class path resource, then as a file.
   */
  public ClassIdReader(String pathName) throws IOException
  {
    Properties props = new Properties();

    String fileName = null;
    InputStream in = null;
    try
    {
      fileName = pathName;
      // Class loader resource names take no leading slash, so "/cfg/ids.properties" is looked up
      // as resource "cfg/ids.properties". The file fallback uses the unchanged path.
      if (fileName.startsWith("/"))
        fileName = fileName.substring(1);
      in = getClass().getClassLoader().getResourceAsStream(fileName);
      if (in == null) {
        in = new FileInputStream(pathName);
      }
      props.load(in);
    }
    catch(Exception ex)
    {
      // Any failure, a missing file included, is rethrown as an IOException with the original
      // cause.
      ex.printStackTrace();
      ResourceCloseUtil.closeInputStream(in);

      throw ExceptionUtil.initCause(new IOException(ex.toString()), ex);
    }
    ResourceCloseUtil.closeInputStream(in);

    int numClasses = props.size();
    if(numClasses == 0)
    {
      idMap_ = clsMap_ = Collections.EMPTY_MAP;
      return;
    }

    // Construct the maps
    Map idMap = new HashMap(numClasses);
    Map clsMap = new HashMap(numClasses);
    try
    {
      Iterator i = props.keySet().iterator();
      while(i.hasNext())
      {
        String idKeyStr = (String)(i.next());
        String className = props.getProperty(idKeyStr);
        // Every key must be a decimal integer; one non-numeric key fails the whole load with an
        // IOException.
        Integer classId = Integer.valueOf(idKeyStr);
        if(className == null)
          continue;
        // Properties.load strips leading blanks from values, and trim also removes trailing ones.
        className = className.trim();
        idMap.put(classId,className);
        // If a class name appears under two ids, which id ends up here depends on property
        // iteration order.
        clsMap.put(className,classId);
      }
    }
    catch(NumberFormatException nfe)
    {
      throw ExceptionUtil.initCause(new IOException(nfe.toString()), nfe);
    }

    // Getters return these read-only views.
    idMap_ = Collections.unmodifiableMap(idMap);
    clsMap_ = Collections.unmodifiableMap(clsMap);
  }

  /**
   * Gets the map from classId to class.
   * @return the map from classId to class
   */
  public Map getIdMap() {
    return idMap_;
  }

  /**
   * Gets the map from classname to classId
   * @return the map from classname to classId
   */
  public Map getClassNameMap() {
    return clsMap_;
  }

}
