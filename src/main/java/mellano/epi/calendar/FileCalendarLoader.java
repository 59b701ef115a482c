package mellano.epi.calendar;

import mellano.epi.error.EpiFileException;
import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerCls;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * Reads the whole calendar file as text; subclasses parse it in load(). The path comes from the
 * settings entry under loaderKey.
 */
public abstract class FileCalendarLoader implements CalendarLoader {

  private static final long serialVersionUID = 5047193020562631591L;
  
  private static final Log log = LogManagerCls.findLog(FileCalendarLoader.class) ;

  protected static final int MAX_BYTES = 4096;
    
  protected final String calendarFileName;
  
  protected FileCalendarLoader(HashMap initialSettings, String loaderKey) {

    String pathName = (String) initialSettings.get(loaderKey) ;
    if ( pathName == null ) {
      // The settings entry must be a String; a missing entry is rejected here, and a value of
      // another type fails the cast.
      throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "pathName") ) ;
    }

    calendarFileName = pathName.trim();
    
    //only checks that the file can be opened; the stream is not needed.
    try {
      // Opening once makes a missing file fail at construction with EpiFileException instead of at
      // load time.
      getInputStream().close();
    } catch (IOException expClose) {
      // the file is opened again when it is read
    }
  }

  protected StringBuffer readCalendarFile() {
    StringBuffer strBuf = new StringBuffer();
    
    DataInputStream fileReader = getInputStream() ;
    try {
      // The stream is read until its end; each read fills at most MAX_BYTES.
      int r ;
      byte[] buf = new byte[MAX_BYTES] ;
      ByteArrayOutputStream bytes = new ByteArrayOutputStream() ;

      while ((r = fileReader.read(buf)) > 0) {
        bytes.write(buf, 0, r) ;
        
        if (log.canLogDebug()) {
          log.debug("CALENDAR DATA - " + r + " (bytes): " + new String(buf,0,r)) ;
        }
      }
      // The whole text is decoded once with the platform default charset.
      strBuf.append(bytes.toString()) ;
    } catch (IOException e) {
      throw new EpiFileException(Msg.def.get(Msg.expNotReadableFileCN, calendarFileName), e) ;
    } finally {
        try {
          // A close failure is only logged, so text already read is still returned.
          fileReader.close() ;
        } catch (IOException expClose) {
          if (log.canLogError()) {
            log.error(Msg.def.get(Msg.expCannotCloseFileCN, calendarFileName), expClose) ;
          }
        }
    }
    return strBuf;
  }
  
  /** 
   * Create InputStream for the config file.
   * @return DataInputStream for the config file
   * @throws EpiFileException no file exists to read
   */
  protected DataInputStream getInputStream() {

    //Load the conf file using resource to get it from jar as well as file system, if not found .
    InputStream inFile = FileCalendarLoader.class.getResourceAsStream(calendarFileName) ;
      // The resource name is resolved relative to this class's package unless it starts with '/';
      // only when no resource matches is it taken as a file path.
      if ( inFile == null ) { //support real file as well
        File file = new File(calendarFileName) ;
        if ( ! file.exists() ) {
          throw new EpiFileException(Msg.def.get(Msg.expFileNotFoundCN, calendarFileName) ) ;
        }

        try {
        inFile = new FileInputStream(file) ;
        } catch ( IOException ioe ) {
          // Both a missing file and a failure to open report expFileNotFoundCN.
          throw new EpiFileException(Msg.def.get(Msg.expFileNotFoundCN, calendarFileName), ioe ) ;
        }
      }
    return new DataInputStream(inFile) ;
  }
  
  /**
   * Return the configuration file path name.
   * @return String the configuration file path name
   */                                        
  public String getPathName() {
    return calendarFileName;
  }

  public abstract CalendarInformation load();
}
