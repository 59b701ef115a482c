package mellano.epi.util;

import mellano.epi.error.AssertionException;

import java.util.Arrays;

/**
 * BitVec is like a java.util.BitSet, but with more flexible sizing.
 * You specify the number of bits when you construct it, and that
 * number can't change. Extra bits are zeros and
 * indices are >= 0 and < n; as for a normal array, others throw
 * IndexOutOfBoundsException.
 * <p>
 * An empty BitVec is a singleton and cannot be modified.
 * <p>
 * You can fairly easily set and read as a long, as long as the length
 * of the BitVec is 64 bits or less.
 * <p>
 * Generally, people shouldn't use BitVec directly, since BitSet is in the
 * standard distribution.
 */
public class BitVec
{
	/**
	 * Every create(0) returns this one instance. It has no bits, so no bit can be set.
	 */
	private static final BitVec emptyBitVecCN = new BitVec(0);
	private boolean[] vec;

	private BitVec(int numElems)
	{
		vec = new boolean[numElems];
	}

	/**
	 * Create a BitVec with a number of bits that can't be changed,
	 * and has ALL BITS INITIALLY "OFF" !!!!!
	 */
	public static BitVec create(int numElems)
	{
		// A negative numElems throws NegativeArraySizeException when the array is created.
		if (numElems ==0)
			return emptyBitVecCN;
		return new BitVec(numElems);
	}

	/**
	 * Set the bits that are on in the given pattern. Only works if size() <= 64
	 *
	 */
	public void set(long bits)
	{
		// A long holds only 64 bits.
		if (vec.length > 64)
			throw new AssertionException("bitvec is too long");
		long oneBit = 1;
		final int num = vec.length;
		for (int i=0; i < num; i++)
		{
			// Bit i of the long maps to element i, low-order first. E.g. set(5L) on size 4 turns
			// on elements 0 and 2. Bits at or above size are ignored, and bits already on are
			// never turned off.
			if ((bits & oneBit) != 0)
				vec[i] = true;
			oneBit <<= 1;
		}
	}

	/**
	 * Return a long as a bit pattern.
	 * Only works if size() <= 64
	 *
	 */
	public long longValue()
	{
		if (vec.length > 64)
			throw new AssertionException("bitvec is too long");
		// Inverse of set(long): elements 0 and 2 on gives 5.
		long retval = 0;
		long oneBit = 1;
		final int num = vec.length;
		for (int i=0; i < num; i++)
		{
			if (vec[i])
				retval |= oneBit;
			oneBit <<= 1;
		}
		return retval;
	}

	/**
	 * Set one bit. Throws IndexOutOfBoundsException if rank bad
	 */
	public void set(int rank, boolean val)
	{
		vec[rank] = val;
	}

	/**
	 * Get one bit. Throws IndexOutOfBoundsException if rank bad
	 */
	public boolean get(int rank)
	{
		return vec[rank];
	}

	/**
	 * @return the size of this vector in bits.
	 */
	public int size()
	{
		return vec.length;
	}

	/**
	 * @param bool
	 * @return true if all bits have the same value (bool)
	 */
	private boolean isAllThis(boolean bool)
	{
		final int num = vec.length;
		for (int i=0; i < num; i++)
		{
			if (vec[i] != bool)
				return false;
		}
		// An empty vector is both all-true and all-false.
		return true;
	}

	/**
	 * @return true if all bits are set
	 */
	public boolean isAllTrue()
	{
		return isAllThis(true);
	}

	/**
	 * @return true if all bits are cleared
	 */
	public boolean isAllFalse()
	{
		return isAllThis(false);
	}

	/**
	 * Set all bits in the vector to value
	 */
	public void setAll(boolean value)
	{
		Arrays.fill(vec,value);
	}
}
