/*
 * Message keys for the event package, each reached by an integer code equal to its position in the
 * values array, so code 11 selects "expIllegalEventClass". A Msg built for a locale passes the
 * array to the LocalizedStringMap superclass through getContents, while callers such as the
 * exported-events consumer pass a code and arguments to def.get to get message text.
 */
package mellano.epi.event;

import mellano.epi.util.DynamicLocalMsg;
import mellano.epi.util.LocalizedStringMap;

import java.util.Locale;

/**
 * Subsystem resources.
 */
public class Msg extends LocalizedStringMap {
  /**
   * Built from the same package string as pkgName; every get call through it takes one of the
   * codes below.
   */
  public static final DynamicLocalMsg def = new DynamicLocalMsg("mellano.epi.event");
  public static final String pkgName = "mellano.epi.event";
  /**
   * Each code must equal the index of its key in values, which is sorted by name, so inserting a
   * key means renumbering every code after it.
   */
  public static final int dbgExportableEventsRegisteredConsumerCN = 0;
  public static final int dbgNoEventsToReportCN = 1;
  public static final int dbgPendingEventReportedAsyncCN = 2;
  public static final int dbgPendingEventReportedBeforeCommitCN = 3;
  public static final int dbgPendingEventsAddedAsyncCN = 4;
  public static final int dbgPendingEventsAddedToTnxCN = 5;
  public static final int errUndeferAsyncInterruptedCN = 6;
  public static final int expConsumerDeliveryCN = 7;
  public static final int expConsumerInstCN = 8;
  public static final int expEventTypeCN = 9;
  public static final int expFindClassCN = 10;
  public static final int expIllegalEventClassCN = 11;
  public static final int expImmutableArgCN = 12;
  public static final int expInstClassCN = 13;
  public static final int expIntWithTypeCN = 14;
  public static final int expNoConsCN = 15;
  public static final int expNullArgCN = 16;
  public static final int expSingletonNotSetCN = 17;
  public static final int expTooManyUndefersCN = 18;
  public static final int expTypeNotStaticFinalCN = 19;
  public static final int expValidSessionCN = 20;
  public static final int infConfAtrValCN = 21;
  public static final int msgEventTypeCN = 22;
  public static final int msgInvalidConfigArrayCN = 23;
  public static final int msgInvalidConfigDataTypeCN = 24;
  public static final int msgInvalidEventModeCN = 25;
  /**
   * The highest code, 26, must stay one less than the length of values, or lookups of the last
   * keys go out of step.
   */
  public static final int wrnSessionInvalidatedDuringEventsCN = 26;
  
  /**
   * Constructor. 
   * 
   * @param locale the locale to use in this Msg.
   */
  public Msg(Locale locale) {
    // Hands Msg.class and the locale to the superclass, which reads the keys through getContents.
    super(Msg.class, locale);
  }
  
  /** {@inheritDoc} */
  @Override
  public String[] getContents() {
    // Returns the shared static array itself, so a change to its elements is seen by every Msg
    // instance.
    return values;
  }
  
  /** String values for this Msg, sorted by code. */
  public static final String[] values = new String[] {
    "dbgExportableEventsRegisteredConsumer",
    "dbgNoEventsToReport",
    "dbgPendingEventReportedAsync",
    "dbgPendingEventReportedBeforeCommit",
    "dbgPendingEventsAddedAsync",
    "dbgPendingEventsAddedToTnx",
    "errUndeferAsyncInterrupted",
    "expConsumerDelivery",
    "expConsumerInst",
    "expEventType",
    "expFindClass",
    "expIllegalEventClass",
    "expImmutableArg",
    "expInstClass",
    "expIntWithType",
    "expNoCons",
    "expNullArg",
    "expSingletonNotSet",
    "expTooManyUndefers",
    "expTypeNotStaticFinal",
    "expValidSession",
    "infConfAtrVal",
    "msgEventType",
    "msgInvalidConfigArray",
    "msgInvalidConfigDataType",
    "msgInvalidEventMode",
    "wrnSessionInvalidatedDuringEvents",
  };
}
