package mellano.epi.util;

/**
 * static utilities for arrays that should be in the standard java library!
 */
public class ArrayUtil
{
	public static final Object[] emptyObjectArrayCN = new Object[0];
	public static final String[] emptyStringArrayCN = new String[0];

	private ArrayUtil() { /* seal */ }

	/**
	 * Linear search (by identity) for val in array. Can be seriously slow.
	 */
	public static int indexOf(Object[] array, Object val)
	{
		            final int num = array.length;
		for (int i=0; i < num; i++)
		{
			// Identity comparison, not equals(): an equal but distinct object gives -1. A null
			// array throws NullPointerException.
			if (array[i] == val)
				return i;
		}
		return -1;
	}
}
