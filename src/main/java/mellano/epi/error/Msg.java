/*
 * Maps integer message codes to string keys for the error package's messages. Each CN constant is
 * an index into values, and callers fetch text through Msg.def.get with that code plus any
 * arguments to fill in.
 */
package mellano.epi.error;

import java.util.Locale;

/**This file contains messages used in the APM. */

public class Msg extends mellano.epi.util.LocalizedStringMap  {

   public static final mellano.epi.util.DynamicLocalMsg def =
      new mellano.epi.util.DynamicLocalMsg("mellano.epi.error");

   public static final String pkgName = "mellano.epi.error";

   public static final int expContainedStackCN                = 0;
   public static final int expReadOnlyAtrCN                   = 1;
   public static final int expRemovedFeatureCN                = 2;
   public static final int msgApmVersionForExceptionsCN       = 3;
   public static final int msgMissingApmVersionCN             = 4;
   public static final int staClientStackTraceCN              = 5;
   public static final int staGenRemoteHeaderCN               = 6;
   public static final int staServerStackTraceCN              = 7;


  /**
   * The order must match the CN constants, since entry i is the key for code i; inserting a key
   * without renumbering would shift every later code onto the wrong message.
   */
  public static final String[] values = {
  /*expContainedStackCN*/               "expContainedStack",
  /*expReadOnlyAtrCN*/                  "expReadOnlyAtr",
  /*expRemovedFeatureCN*/               "expRemovedFeature",
  /*msgApmVersionForExceptionsCN*/      "msgApmVersionForExceptions",
  /*msgMissingApmVersionCN*/            "msgMissingApmVersion",
  /*staClientStackTraceCN*/             "staClientStackTrace",
  /*staGenRemoteHeaderCN*/              "staGenRemoteHeader",
  /*staServerStackTraceCN*/             "staServerStackTrace"
  };



    public Msg(Locale locale){
        super(Msg.class,locale);
    }

    /** Returns the raw format strings for use by Msg.def. */
    public String[] getContents() {
        return values;
    }

}
