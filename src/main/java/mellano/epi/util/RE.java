package mellano.epi.util;

import mellano.epi.error.AssertionException;
import mellano.epi.error.EpiIllegalArgumentException;

import org.apache.regexp.CharacterIterator;
import org.apache.regexp.REProgram;
import org.apache.regexp.RESyntaxException;

/**
 * Thread-safe wrapper around a regular expression.
 * The compiled program is shared across threads, while each thread
 * matches with its own underlying regular expression object.
 */
public class RE {

   /**
    * Only the compiled instructions and match flags are kept; every thread builds its own matcher
    * from these on first use.
    */
   private char[] reInstructions;
   private int reMatchFlags;
   private final ThreadLocal tls = new ThreadLocal();

   /**
    * Blocks construction without a pattern or program.
    */
   private RE () {
      throw new AssertionException("Must not be called.");
   }

   private void init (org.apache.regexp.RE re) {

      reInstructions = re.getProgram().getInstructions();
      reMatchFlags = re.getMatchFlags();
   }

   /**
    * Initialize and compile a reg expression
    * @param pattern
    * @throws RESyntaxException
    */
   public RE (String pattern) throws RESyntaxException {
      // Compilation runs under the class lock, so no two RE instances ever compile at the same
      // time.
      synchronized (RE.class) {
         init(new org.apache.regexp.RE(pattern));
      }
   }

   /**
    * Initialize and compile a reg expression
    * @param pattern
    * @param matchFlags
    * @throws RESyntaxException
    */
   public RE (String pattern, int matchFlags) throws RESyntaxException {
      synchronized (RE.class) {
         init(new org.apache.regexp.RE(pattern, matchFlags));
      }
   }

   /**
    * Initialize with a pre-compiled reg expression program
    * @param program
    * @param matchFlags
    */
   public RE (REProgram program, int matchFlags) {
      synchronized (RE.class) {
         init(new org.apache.regexp.RE(program, matchFlags));
      }
   }

   /**
    * Initialize with a pre-compiled reg expression program
    * @param program
    */
   public RE (REProgram program) {
      synchronized (RE.class) {
         init(new org.apache.regexp.RE(program));
      }
   }

   /**
    * Comes from the calling thread's matcher, so getProgram returns a program built from a copy of
    * the instructions, not the one passed in.
    */
   public int getMatchFlags () {
      return getSafeRegexp().getMatchFlags();
   }

   public REProgram getProgram () {
      return getSafeRegexp().getProgram();
   }

   /**
    * Paren results belong to the calling thread's last match, so read them on the thread that
    * called match.
    */
   public String getParen (int which) {
      return getSafeRegexp().getParen(which);
   }

   public boolean match (String search) {
      return getSafeRegexp().match(search);
   }

   public boolean match (String search, int start) {
      return getSafeRegexp().match(search, start);
   }

   public boolean match (CharacterIterator search, int start) {
      return getSafeRegexp().match(search, start);
   }

   public int getParenCount () {
      return getSafeRegexp().getParenCount();
   }

   public int getParenStart (int which) {
      return getSafeRegexp().getParenStart(which);
   }

   public int getParenEnd (int which) {
      return getSafeRegexp().getParenEnd(which);
   }

   public int getParenLength (int which) {
      return getSafeRegexp().getParenLength(which);
   }

   public String[] split (String s) {
      return getSafeRegexp().split(s);
   }

   public String subst (String substituteIn, String substitution) {
      // Same as the three-argument form with flags 0.
      return getSafeRegexp().subst(substituteIn, substitution, 0);
   }

   public String subst (String substituteIn, String substitution, int flags) {
      return getSafeRegexp().subst(substituteIn, substitution, flags);
   }

   public String[] grep (Object[] search) {
      return getSafeRegexp().grep(search);
   }

   /**
    * Creates the calling thread's matcher lazily and reuses it for every later call on that
    * thread.
    */
   private org.apache.regexp.RE getSafeRegexp () {

      org.apache.regexp.RE re =
         (org.apache.regexp.RE) tls.get();

      if (re == null) {
         // each thread's program gets its own copy of the instructions
         int len = reInstructions.length;
         char[] instCopy = new char[len];
         System.arraycopy(reInstructions, 0, instCopy, 0, len);
         re =
            new org.apache.regexp.RE(new REProgram(instCopy));
         // Flags must be copied over because the new program carries only the instructions.
         re.setMatchFlags(reMatchFlags);
         tls.set(re);
      }

      return re;
   }

   /**
    * Build a regexp pattern
    * @param expr
    * @param matchFlags
    * @return the compiled pattern
    */
   public static RE buildRegexp (String expr, int matchFlags) {

      try {

         RE re = new RE(expr, matchFlags);
         return re;
      }
      catch (Exception e) {

         // Any compile failure, including a syntax error, becomes an unchecked exception carrying
         // the expression and the cause.
         String msg = Msg.def.get(Msg.expInvalidRegexpCN, expr);
         throw new EpiIllegalArgumentException(msg, e);
      }
   }

   /**
    * Build a regexp pattern
    * @param expr
    * @return the compiled pattern
    */
   public static RE buildRegexp (String expr) {

      return buildRegexp(expr, 0);
   }
}
