package mellano.epi.management.services;

import mellano.epi.log.Log;
import mellano.epi.log.LogManagerCls;
import mellano.epi.management.ManagementException;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
* The client handler accepts management requests from the http client (browser)
*   and return corresponding response.
* GET requests are supported, and the POST of the console's forms (the parameters in the body)
*
*/
class ClientHandler
{
 private Registry registry;

 public ClientHandler( Registry registry) { this.registry = registry; }

 public void process(Registry.HttpClientThread httpClientThread)
 {
  try{
      if (log.canLogDebug()) log.debug("new http client connection...");
      byte[] bin = new byte[1024];
      while(httpClientThread.isRunning())
      {
       String url = null;
       HttpContext context = null;
       try
       {
        int length = 0;
        while (url == null && httpClientThread.isRunning())
        {
         while(httpClientThread.getInputStream().available() == 0  && httpClientThread.isRunning())
         {
            try{Thread.sleep(200);}catch(InterruptedException ie){}
         }
         int count = httpClientThread.getInputStream().read(bin, length, bin.length - length);
         if (count < 0) // end of stream - client closed the connection
         {
          if (log.canLogDebug()) log.debug("http client closed connection");
          return;
         }
         length += count;
         if (length == bin.length) // buffer full - grow it and keep reading
         {
          byte[] temp = bin;
          bin = new byte[bin.length * 2];
          System.arraycopy(temp, 0, bin, 0, temp.length);
         }
         else
         {
          String tempStr = new String(bin, 0, length);
          if (tempStr.indexOf('\n') == -1) continue; // request line not complete yet - keep reading
          if (log.canLogDebug()) log.debug("http request = "+tempStr);
          if (tempStr.regionMatches(true, 0, "GET", 0, 3)) // GET: the parameters are in the URL
          {
           url = getURL(tempStr);
           if (log.canLogDebug()) log.debug("http parsed URL = "+url);
           context = getContext(tempStr); 			// check for context... for sessions 
          }
          else if (tempStr.regionMatches(true, 0, "POST", 0, 4)) // a form's POST: its parameters follow the headers
          {
           int bodyPos = tempStr.indexOf("\r\n\r\n") + 4;
           if (bodyPos < 4) continue; // headers not complete yet - keep reading
           Matcher contentLength = Pattern.compile("(?i)\nContent-Length:\\s*(\\d{1,9})").matcher(tempStr.substring(0, bodyPos));
           int bodyEnd = bodyPos + (contentLength.find() ? Integer.parseInt(contentLength.group(1)) : 0);
           if (tempStr.length() < bodyEnd) continue; // body not complete yet - keep reading
           url = getURL(tempStr) + "?" + tempStr.substring(bodyPos, bodyEnd);
           context = getContext(tempStr.substring(0, bodyPos));
          }
          else if (log.canLogDebug()) log.debug("http request ignored...");
          length = 0;
         }
        }
       }
       catch(java.io.InterruptedIOException iie) /* socket timed out */
       {
        if (log.canLogDebug()) log.debug("http socket timed out");
        return;
       }
       catch(java.io.IOException ie)
       {
        if (log.canLogDebug()) log.debug("http socket error: "+ie.toString());
        return;
       }

       if (url != null)
       {
        if (context == null) context = new HttpContext(); // create new context each http message is processed separately
        String rspBuffer = null;
        try
        {
         HttpResponse rsp = new HttpResponse();
         rsp.run(context, new HttpOperation(registry, url));
         rspBuffer = rsp.toString();
        }
        catch(ManagementException me)
        {
         String exception;
         if (me.getCause() != null) exception = me.getCause().toString();
         else exception = me.toString();
         rspBuffer = createExceptionPage(exception);
        }
        catch(Exception e)
        {
         rspBuffer = createExceptionPage(e.toString());
        }
        if (log.canLogDebug()) log.debug("http response = "+rspBuffer);
        httpClientThread.getOutputStream().write(rspBuffer.getBytes());
       }
      } // while running
  }
  catch(IOException ie)
  {
      if (log.canLogError()) log.error(Msg.def.get(Msg.errHttpConnCN, ie.getLocalizedMessage()), ie);
  }
  catch(ManagementException me)
  {
      if (log.canLogError()) log.error(me.getLocalizedMessage(), me);
  }
 };
 
 private static final Log log = LogManagerCls.findLog(ClientHandler.class);

 private String createExceptionPage(String exception) throws ManagementException
 {
 	HtmlBody b = new HtmlBody();
	Http http = new Http();
	b.makePage("EPI Management - Exception", new HtmlExceptionPage(exception), null);
	http.makeHttpMessage(200, 0, b.toString());
	return http.toString();
 }

 /**
  * Extract the URL from the HTTP GET request string.
  * 'response' must be a HTTP GET request. 
  * For example, "GET /manage.epi?Op=Reg&Handler=0 HTTP/1.1 \n"
  */
 private String getURL(String response)
 {
  int urlLinePos = response.indexOf('\n');  
  if (urlLinePos == -1) return null; //if response does not contain any '\n' then it's not anything what we look for
  String urlLine = response.substring(0,urlLinePos);

  StringTokenizer tokenizer = new StringTokenizer(urlLine);
  String next,url=null;
  if (tokenizer.hasMoreTokens())
  {
   next = tokenizer.nextToken(); 		//GET
   if (tokenizer.hasMoreTokens())
   {
    url = tokenizer.nextToken();           //?Page=......
    if (tokenizer.hasMoreTokens())
    {
     next = tokenizer.nextToken();         //HTTP/1.0 or ...
     if (next.substring(0,4).compareToIgnoreCase("HTTP") == 0) return url;
    }
   }
  }
  return null;
 }

 /**
  * Recover the stored session-id. If any.
  */
 private HttpContext getContext(String response)
 {
  int cookieIndex = response.indexOf("Cookie:");
  if (cookieIndex >= 0)
  {
   String cookies = response.substring(cookieIndex+8);
   cookies = cookies.substring(0,cookies.indexOf('\n')).trim();
   StringTokenizer tokenizer = new StringTokenizer(cookies, " \t\n\r\f;");
   while(tokenizer.hasMoreTokens())
   {
    String cookie = tokenizer.nextToken();
    if (cookie.startsWith("Id="))
    {
     long id = Long.parseLong(cookie.substring(3));
     return HttpContext.find(id);
    }
   }
  }
  return null;
 }
}
