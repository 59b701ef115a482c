package mellano.epi.session;

/**
 * JobType interface.
 */
public interface JobType extends Runnable {

    /**
     * Return the job type.
     * 
     * @return The job type
     */
    String getJobType();
}
