package mellano.epi.util;

/**
 * Numbers the bits of a long from 0..63 right to left.
 */
public abstract class LongBits
{
	/**
	 * A long bits that is all trues.
	 */
	public static final long allTrueCN = 0xFFFFFFFFFFFFFFFFL ;
	
	private LongBits () 
	{}

	/**
	 * Zeros the specified bit (numbered 0..63 right to left) returning a long wit
	 * the old value and the rank bit set to zero.
	 */
	public static long setNthFalse(long bits, int rank) 
	{
		assert  (rank >= 0) && (rank < 64):"bad rank" ;
		// The 1 is widened to long before shifting, because an int shift would wrap at 32 bits.
		// Example: rank 3 clears 0x8.
		return bits & ~(((long) 1) << rank);
	}

	/**
	 * Sets a the specified bit (numbered 0..63 right to left) returning a long wit
	 * the old value and the rank bit set to one.
	 */
	public static long setNthTrue(long bits, int rank) 
	{
		assert  (rank >= 0) && (rank < 64):"bad rank" ;
		return bits | (((long) 1) << rank);
	}

	/**
	 * Returns true if the given bits are all 1's under a mask.
	 */
	public static boolean isAllTrue(long bits, long mask)
	{
		// Bits under the mask count as true, so bits only needs ones where the mask is zero.
		// Example: mask 0xFF ignores the low byte.
		return (bits | mask) == allTrueCN ;
	}

	/**
	 * Returns the nth bit (numbered 0..63 right to left).
	 */
	public static boolean getNth(long bits, int rank) 
	{
		assert  (rank >= 0) && (rank < 64):"bad rank" ;
		return (bits & (((long) 1) << rank)) != 0;
	}


	/**
	 * Returns a mask with numBits trailing zero bits.  For example
	 * numBits 0 returns 0xFFFFFFFFFFFFFFFF and numBits 3 returns 0xFFFFFFFFFFFFFFF8.
	 */
	public static long getMask(int numBits)
	{
		assert  (numBits >= 0) && (numBits < 64):"bad numBits" ;
		// 64 is excluded because Java masks long shift counts to six bits. A shift by 64 would
		// therefore return all ones.
		return 0xFFFFFFFFFFFFFFFFL << numBits ;
	}



}
