package mellano.epi.jms;

import java.util.Date;

import javax.jms.Message;

/**
 * Wrapper used to block messages from the <code>JmsRunBean</code>
 * until an XACache is committed.
 */
class XaRetryRunMsg
      implements MsgRunnable
{
   static final long serialVersionUID = 1L;
   private MsgRunnable m_RealMsgRunnable;
   private long m_MillisAtBirth = 0;


   /**
    * Constructor
    */
   public XaRetryRunMsg( MsgRunnable realMsgRunnable )
   {
      m_RealMsgRunnable = realMsgRunnable;
      m_MillisAtBirth = System.currentTimeMillis();
   }

   /**
    * @see MsgRunnable#setMessage
    */
   public void setMessage(Message message) {
         m_RealMsgRunnable.setMessage( message );
   }

   /**
    * @see MsgRunnable#getMessage
    */
   public Message getMessage() {
      return m_RealMsgRunnable.getMessage();
   }

   /**
    * @see java.lang.Runnable#run
    */
   public void run()
   {
      m_RealMsgRunnable.run();
   }//- run

   /**
    * Check to see if a Jms message listener can run now. If the method returns false
    * the message will be redelivered thus allowing the XA transaction caching to
    * catch up.
    *
    *  @return boolean value, true if the message can run
    */
   public boolean canRunNow()
   {
      return m_RealMsgRunnable.canRunNow();
   }//- canRunNow

   /**
    * Delegate the poll timeout to the wrapped MsgRunnable.
    */
   public void pollTimeout() {
      m_RealMsgRunnable.pollTimeout();
   }

   public long getMillisAtBirth() {
      return m_MillisAtBirth;
   } // getMillisAtBirth

   public MsgRunnable getRealMsgRunnable() {
      return m_RealMsgRunnable;
   } // getRealMsgRunnable

   public String toString() {
      return "{XaRetryRunMsg "+
            " RealMsgRunnable="+  m_RealMsgRunnable +
            " MillisAtBirth="+  new Date( m_MillisAtBirth ) +
            "}";
   } // toString

   /**
    * @return  the time stamp of last status change of the wrapped <code>MsgRunnable</code>
    */
   public long getTimeStampOfLastStatusChange()
   {
      return m_RealMsgRunnable.getTimeStampOfLastStatusChange();
   }


} // XaRetryRunMsg
