/*
 * Job subtype that adds no methods; it only marks jobs.
 */
package mellano.epi.management.scheduler;

public interface StatefulJob extends Job {
}
