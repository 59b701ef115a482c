package mellano.epi.log;

import java.util.HashMap;

/** A Logger that logs to the standard output PrintStream.
*/
public class StandardOutLogger extends PrintStreamLogger {
    public StandardOutLogger()
          {
        this.output = System.out;
    }

        public StandardOutLogger(Formatter formatterI) {
                super(System.out, formatterI);
        }

        /**
         * There is nothing to configure; the stream is always System.out.
         */
        protected void childInit(HashMap initConfig) {
        }
}
