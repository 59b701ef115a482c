package mellano.epi.calendar;

import mellano.epi.error.ContractException;

/**
 * Provides the main {@link BizCalendar} operation.
 * 
 * <p>Handle the operation that may require to change the BizCalendar.</p>
 *
 */
public interface CalendarManager
{
	
	/**
	 * @return a BizCalendar of the CalendarManager.
	 */
	public BizCalendar find();
	
	/**
	 * @param  calendarName The name of the BizCalendar we're looking for.
	 * @return the specified BizCalendar by it calendar name.
	 * @throws ContractException 
	 *         In case that is null parameter or there is no Calendar object with
	 *         the given name.
	 */
	public BizCalendar find(String calendarName) throws ContractException;
	
	/**
	 * Add to the calendar manager the new specified BizCalendar. 
	 * @param  calendarName The name of the new BizCalendar.
	 * @param  loader The loader of the calendar information.
	 * @return The specified BizCalendar with that name.
	 * @throws ContractException thrown on wrong input or calendar loading failure.
	 */
	public BizCalendar add(String calendarName, CalendarLoader loader) throws ContractException;
	
	/**
	 * Calling the CalendarLoader to reload the calendar information.
	 * @return the refreshed BizCalendar
	 * @throws ContractException thrown when the refresh fails.
	 */
	public BizCalendar refresh()throws ContractException;
	
	/**
	 * Calling the CalendarLoader to reload the calendar information with the specified name.
	 * @param  name The name of the BizCalendar to refresh.
	 * @return the refreshed BizCalendar
	 * @throws ContractException thrown when the refresh fails.
	 */
	public BizCalendar refresh(String name) throws ContractException;
}
