package mellano.epi.session.tracking;

import mellano.epi.util.DynamicLocalMsg;
import mellano.epi.util.LocalizedStringMap;

import java.util.Locale;

/**
 * This class provides an interface to the package's localizable resources.
 * For Java, we create a subclass of {@link LocalizedStringMap LocalizedStringMap}.
 */
public class Msg extends LocalizedStringMap {

   /** A single default instance for looking up strings */
   public final static DynamicLocalMsg def =
      new DynamicLocalMsg("mellano.epi.session.tracking");
   /**
   * The name of this package and of this .msg file
   */   
   public final static String pkgName ="mellano.epi.session.tracking";

   /** Identifier of the errLoggingFailed message. */   
   public final static int errLoggingFailedCN = 0;

   /** Identifier of the errNonLockableObj message. */   
   public final static int errNonLockableObjCN = 1;

   /** Identifier of the errNonLockableObjNull message. */   
   public final static int errNonLockableObjNullCN = 2;

   /** Identifier of the errUnknownTraceType message. */   
   public final static int errUnknownTraceTypeCN = 3;

   /** Identifier of the expImmutableArg message. */   
   public final static int expImmutableArgCN = 4;

   /** Identifier of the expLogDirMissing message. */   
   public final static int expLogDirMissingCN = 5;

   /** Identifier of the expNoParam message. */   
   public final static int expNoParamCN = 6;

   /** Identifier of the expNullArg message. */   
   public final static int expNullArgCN = 7;

   /** Identifier of the msgServiceInited message. */   
   public final static int msgServiceInitedCN = 8;

   /** Identifier of the traceLogDelimiter message. */   
   public final static int traceLogDelimiterCN = 9;

   /** Identifier of the traceLogFileNamePrefix message. */   
   public final static int traceLogFileNamePrefixCN = 10;

   /** Identifier of the traceStackTrace message. */   
   public final static int traceStackTraceCN = 11;

   /** Identifier of the traceStackTraceFileNamePrefix message. */   
   public final static int traceStackTraceFileNamePrefixCN = 12;

   /** Identifier of the traceTypesHeader message. */   
   public final static int traceTypesHeaderCN = 13;

   /**
    * Entry order must follow the identifiers above, so values[errUnknownTraceTypeCN] is
    * "errUnknownTraceType". Inserting a key means renumbering every identifier after it, and a
    * shifted entry makes lookups by identifier return the wrong message.
    */
   public final static String[] values =
      {
         // errLoggingFailedCN
         "errLoggingFailed",
         // errNonLockableObjCN
         "errNonLockableObj",
         // errNonLockableObjNullCN
         "errNonLockableObjNull",
         // errUnknownTraceTypeCN
         "errUnknownTraceType",
         // expImmutableArgCN
         "expImmutableArg",
         // expLogDirMissingCN
         "expLogDirMissing",
         // expNoParamCN
         "expNoParam",
         // expNullArgCN
         "expNullArg",
         // msgServiceInitedCN
         "msgServiceInited",
         // traceLogDelimiterCN
         "traceLogDelimiter",
         // traceLogFileNamePrefixCN
         "traceLogFileNamePrefix",
         // traceStackTraceCN
         "traceStackTrace",
         // traceStackTraceFileNamePrefixCN
         "traceStackTraceFileNamePrefix",
         // traceTypesHeaderCN
         "traceTypesHeader",
      };

   /**
    * Construct a new "message pool" for accessing this package's resources.
    */
   public Msg (Locale locale) {
      // Passes this class so the base class loads this package's resources for the given locale.
      super(Msg.class, locale);
   }


   /**
    * Returns the shared array itself, not a copy.
    */
   public String[] getContents() { return values; }
}
