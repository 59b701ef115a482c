package mellano.epi.management.services;

public class HtmlBodyC
{
      public static final String TagHtml = "<HTML>";
      public static final String TagHtmlE = "</HTML>";
      public static final String TagHead = "<HEAD>";
      public static final String TagHeadE = "</HEAD>";
      public static final String TagBody = "<BODY>";
      public static final String TagBodyE = "</BODY>";
      public static final String TagTitle = "</TITLE>";
      public static final String TagTitleE = "</TITLE>";
      public static final String TagEmpty = "";

      public static String tagEnd(String tag)
      {
        if (tag.compareTo("") == 0) return TagEmpty;
        else return "unknone";
      }
 
}
