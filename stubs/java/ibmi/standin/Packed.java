package ibmi.standin;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Part of the stand-in IBM i: packed decimal, two digits a byte and the sign in the last nibble
 * (0xD or 0xB negative), as an IBM i program sees it.
 */
final class Packed {

  private Packed() {}

  static BigDecimal decode(byte[] data, int scale) {
    StringBuilder digits = new StringBuilder();
    for (int i = 0; i < data.length; i++) {
      // Nibbles above 9 are taken without a check here, whereas IBM i signals a decimal data error
      // (MCH1202).
      digits.append((data[i] >> 4) & 0x0F);
      if (i < data.length - 1) {
        digits.append(data[i] & 0x0F);
      }
    }
    int sign = data[data.length - 1] & 0x0F;
    BigInteger unscaled = new BigInteger(digits.toString());
    return new BigDecimal(sign == 0x0D || sign == 0x0B ? unscaled.negate() : unscaled, scale);
  }

  /** Writes the value with the scale it has into the whole of target. */
  static void encode(BigDecimal value, byte[] target) {
    String digits = value.unscaledValue().abs().toString();
    int count = target.length * 2 - 1;
    digits = String.format("%" + count + "s", digits).replace(' ', '0');
    digits = digits.substring(digits.length() - count);
    for (int i = 0; i < target.length; i++) {
      int high = digits.charAt(2 * i) - '0';
      int low = i < target.length - 1 ? digits.charAt(2 * i + 1) - '0' : (value.signum() < 0 ? 0x0D : 0x0F);
      target[i] = (byte) ((high << 4) | low);
    }
  }
}
