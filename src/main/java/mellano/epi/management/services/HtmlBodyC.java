/*
 * Holds the opening and closing tag strings for a few HTML elements and maps an opening tag to its
 * closing one.
 */
package mellano.epi.management.services;

public class HtmlBodyC
{
      public static final String TagHtml = "<HTML>";
      public static final String TagHtmlE = "</HTML>";
      public static final String TagHead = "<HEAD>";
      public static final String TagHeadE = "</HEAD>";
      public static final String TagBody = "<BODY>";
      public static final String TagBodyE = "</BODY>";
      public static final String TagTitle = "<TITLE>";
      public static final String TagTitleE = "</TITLE>";
      public static final String TagEmpty = "";

      /**
       * Matches exact strings only: "<BODY>" gives "</BODY>", the empty tag gives the empty
       * string, and any other tag, including lower-case forms, gives a fixed placeholder string.
       */
      public static String tagEnd(String tag)
      {
        if (tag.compareTo("") == 0) return TagEmpty;
        else if (tag.compareTo(TagHtml) == 0) return TagHtmlE;
        else if (tag.compareTo(TagHead) == 0) return TagHeadE;
        else if (tag.compareTo(TagBody) == 0) return TagBodyE;
        else if (tag.compareTo(TagTitle) == 0) return TagTitleE;
        else return "unknone";
      }
 
}
