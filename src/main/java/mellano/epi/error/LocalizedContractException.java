package mellano.epi.error;

/**Base Class for a localized contract exceptions.*/
public abstract class LocalizedContractException extends mellano.epi.error.ContractException { static final long serialVersionUID = 703551553574854725L;
    private mellano.epi.util.AbstractMessage localizedMessage;

    /**
     * Constructor for base exception when there is no nexted Throwable.
     * @param localizedMessage
     */
    public LocalizedContractException(mellano.epi.util.AbstractMessage localizedMessage){
        this(localizedMessage,null);
    }

    /**
     * Constructor for base exception when there is a nexted Throwable.
     * @param localizedMessage
     * @param nestedThrowable The Throwable that is the cause of the exception.
     */
    public LocalizedContractException(mellano.epi.util.AbstractMessage localizedMessage,Throwable nestedThrowable) {
        // localizedMessage must not be null. It is localized once here for the base message.
        super(localizedMessage.localize(), nestedThrowable);
        // The field is assigned only after the superclass constructor returns, so it is still null
        // during that constructor's Log.logThrowable call.
        this.localizedMessage = localizedMessage;
    }

    public String getLocalizedMessage() {
        return localizedMessage.localize();
    }

    /**
     * Gets the Message object used for Localizing the exception.
     * @return the AbstractMessage object that corresponds to the message used for localization.
     */
    public mellano.epi.util.AbstractMessage getLocalizedMessageObj(){
        return localizedMessage;
    }
}
