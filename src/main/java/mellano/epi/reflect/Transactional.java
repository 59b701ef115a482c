/*
 * Contract for objects in a transaction: state checks, modified attributes, commit and rollback
 * steps, and an ownership check.
 */
package mellano.epi.reflect;

public interface Transactional
{
   public boolean isNew();
   public boolean isDeleted();
   public boolean isUpdated();
   public Attribute[] getModifiedAttributes();
   public void preCommitNew();
   public void commit(long commitTm);
   public void rollback();
   public boolean verifyTransactionOwnership();
}
