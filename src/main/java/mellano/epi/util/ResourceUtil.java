package mellano.epi.util;

import mellano.epi.log.Log;
import mellano.epi.log.LogManagerCls;

import javax.naming.Context;
import javax.naming.NamingException;

/**
 * Closes naming resources, swallowing any failure and logging it as a warning,
 * as ResourceCloseUtil does for streams and JDBC resources.
 */
public class ResourceUtil
{
  private static final Log log = LogManagerCls.findLog(ResourceUtil.class);

  /**
   * Closes a JNDI context. A null context is ignored.
   */
  public static void close(Context ctx)
  {
    if (ctx != null) {
      try {
        ctx.close();
      } catch (NamingException e) {
        if (log.canLogWarning()) {
          log.warning(Msg.def.get(Msg.resourceCloseFailedCN, ctx.toString()), e);
        }
      }
    }
  }

  private ResourceUtil() {}
}
