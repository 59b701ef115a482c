package mellano.epi.util;

/**
 * Base 64 coding with the alphabet of the ids of IdGen: A-Z, a-z, 0-9, then
 * '_' (62) and '-' (63), and no padding. Every 3 bytes give 4 characters; a
 * last group of 1 or 2 bytes gives 2 or 3 characters.
 */
public class Base64
{
  private static final char[] alphabet =
    "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789_-".toCharArray();

  private static final int[] values = new int[128];
  static
  {
    java.util.Arrays.fill(values, -1);
    for (int i = 0; i < alphabet.length; i++)
      values[alphabet[i]] = i;
  }

  public static String encode(byte[] bytes)
  {
    StringBuffer buf = new StringBuffer((bytes.length * 4 + 2) / 3);
    for (int i = 0; i < bytes.length; i += 3)
    {
      int n = Math.min(3, bytes.length - i);
      int bits = (bytes[i] & 0xFF) << 16;
      if (n > 1) bits |= (bytes[i + 1] & 0xFF) << 8;
      if (n > 2) bits |= bytes[i + 2] & 0xFF;
      for (int c = 0; c <= n; c++)
        buf.append(alphabet[(bits >>> (18 - 6 * c)) & 0x3F]);
    }
    return buf.toString();
  }

  /**
   * @throws IdGenException if the text holds a character outside the alphabet
   *         or has a length that no byte count gives.
   */
  public static byte[] decode(String text)
  {
    int len = text.length();
    if (len % 4 == 1)
      throw new IdGenException(Msg.def.get(Msg.errExtractIdCN, text));
    byte[] bytes = new byte[len * 3 / 4];
    int bits = 0;
    int out = 0;
    for (int i = 0; i < len; i++)
    {
      char ch = text.charAt(i);
      int v = ch < 128 ? values[ch] : -1;
      if (v < 0)
        throw new IdGenException(Msg.def.get(Msg.errExtractIdCN, text));
      bits = (bits << 6) | v;
      // each character after the first of a group of 4 completes one byte
      int pos = i % 4;
      if (pos > 0)
        bytes[out++] = (byte) (bits >>> (6 - 2 * pos));
    }
    return bytes;
  }

  private Base64() {}
}
