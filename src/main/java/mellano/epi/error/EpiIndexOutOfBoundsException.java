package mellano.epi.error;

/**Exception is thrown when a bound check detects an index range violation.
*/
public class EpiIndexOutOfBoundsException extends ContractException {static final long serialVersionUID = -5619491678282577717L;

 /**Constructs the exception with the specified message.
  *@param s the message to be thrown.
  */
  public EpiIndexOutOfBoundsException(String s){
    // This takes a message only. The cause is fixed as null and cannot be added later.
    super(s);
  }
}
