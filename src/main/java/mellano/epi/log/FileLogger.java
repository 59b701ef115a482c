package mellano.epi.log;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.HashMap;

/**
  * This class is a subclass of the PrintStreamLogger that
  * prints messages to a file.
  *
 * 
 */
public class FileLogger extends PrintStreamLogger {

  /**
  * Config name used to get the file name from the configuration map.
  */
  final static String fileNameConfigField = "mellano.epi.log.FileLogger.FileName";
  /**
   * Config key for the append flag. It must be present, or childInit throws.
   */
  final static String fileAppendModeConfig = "mellano.epi.log.FileLogger.AppendMode";

  private String fileName;

  private boolean appendMode;

  /**
   * Sets the file name.
   * 
   * @param name the new file name
   */
  public void setFileName(String name) {
    fileName = name;
  }

  /**
   * Gets the file name.
   * 
   * @return the file name
   */
  public String getFileName() {
      return fileName;
  }

  /**
   * Setter for append mode.
   */
  public void setAppendMode(boolean mode) {
    appendMode = mode;
  }

  /**
   * Get the current state of append mode.
   */
  public boolean getAppendMode() {
    return appendMode;
  }

  /**
  * Child class implementation that reads the log file name and
  * append mode from the configuration and opens the log file.
  *
  */
  protected void childInit(HashMap initialConfigData) {

    // Compared after lower-casing, so "FALSE" or "False" overwrite the file. Any other text,
    // including "" or "no", appends.
    String falseFlag = "false";

    if (initialConfigData == null) {
      throw new LogException(Msg.def.get(Msg.expNullArgCN, "initialConfigData"));
    }

    // get the file name from the config data.
    Object configObj = initialConfigData.get(fileNameConfigField);
    if (configObj == null) {
      throw new LogException(Msg.def.get(Msg.msgMissConfigDataCN, fileNameConfigField));
    }
    // A non-String value here throws ClassCastException rather than a LogException.
    fileName = (String) configObj;

    // append mode is required in the configuration: messages are appended
    // to the log file unless it is "false", in which case the file is
    // overwritten.
    configObj = initialConfigData.get(fileAppendModeConfig);
    if (configObj == null) {
      throw new LogException(Msg.def.get(Msg.msgMissConfigDataCN, fileAppendModeConfig));
    }
    String appendModeStr = (String) configObj;
    appendModeStr = appendModeStr.toLowerCase();
    if (appendModeStr.equals(falseFlag))
      appendMode = false;
    else
      appendMode = true;

    if ( fileName == null ) {
      throw new LogException( Msg.def.get(Msg.expBadDataCN, "fileName") );
    }

    try {
      // PrintStream is created without auto-flush over a buffer, so text reaches the file only
      // when the stream is flushed or closed.
      output = new PrintStream(
                      new BufferedOutputStream( 
                              new FileOutputStream(fileName, appendMode)) );
    }
    catch ( Throwable e ) {
      // Any failure to open the file is reported as a LogException that names the file and keeps
      // the cause.
      throw new LogException( Msg.def.get(Msg.expBadFileCN, fileName), e );
    }

  }

}
