package mellano.epi.jms;

/**
 * Base message for a message driven bean, for messages not requiring sync
 * protection.
 */
public abstract class RunMsg
      extends BaseRunMsg
{
  static final long serialVersionUID = 1L;

  /** Always return true */
  public boolean canRunNow()
  { return true; }
  
  public void pollTimeout()
  { // do nothing
  } // pollTimeout
  
  /**
    * The implementation in this class keeps no status change time stamp.
    * 
    * @return fixed value 0.
    */
  public long getTimeStampOfLastStatusChange() {
    return 0;
  }
}
