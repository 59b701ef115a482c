/*
 * Maps integer message codes to resource-bundle key names for the security package, so other
 * classes here build messages as Msg.def.get(code, args), for example
 * Msg.def.get(Msg.expBadParamCN, "pName"). Each code constant is the index of its key in values,
 * and getContents hands that array to the LocalizedStringMap base set up by the constructor.
 */
package mellano.epi.security;

import mellano.epi.util.DynamicLocalMsg;
import mellano.epi.util.LocalizedStringMap;

import java.util.Locale;

public class Msg extends LocalizedStringMap {

   /**
    * The shared lookup object used throughout this package; it is created from the same package
    * name text that pkgName holds.
    */
   public static final DynamicLocalMsg def = new DynamicLocalMsg("mellano.epi.security");
   public static final String pkgName = "mellano.epi.security";

   // Below are the constants for the entries in the Resource Bundle
   public static final int dbgFailedAsmAuthenticationCN = 0;
   public static final int dbgInvalidAsmTicketCN = 1;
   public static final int expBadClassTypeCN = 2;
   public static final int expBadDataCN = 3;
   public static final int expBadParamCN = 4;
   public static final int expBuildGroupErrorCN = 5;
   public static final int expBuildUserErrorCN = 6;
   public static final int expCloseDbConnCN = 7;
   public static final int expCloseDbQueryCN = 8;
   public static final int expCloseDbStmtCN = 9;
   public static final int expFailedAsmAuthenticationCN = 10;
   public static final int expFailedUseruthenticationCN = 11;
   public static final int expGetErrorCN = 12;
   public static final int expGroupAssembleCN = 13;
   public static final int expImmutableArgCN = 14;
   public static final int expInvalidAsmTicketCN = 15;
   public static final int expNoAsmTicketCN = 16;
   public static final int expNotGroupCN = 17;
   public static final int expNullArgCN = 18;
   public static final int expUserAssembleCN = 19;
   /**
    * This is the highest index, 20, so values holds 21 keys; a new constant would take 21 and its
    * key goes last.
    */
   public static final int wrnUsingNoOpAuthCN = 20;

   /**
    * The order must match the constants: entry N is the key for the code valued N, e.g.
    * expBadParamCN is 4 and values[4] is "expBadParam". Inserting a key without renumbering shifts
    * every later message.
    */
   public static final String[] values = {
      "dbgFailedAsmAuthentication",
      "dbgInvalidAsmTicket",
      "expBadClassType",
      "expBadData",
      "expBadParam",
      "expBuildGroupError",
      "expBuildUserError",
      "expCloseDbConn",
      "expCloseDbQuery",
      "expCloseDbStmt",
      "expFailedAsmAuthentication",
      "expFailedUseruthentication",
      "expGetError",
      "expGroupAssemble",
      "expImmutableArg",
      "expInvalidAsmTicket",
      "expNoAsmTicket",
      "expNotGroup",
      "expNullArg",
      "expUserAssemble",
      "wrnUsingNoOpAuth"
   };

   public Msg(Locale locale)  {
      super(Msg.class,locale);
   }

   /**
    * Returns the shared static array itself, not a copy, so changing an element changes that
    * code's key for every caller.
    */
   public String[] getContents() {
      return values;
   }

}
