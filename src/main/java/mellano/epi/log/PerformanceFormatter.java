package mellano.epi.log;

import mellano.epi.session.EpiSessionContext;

/** Timestamps each log message and adds the current session id and principal name
* (or "N/A" when no session is set).
*/
public class PerformanceFormatter extends BasicFormatter {

    /** Formats a message by appending it to the passed in buffer.
    * @param thisBuf buffer to which to append the formatted string representation of logData
    * @param filter requested filter level (currently not included in the output message).
    * @param msg message to append to thisBuf.
    */
    public void format(StringBuffer thisBuf, LogLevel filter, String msg)
    {
        // A null buffer raises LogException instead of a NullPointerException.
        if ( thisBuf== null )
        {
            throw new LogException( Msg.def.get( Msg.expNullArgCN, "thisBuf" ) );
        }
        // The output is tab-separated, with a tab before and after every field. Without a session
        // it reads as "\t<time>\tN/A\tN/A\t<msg>\t", keeping the same column count. The filter is
        // never written.
        thisBuf.append( '\t' );
        formatTime( thisBuf );
        thisBuf.append( '\t' );
        if ( EpiSessionContext.isSessionSet())
        {
            EpiSessionContext session = EpiSessionContext.getCurrentSession();
            thisBuf.append( session.getSessionId().getId() );
            thisBuf.append( '\t' );
            thisBuf.append( session.getPrincipalName() );
        }
        else
        {
            thisBuf.append( "N/A\tN/A" );
        }

        thisBuf.append( '\t' );
        thisBuf.append( msg ); // concatenates the data.
        thisBuf.append( '\t' );
    }

} // end PerformanceFormatter
