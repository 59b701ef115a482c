package mellano.epi.lock.util;

import mellano.epi.lock.message.Messenger;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;

import java.lang.ref.SoftReference;
import java.util.LinkedList;

public class MessengerContainer
{
  private static final Log log =
      LogManagerFactory.get().find(MessengerContainer.class);

  protected final RemoteProcess remoteProcess;
  protected final LinkedList messengers;
  protected long creationCounter = 0;
  protected int tmpMsgSize = 0;
  protected int messageSize;

  /**
   * Constructor
   *
   * @param initNumber int number of messengers created in advance
   * @param rp RemoteProcess
   * @param size int message size of created messengers
   */
  public MessengerContainer(int initNumber, RemoteProcess rp, int size)
  {
    super();
    remoteProcess = rp;
    messengers = new LinkedList();
    creationCounter = initNumber;
    messageSize = size;
    for (int i = 0; i < initNumber; i++)
    {
      messengers.add(new SoftReference(rp.createMessenger(this, messageSize)));
    }
  }

  /**
   * Get Mesenger object from messngers list
   *
   * @return Messenger object
   */
  public Messenger getMessenger()
  {
    Messenger messenger = null;

    synchronized (messengers)
    {
      while ((!messengers.isEmpty()) && (messenger == null))
      {

        messenger =
            (Messenger) ((SoftReference) messengers.removeFirst()).get();
      }
    }

    if (messenger == null)
    {
      messenger = remoteProcess.createMessenger(this, messageSize);
      synchronized (this)
      {
        creationCounter++;
      }
    }

    return messenger;
  }

  /**
   * Release the Messenger object. Add it to messengers list
   * @param messenger Messenger object
   */
  public void releaseMessenger(Messenger messenger)
  {
    synchronized (messengers)
    {
      messengers.addLast(new SoftReference(messenger));
    }
  }

  public void shutdown()
  {
    synchronized (messengers)
    {
      messengers.clear();
    }
  }

  /**
   * Get the Messenger objects creation counter
   * @return long value creation counter
   */
  public long getMessageCounter()
  {
    return creationCounter;
  }


  public int getPoolSize()
  {
    return messengers.size();
  }

  public synchronized void setMessageSize(int sz)
  {
    if (sz > messageSize)
    {
      if((tmpMsgSize > 0) && (sz >= tmpMsgSize))
      {
        messageSize = tmpMsgSize;
        tmpMsgSize = 0;
      }
      else
      {
        tmpMsgSize = sz;
      }
    }
    creationCounter++;
  }
}
