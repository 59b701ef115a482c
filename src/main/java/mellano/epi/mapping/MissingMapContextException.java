/*
 * Exception for a context name that the current thread's map context lacks; its message includes
 * that name and DataMapper's sorted list of available context names.
 */
package mellano.epi.mapping;

public class MissingMapContextException extends DataMapperException {
	
	
	/**
	 * Serializable version id.
	 */
    static final long serialVersionUID = 1;

    public MissingMapContextException(String ctxName) {
        super(Msg.def.get(Msg.expMissingContextCN, ctxName, DataMapper.getContextNames()));
    }

    public MissingMapContextException(String ctxName, Throwable t) {
        super(Msg.def.get(Msg.expMissingContextCN, ctxName, DataMapper.getContextNames()), t);
    }
    
}
