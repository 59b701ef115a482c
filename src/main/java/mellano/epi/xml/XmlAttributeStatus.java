package mellano.epi.xml;

import java.util.Map;

/**
 * Enables tracking modified attributes and elements.<p>
 * Note that it's a responsibility of the user to clean the modification status 
 * by calling {@link #resetModificationStatus}.
 */
public interface XmlAttributeStatus {
  
  /* rank singleton fields */
  int _rankChoice=0; //rank of CHOICE field. Lowest rank.
  int _rankData=_rankChoice+1; //next rank of *_data (nonchoice) field. 
  int _rankCLSTYPE=_rankData+1; //CLSTYPE. implies higher rank than *_data. 
  int _rankPCDATA=_rankCLSTYPE+1; //PCDATA. higher(highest) rank than the *_data nonchoice & CLSTYPE fields. 

  /** get modified elements Map.
   * @return map of modifications
   * @throws IllegalValueException if the modifications cannot be determined
  */
  Map getModifiedElements() throws IllegalValueException;
  
  /** get modified attributes - use same conventions as 
   * {@link #getModifiedElements() getModifiedElements()}
   * @see #getModifiedElements() getModifiedElements()
   * @return map of modifications
   * @throws IllegalValueException if the modifications cannot be determined
   */
  Map getModifiedAttributes() throws IllegalValueException;
  
  /** reset modification status. 
   * It's the responsibility of the user to clean the modification status;
     this method allows doing it.
   */
  void resetModificationStatus();
  
  /** this method allows user testing if some element(s)/attribute(s) were modified.
   * @param rank rank of field: 
     one of static ints in {@link XmlAttributeStatus}, having 
     <i>_rank</i> as prefix.
   * @return status
   */
  boolean isModified(int rank);
}
