/*
 * Package-private holder of two public int fields, value and pos.
 */
package mellano.epi.management.scheduler;

class ValueSet {
	public int value;
	public int pos;
}
