/*
 * Callback that appends one page's body content to an HtmlBody.
 */
package mellano.epi.management.services;

import mellano.epi.management.ManagementException;

public interface HtmlBodyCreator
{
 public void body(HtmlBody htmlBody, HttpOperation operation) throws ManagementException;
}
