package mellano.epi.log;

/**
 * Centralizes numerous translations between log filter levels in mellano core, java logging, and apm logging.
 */
public class LogLevelTranslator {
    /**
     * A null filter throws NullPointerException. Performance and debug both map to DEBUG. Error,
     * fatal and any other value map to SEVERE.
     */
    public static mellano.core.logging.LogLevel toMellanoCore(mellano.epi.log.LogLevel filter) {
        int threshold = filter.value;
        switch (threshold) {
            case mellano.epi.log.LogLevel.performanceEnumValCN:
                return mellano.core.logging.LogLevel.DEBUG;
            case mellano.epi.log.LogLevel.verboseEnumValCN:
                return mellano.core.logging.LogLevel.FINE;
            case mellano.epi.log.LogLevel.debugEnumValCN:
                return mellano.core.logging.LogLevel.DEBUG;
            case mellano.epi.log.LogLevel.infoEnumValCN:
                return mellano.core.logging.LogLevel.INFO;
            case mellano.epi.log.LogLevel.warningEnumValCN:
                return mellano.core.logging.LogLevel.WARNING;
            default:
                return mellano.core.logging.LogLevel.SEVERE;
        } // end switch threshold
    } // end toMellanoCore

    /**
     * Takes a java.util.logging.Level and returns an equivalent log level.
     * @param javaLevel the java.util.logging.Level to be translated
     * @return the equivalent LogLevel
     */
    public static LogLevel fromJavaLogging(java.util.logging.Level javaLevel) {
        // The level is banded by the Java thresholds: below INFO (800) gives debug, below WARNING
        // (900) gives info, below SEVERE (1000) gives warning, and anything else gives error.
        // Performance, verbose and fatal are never returned.
        int numericJavaLevel = javaLevel.intValue();
        if (numericJavaLevel < java.util.logging.Level.INFO.intValue()) return LogLevel.debugCN;
        if (numericJavaLevel < java.util.logging.Level.WARNING.intValue()) return LogLevel.infoCN;
        if (numericJavaLevel < java.util.logging.Level.SEVERE.intValue()) return LogLevel.warningCN;
        return LogLevel.errorCN;
    } // end fromJavaLogging

    /**
     * Takes a LogLevel and returns an equivalent java.util.logging.Level.
     * @param apmLevel the LogLevel to be translated
     * @return the equivalent java.util.logging.Level
     */
    public static java.util.logging.Level toJavaLogging(LogLevel apmLevel) {
        // Performance and debug both give FINE, and verbose gives the finer FINER. A round trip
        // through fromJavaLogging turns all three into debugCN.
        int setting = apmLevel.value;
        switch (setting) {
            case LogLevel.performanceEnumValCN: 
                return java.util.logging.Level.FINE;
            case LogLevel.verboseEnumValCN: 
                return java.util.logging.Level.FINER;
            case LogLevel.debugEnumValCN: 
                return java.util.logging.Level.FINE;
            case LogLevel.infoEnumValCN: 
                return java.util.logging.Level.INFO;
            case LogLevel.warningEnumValCN: 
                return java.util.logging.Level.WARNING;
            case LogLevel.errorEnumValCN: 
            case LogLevel.fatalEnumValCN: 
            default: 
                return java.util.logging.Level.SEVERE;
        } // end switch setting
    } // end toJavaLogging

} // end LogLevelTranslator
