package mellano.epi.xml;

import mellano.epi.util.TypedList;

/**
 * This interface is implemented by classes holding XML comments.
 */
public interface XmlCommentContainer
{
  /** element type of the comment list */
  public static final String atch__XmlComment__ElementType = "java.lang.String";
  
  /** get the comment list.
   * @return list of comments
   */  
  public TypedList getXmlComment();

  /** set the comment list.
   * @param xmlCommentList list of comments
   */  
  public void setXmlComment(TypedList xmlCommentList);
  
  
  /** add a comment.
   * @param name comment to add
   * @return status of the action.
   */
  public boolean addXmlComment(String name);

  /**
   * remove a comment.
   * @param name comment to remove
   * @return status of the action.
   */
  public boolean removeXmlComment(String name);     
}
