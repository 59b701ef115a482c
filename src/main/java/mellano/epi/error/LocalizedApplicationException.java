package mellano.epi.error;

/**Base Class for a localized exceptions.*/
public abstract class LocalizedApplicationException extends mellano.epi.error.ApplicationException { static final long serialVersionUID = 4059302735121607579L;
    private mellano.epi.util.AbstractMessage localizedMessage;

    /**
     * Constructor for base exception when there is no nexted Throwable.
     * @param localizedMessage
     */
    public LocalizedApplicationException(mellano.epi.util.AbstractMessage localizedMessage){
        this(localizedMessage,null);
    }

    /**
     * Constructor for base exception when there is a nexted Throwable.
     * @param localizedMessage
     * @param nestedThrowable The Throwable that is the cause of the exception.
     */
    public LocalizedApplicationException(mellano.epi.util.AbstractMessage localizedMessage,Throwable nestedThrowable) {
        // localizedMessage must not be null. The text is localized once here for the superclass
        // message.
        super(localizedMessage.localize(), nestedThrowable);
        this.localizedMessage = localizedMessage;
    }

    public String getLocalizedMessage() {
        // The message is localized again on each call, so the result can differ from getMessage,
        // which keeps the text from construction.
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
