package mellano.epi.ide.reflect;

/**
   The superclass of classes which represent the <i>enum</i> data models.
   These classes contain <b>public static final</b> instances of the class.
  
 */
public abstract class Enum
{

}
