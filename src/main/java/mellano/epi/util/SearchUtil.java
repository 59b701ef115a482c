package mellano.epi.util;

import mellano.epi.error.EpiIllegalArgumentException;

/**
 * A collection of algorithms for information searches.
 * They look for the moment of transition between too high and
 * not too high.
 */

public class SearchUtil {

   /**
    * Factory method create a new AdaptiveTooHighSearch object.
    * @param model a TooHighSearchParameters object used as a model system
    * under detection.
    * @return an AdaptiveTooHighSearch object.
    */
   public static AdaptiveTooHighSearch newAdaptiveTooHighSearch (
     TooHighSearchParameters model) {
      return new AdaptiveTooHighSearchCls(model);
   }

   /**
    * Returns a synchronized version of another AdaptiveTooHighSeach object.
    * If <code>actualSearch</code> has thread-safe methods it is more
    * efficient to use it directly (if one of its subclasses do not make
    * other methods synchronized...).
    * @param actualSearch an object to be decorated.
    * @return an AdaptiveTooHighSearch object.
    */
   public static AdaptiveTooHighSearch synchronizedTooHighAdaptiveSearch (AdaptiveTooHighSearch actualSearch) {
	     return new SynchAdaptiveTooHighSearch(actualSearch);
	   }

   /**
    * Locks on this wrapper, so calls made directly on the wrapped search are not serialized with
    * these.
    */
   private static class SynchAdaptiveTooHighSearch implements AdaptiveTooHighSearch {

      private AdaptiveTooHighSearch m_Search;

      public SynchAdaptiveTooHighSearch(AdaptiveTooHighSearch search) {
         m_Search = search;
      }

      @Override
      public synchronized int addExperimentalResult(boolean wasTooHigh) {
         return m_Search.addExperimentalResult(wasTooHigh);
      }

      @Override
      public synchronized int getEstimatedSolution() {
         return m_Search.getEstimatedSolution();
      }
   }

   private static class AdaptiveTooHighSearchCls implements AdaptiveTooHighSearch {

      private TooHighSearchParameters m_Params;
      private int m_EstimatedSolution;
      private int m_StepSize;
      private int m_SameDirectionCounter;
      private int m_LastDirectionSign = 1;

      /**
       * Forces the step to at least 1, then caps it at a tenth of the maximum answer (but never
       * below 1), e.g. 100 for a maximum of 1000.
       */
      private int getSafeStepSize(int newSize) {
         if (newSize <= 0) {
            newSize = 1;
         }
         else if (newSize > Math.max(1, m_Params.getMaximumAnswer() / 10)) {
            newSize = Math.max(1, m_Params.getMaximumAnswer() / 10);
         }
         return newSize;
      }

      /**
       * Keeps the estimate within [minimumAnswer, maximumAnswer].
       */
      private int getSafeSolution(int newSolution) {
         if (newSolution < m_Params.getMinimumAnswer()) {
            newSolution = m_Params.getMinimumAnswer();
         }
         else if (newSolution > m_Params.getMaximumAnswer()) {
            newSolution = m_Params.getMaximumAnswer();
         }
         return newSolution;
      }

      public AdaptiveTooHighSearchCls (TooHighSearchParameters model) {
         m_Params = model;
         m_EstimatedSolution = model.getInitialGuess();
         // Starts with one percent of the range, e.g. 100 for the range 0..10000.
         m_StepSize = (model.getMaximumAnswer() -
           model.getMinimumAnswer()) / 100;
         m_StepSize = getSafeStepSize(m_StepSize);
      }

      /**
       * Improves the experiments history with a new research result, than
       * recomputes the solution to the search, exposed by
       * getEstimatedSolution() method.
       * @param wasTooHigh a result indicating if the investigated system was
       * too high or not too high at the last chosen configuration.
       * @return the new estimated solution.
       */
      @Override
      public int addExperimentalResult (boolean wasTooHigh) {
         // A too-high result moves the estimate down, any other result moves it up.
         int newDirectionSign = wasTooHigh ? -1 : 1;
         if (m_LastDirectionSign == newDirectionSign) {
            m_SameDirectionCounter++;
         }
         else {
            m_SameDirectionCounter = 0;
         }
         m_LastDirectionSign = newDirectionSign;
         // A reversal halves the step; the third repeat after the first result in a direction
         // doubles it and restarts the count, e.g. step 10 becomes 5 on reversal and 10 again
         // three repeats later.
         if (m_SameDirectionCounter == 0) {
            m_StepSize = getSafeStepSize (m_StepSize / 2);
         }
         else if (m_SameDirectionCounter > 2) {
            m_StepSize = getSafeStepSize (m_StepSize * 2);
            m_SameDirectionCounter = 0;
         }
         m_EstimatedSolution += m_StepSize * m_LastDirectionSign;
         m_EstimatedSolution = getSafeSolution(m_EstimatedSolution);
         return m_EstimatedSolution;
      }

      /**
       * Gets the last estimated solution.
       * The first time such method is called the estimated solution
       * corresponds to the initialGuess value of the TooHighSearchParameters
       * object used by the factory method.
       * @return the last estimated solution.
       */
      @Override
      public int getEstimatedSolution() {
         return m_EstimatedSolution;
      }

   }

   /**
    * An algorithm with an external condition tester. It searches for the
    * largest value that the tester does not find too high.
    * @param params search parameters.
    * @param guessTester external tester of solutions.
    * @return the last value the tester found <i>not too high</i>
    * (or the minimum answer if none was found).
    * @throws EpiIllegalArgumentException if one of the specified parameters
    * is wrong or inconsistent.
    */
   public static int tooHighSearch (TooHighSearchParameters params, TooHighGuessTester guessTester) {
      final int initialGuess = params.getInitialGuess();
      final int minimumAnswer = params.getMinimumAnswer();
      final int maximumAnswer = params.getMaximumAnswer();
      final int guessLimit = params.getGuessLimit();
      // The bounds are checked here because the parameter setters check only for negative values.
      if (minimumAnswer > maximumAnswer) {
         String m = Msg.def.get(Msg.expMinLargerThanMaxCN,
           String.valueOf(minimumAnswer), String.valueOf(maximumAnswer));
         throw new EpiIllegalArgumentException(m);
      }
      if (initialGuess < minimumAnswer || initialGuess > maximumAnswer) {
         String m = Msg.def.get(Msg.expInitialGuessOutOfRangeCN,
           String.valueOf(initialGuess), String.valueOf(minimumAnswer),
           String.valueOf(maximumAnswer));
         throw new EpiIllegalArgumentException(m);
      }
      // The first guess goes straight to the tester, so it must lie within the bounds checked
      // above.
      int currentSize = initialGuess;
      int lastOkSize = minimumAnswer;
      int lastTooHighSize = maximumAnswer;
      int lastSize = Integer.MAX_VALUE - 1;
      boolean lastTooHigh = true;
      boolean haveSeenOk = false;
      boolean haveSeenTooHigh = false;
      int counter = 0;
      boolean foundIt = false;
      do {
         counter++;
         boolean currentTooHigh = guessTester.isTooHigh(currentSize);
         // Adjacent guesses that disagree end the search; the answer is whichever of the two was
         // not too high.
         if (canHaltTooHighSearch(lastSize, lastTooHigh, currentSize, currentTooHigh)) {
            if (currentTooHigh) {
               lastOkSize = lastSize;
            }
            else {
               lastOkSize = currentSize;
            }
            return lastOkSize;
         }
         int newSize;
         if (currentTooHigh) {
            haveSeenTooHigh = true;
            lastTooHighSize = currentSize;
            if (haveSeenOk) {
               // Bisects toward the last value that was not too high, e.g. 800 too high and 400
               // fine gives 600.
               newSize = currentSize - (currentSize - lastOkSize) / 2;
            }
            else {
               // Without any value that was fine yet, halves the distance to the minimum, e.g.
               // 1000 with minimum 0 gives 500.
               newSize = currentSize - (currentSize - minimumAnswer) / 2;
            }
         }
         else {
            haveSeenOk = true;
            lastOkSize = currentSize;
            lastOkSize = currentSize;
            if (haveSeenTooHigh) {
               // Bisects toward the last too-high value, e.g. 600 fine and 800 too high gives 700.
               newSize = currentSize + (lastTooHighSize - currentSize) / 2;
            }
            else {
               // The first fine guess is probed with +1 so adjacency can be seen at once; later
               // guesses double, and zero goes to 1 because doubling would leave it at 0.
               if (counter == 1) {
                  newSize = currentSize + 1;
               }
               else if (currentSize == 0) {
                  newSize = 1;
               }
               else {
                  newSize = currentSize > maximumAnswer / 2 ? maximumAnswer : currentSize * 2;
               }
               if (newSize > maximumAnswer) {
                  newSize = maximumAnswer;
               }
            }
         }
         // Integer halving stops moving once the gap is 1, e.g. 5 too high with 4 fine gives 5
         // again, so 4 is returned.
         if (newSize == currentSize) {
            return lastOkSize;
         }
         lastSize = currentSize;
         lastTooHigh = currentTooHigh;
         currentSize = newSize;
      }
      while (counter < guessLimit);
      // Limit reached: returns the best fine value so far, which is minimumAnswer if none was
      // found.
      return lastOkSize;
   }

   /**
    * Settings used by the <code>tooHighSearch</code> routine that defines
    * the shape of the search space.
    */
   public static class TooHighSearchParameters {

      private int m_InitialGuess;
      private int m_MinimumAnswer = 0;
      private int m_MaximumAnswer;
      private int m_GuessLimit;

      /**
       * Defaults: first guess 1000, range 0..Integer.MAX_VALUE, at most 1000 guesses.
       */
      public TooHighSearchParameters () {
         m_InitialGuess = 1000;
         m_MaximumAnswer = Integer.MAX_VALUE;
         m_GuessLimit = 1000;
      }

      /**
       * The first tested solution in the search. The search may proceed from
       * a value lesser or greater than this guess.
       * The search is always done within the interval
       * [minimumAnswer .. maximumAnswer].
       * @param initialGuess the first tested solution in the search.
       * Determines how fast the search converges if the first guess is near to
       * the target of the not too high investigation.
       * Default value is 1000.
       */
      public void setInitialGuess (int initialGuess) {
         // Only negative values are rejected here; a guess outside the range is rejected when the
         // search starts.
         if (initialGuess < 0) {
            String m = Msg.def.get(Msg.expGuessesMustBeNonNegativeCN,
              String.valueOf(initialGuess));
            throw new EpiIllegalArgumentException(m);
         }
         m_InitialGuess = initialGuess;
      }

      /**
       * @see #setInitialGuess(int)
       */
      public int getInitialGuess () {
         return m_InitialGuess;
      }

      /**
       * Is the lower boundary of the interval of search.
       * The minimum answer is 0 by default, it may be increased to avoid
       * research of trivial solutions.
       * @param minimumAnswer the lower boundary of the research interval.
       * Must be greater than -1.
       * Default value is 0.
       */
      public void setMinimumAnswer (int minimumAnswer) {
         if (minimumAnswer < 0) {
            String m = Msg.def.get(Msg.expGuessesMustBeNonNegativeCN,
              String.valueOf(minimumAnswer));
            throw new EpiIllegalArgumentException(m);
         }
         m_MinimumAnswer = minimumAnswer;
      }

      /**
       * @see #setMinimumAnswer(int)
       */
      public int getMinimumAnswer () {
         return m_MinimumAnswer;
      }

      /**
       * Is the upper boundary of the interval of search.
       * The maximum answer is Integer.MAX_VALUE by default, it may be set lesser
       * to avoid research of not possible values.
       * @param maximumAnswer the upper boundary of the research interval.
       * Must be greater than -1.
       * Default value is Integer.MAX_VALUE.
       */
      public void setMaximumAnswer (int maximumAnswer) {
         // Whether this is below the minimum is only checked when the search starts.
         if (maximumAnswer < 0) {
            String m = Msg.def.get(Msg.expGuessesMustBeNonNegativeCN,
              String.valueOf(maximumAnswer));
            throw new EpiIllegalArgumentException(m);
         }
         m_MaximumAnswer = maximumAnswer;
      }

      /**
       * @see #setMaximumAnswer(int)
       */
      public int getMaximumAnswer () {
         return m_MaximumAnswer;
      }

      /**
       * The maximum number of guesses tested when searching for the solution.
       * @param guessLimit the maximum number of guesses allowed by
       * the search process.
       * Cannot be lesser than 1.
       * Default value is 1000.
       */
      public void setGuessLimit (int guessLimit) {
         if (guessLimit < 1) {
            String m = Msg.def.get(Msg.expPositiveGuessLimitRequiredCN,
              String.valueOf(guessLimit));
            throw new EpiIllegalArgumentException(m);
         }
         m_GuessLimit = guessLimit;
      }

      /**
       * @see #setGuessLimit(int)
       */
      public int getGuessLimit () {
         return m_GuessLimit;
      }
   }

   /**
    * An interface for the external oracle in charge to decide if a certain
    * investigated parameters make the analysed system too high or not.
    */
   public static interface TooHighGuessTester {

      /**
       * Gets the result of an experiment verifying if a certain
       * paramenter seems to make the subject of the investigation
       * too high or not too high.
       * @param size is the parameter to verify.
       * @return true if the subject of investigation seems to be too high
       * with the given size hypothesis, false if not too high.
       */
      public boolean isTooHigh(int size);
   }

   /**
    * Tells whether the search can stop: the last two guesses are adjacent
    * and gave different answers.
    */
   private static boolean canHaltTooHighSearch(int lastSize, boolean lastTooHigh, int currentSize,
                                 boolean currentTooHigh) {

      // If the distance between bounds is greater than 1 than search must continue...
      if (Math.abs(lastSize - currentSize) !=
          1) {
         return false;
      }

      // ...else search ends once the two adjacent guesses disagree
      if (lastTooHigh == currentTooHigh) {
         return false;
      }

      return true;
   }

   /**
    * An algorithm without an external investigator. It tries to find out
    * a target from experimentation data sampled on a system under test,
    * adapting its step size to the past results.
    */
   public static interface AdaptiveTooHighSearch {

      /**
       * Improves the experiments history with a new research result, after
       * that recomputes the solution to the search, exposed by
       * getEstimatedSolution() method.
       * @param wasTooHigh a result indicating if the investigated system was
       * too high or not too high at the last chosen configuration.
       * @return the new estimated solution.
       */
      public int addExperimentalResult(boolean wasTooHigh);

      /**
       * Gets the last estimated solution.
       * The first time such method is called the estimated solution
       * corresponds to the initialGuess value of the TooHighSearchParameters
       * object used by the factory method.
       * @return the last estimated solution.
       */
      public int getEstimatedSolution();
   }

}
