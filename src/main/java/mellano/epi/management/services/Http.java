/*
 * Builds a raw HTTP/1.1 response as text. The response holds a status line, a date, a content
 * type, a content length and an Id cookie, followed by the body. makeHttpMessage appends to the
 * buffer, so a second call would concatenate a second message. toString returns everything
 * accumulated.
 */
package mellano.epi.management.services;

import mellano.epi.util.TimeManagerFactory;

/**
 * This class is used to create an http message that
 * holds the html body.
 */

public class Http {

    private StringBuffer sb = new StringBuffer();

    public void makeHttpMessage(int status, long id, String body) {
        sb.append("HTTP/1.1 ");
        sb.append(status);
        sb.append(" " + HttpC.getStatusString(status) + "\n");

        sb.append("Date:" + TimeManagerFactory.get().getCurrentDate().toString() + " " + "\n");
        sb.append("Content-Type: text/html\n");
        // The length is the body's byte count in the platform default charset plus 24, which
        // covers the 24 spaces appended after the body.
        sb.append("Content-Length:" + (body.getBytes().length + 24) + "\n");

        sb.append("Set-Cookie: Id=" + id + "\n");
        // This blank line ends the headers; everything after it is the body.
        sb.append("\n\r\n");

        sb.append(body);
        sb.append("                        ");
    }

    public String toString() {
        return sb.toString();
    }
}
