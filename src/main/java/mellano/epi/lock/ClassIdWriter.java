package mellano.epi.lock;

import mellano.epi.error.EpiIllegalArgumentException;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Iterator;
import java.util.Properties;

/**
 * Helper class that saves class names in a FileReader accesible property
 * file.
 */
public class ClassIdWriter {

  private final OutputStream stream_;

  // True when the stream was opened here from a file name and is closed after writing.
  private boolean ownsStream_;

  
  public ClassIdWriter(OutputStream stream){
    // A null stream is rejected at construction.
    if (stream==null) throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN,"stream"));
    stream_=stream;
  }
  
  /**
   * If explicit file accessibility is
   *       required, for example in the Ant building phase.
   * @param fileName
   */
  public ClassIdWriter(String fileName) throws FileNotFoundException {
    this(new FileOutputStream(fileName));
    ownsStream_=true;
  }

  /**
   * Dumps out classes to a file
   * @param classNames Class names to write out
   * @throws IOException in case of IO errors
   */
  public void write(String[] classNames,String header) throws IOException
  {
    
    Properties props = new Properties();

    int numClasses = classNames.length;
    if(numClasses != 0)
    {
      // Ids start at 1 and stay consecutive, because null names are skipped without using an id:
      // {"A", null, "B"} gives 1=A, 2=B.
      int classId = 1;
      for(int i=0;i<numClasses;i++)
      {
        if(classNames[i] == null)
          continue;
        String idStr=Integer.toString(classId);
        props.put(idStr,classNames[i]);
        classId++;
     }
    }
    // Properties.store writes entries in hash order, not by id. A null header writes no comment
    // line.
    try {
      props.store(stream_,header);
    } finally {
      if (ownsStream_) stream_.close();
    }
  }
  
  /**
   * Dumps out classes to a file.
   * @param classNames Class names to write out
   * @throws IOException in case of IO errors
   */
  public void write(Collection classNames,String header) throws IOException
  {
    Properties props = new Properties();
    int classId = 1;
    // Unlike the array form, nulls are not skipped: putting a null value into Properties throws
    // NullPointerException, and a non-String element throws ClassCastException.
    for (Iterator it=classNames.iterator();it.hasNext();classId++){
      String idStr=Integer.toString(classId);
      String nn=(String) it.next();
      props.put(idStr,nn);
    }
    try {
      props.store(stream_,header);
    } finally {
      if (ownsStream_) stream_.close();
    }
  }
}
