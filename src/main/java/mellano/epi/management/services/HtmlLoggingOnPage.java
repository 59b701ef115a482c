/*
 * Emits an immediate redirect, with zero delay, to the relative query string built from
 * Page=ListApps, ignoring the incoming context.
 */
package mellano.epi.management.services;

public class HtmlLoggingOnPage implements HtmlBodyCreator {
    public void body(HtmlBody htmlBody, HttpOperation context) {
        HttpOperation outOper = new HttpOperation();
        outOper.set("Page", "ListApps");
        htmlBody.appendRedirect("?" + outOper.toString(), 0);
    }
}
