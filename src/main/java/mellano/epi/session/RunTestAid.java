/*
 * Holds one replaceable static instance whose hook methods all do nothing. setSingleton swaps in a
 * new instance and returns the previous one, so a test can put the previous one back afterwards.
 */
package mellano.epi.session;

/**
 * Test hook: tests can install their own instance via setSingleton to inject behaviour.
 */
public class RunTestAid {
   private static RunTestAid sgl = new RunTestAid();
   
   public static RunTestAid setSingleton (RunTestAid ta) {
      RunTestAid sv = sgl;
      sgl = ta;
      return sv;
   }
   
   /**
    * Callers get whichever instance was installed last.
    */
   public static RunTestAid sgl () {
      return sgl;
   }
   
   public void beforeEnqueue (Object evMgr) {}
   public void beforeEnqueue (Object evMgr, EpiSessionContext session ) {};
   public void beforeDequeue (Object evMgr) {}
   public void beforeDequeue (Object evMgr, EpiSessionContext session) {};
     public void afterDequeue (Object evMgr) {}
     public void afterDequeue (Object evMgr,EpiSessionContext session) {};
   public void beforeSetRollbackOnly () {}
   public void afterSetRollbackOnly () {}
   public void beforeSetCurrentSessionThread (EpiSessionContext sess) {}
}
