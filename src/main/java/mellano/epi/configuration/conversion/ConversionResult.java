package mellano.epi.configuration.conversion;

import mellano.epi.management.intermediate.EpiApplication;

import java.net.URL;
import java.util.Collections;
import java.util.List;

/**
 * This class is used to encapsulate the results of a single configuration conversion
 * operation.
 */
public class ConversionResult
{
  //================================================================================
  // Private & protected fields
  //================================================================================
  protected final ConversionRequest m_request;
  /**
   * Results start empty and are filled in through the setters after construction.
   */
  protected EpiApplication m_theApp;
  /**
   * This defaults to false and is independent of m_throwable; setting one never changes the other.
   */
  protected boolean m_wasSuccessful = false;
  protected URL     m_convertedUrl;
  protected Throwable m_throwable = null;

  /**
   * This starts as the shared immutable empty list, so adding to it throws
   * UnsupportedOperationException. Assign a new list instead.
   */
  protected List m_deploymentNodeList = Collections.EMPTY_LIST;


  //================================================================================
  // Construction
  //================================================================================

  /**
   * Class constructor.
   *
   * @param request The conversion request from which this result is generated.
   */
  public ConversionResult(ConversionRequest request)
  {
    // The request is the only field fixed at construction.
    m_request = request;
  }


  //================================================================================
  // Publicly visible methods
  //================================================================================

  /**
   * @return The request object that caused this result to be generated.
   */
  public ConversionRequest getRequest()
  {
    return m_request;
  }

  /**
   * @return The EpiApplication object produced by the conversion.
   */
  public EpiApplication getApplication()
  {
    return m_theApp;
  }

  /**
   * @param app The EpiApplication object produced by the conversion.
   */
  public void setApplication(EpiApplication app)
  {
    m_theApp = app;
  }

  /**
   * @return true if this conversion succeeded, otherwise false if failure conditions
   * were encountered before it completed.
   */
  public boolean wasSuccessful()
  {
    return m_wasSuccessful;
  }

  /**
   * @param wasSuccessful true if this conversion succeeded, otherwise false if failure
   * conditions were encountered before it completed.
   */
  public void setSuccess(boolean wasSuccessful)
  {
    m_wasSuccessful = wasSuccessful;
  }

  /**
   * @return The configuration url for the converted (saved) configuration.
   */
  public URL getConvertedUrl()
  {
    return m_convertedUrl;
  }

  /**
   * @param url The configuration url for the converted (saved) configuration.
   */
  public void setConvertedUrl(URL url)
  {
    m_convertedUrl = url;
  }

  /**
   * @return the throwable that failed the conversion event, or null if no throwable
   * was encountered.
   */
  public Throwable getThrowable()
  {
    return m_throwable;
  }

  /**
   * @param t the throwable that was encountered to fail this conversion, or if null, then
   * we are signifying that no issue occurred as far as we are concerned.
   */
  public void setThrowable(Throwable t)
  {
    // null means there is no failure to report; it does not change wasSuccessful.
    m_throwable = t;
  }
}
