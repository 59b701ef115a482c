/*
 * Marks a Job that can be interrupted; interrupt may fail with UnableToInterruptJobException.
 */
package mellano.epi.management.scheduler;

public interface InterruptableJob extends Job { 
	void interrupt() throws UnableToInterruptJobException;
}
