/*
 * Mutable box carrying an int array to and from in-out list<int> parameters; value may be null.
 */
package mellano.epi.ide.reflect;

public class IntArrayHolder extends Holder
{
   public int[] value;

   public IntArrayHolder() 
   {
      this.value = null;
   }
   public IntArrayHolder( int[] initial ) 
   {
      this.value = initial;
   }

	public String getSnapType()
	{
		return "list<int>";
	}	
}
