package mellano.epi.log;

/**
 * Implementations append a date text to the given buffer. BasicFormatter appends its full
 * date-and-time text.
 */
public interface DateFormatter {
  /**
   *  The method that should be implemented for formatting the date
   */
  public void formatDate(StringBuffer thisBuf);
}
