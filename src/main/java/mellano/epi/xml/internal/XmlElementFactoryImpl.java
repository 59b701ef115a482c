/*
 * Creates objects of the class given at construction by reflectively calling its no-argument
 * constructor, and reports access or instantiation failures as a CreateException naming that
 * class.
 */
package mellano.epi.xml.internal;

import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.xml.CreateException;

public class XmlElementFactoryImpl implements XmlElementFactory {
    
    private final Class elementCls;
    
    public XmlElementFactoryImpl(Class cls){
        if(cls == null){
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN,"cls"));
        }
        elementCls = cls;
    }
    
    @Override
    public Object newInstance() throws CreateException {
        try {
            // Needs an accessible no-argument constructor; an abstract class or interface raises
            // InstantiationException, which is rethrown as CreateException.
            return( elementCls.newInstance() );
        } catch(java.lang.IllegalAccessException  e){
            throw new CreateException(elementCls.getName(),e,null);
        } catch(java.lang.InstantiationException e){
            throw new CreateException(elementCls.getName(),e,null);
        }
    }
    
    @Override
    public Class getElementClass(){
        return( elementCls );
    }
}
