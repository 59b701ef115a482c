package mellano.epi.xml;

public interface DatXmlTransformer
{
  /**
   * get the mapped name of the XML Node.
   * xmlId == "attribute"
   * <br>Generated XML:
   * <br><pre>
   * &lt;attribute class="className"&gt;
   * </pre>
   */
   public String getXmlId();

   /**
    * This is the class name or interface name
    */
   public String getClassName();

}
