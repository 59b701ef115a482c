/*
 * Mutable box carrying an int to and from in-out int parameters, defaulting to 0.
 */
package mellano.epi.ide.reflect;

public class IntHolder extends Holder
{
   public int value;

   public IntHolder() 
   {
      this.value = 0;
   }
   public IntHolder( int initial ) 
   {
      this.value = initial;
   }

	public String getSnapType()
	{
		return "int";
	}	
}
