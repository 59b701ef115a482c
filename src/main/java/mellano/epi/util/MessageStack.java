package mellano.epi.util;

import java.util.Stack;

/**
 * Stack of the localized messages of a session.
 */
public class MessageStack extends Stack
{
  static final long serialVersionUID = 1L;
}
