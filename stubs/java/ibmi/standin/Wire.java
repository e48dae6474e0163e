package ibmi.standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * Part of the stand-in IBM i: byte helpers for the host-server datastreams (big-endian integers,
 * EBCDIC text in CCSID 37) and the check of a SHA-1 password substitute.
 */
final class Wire {

  static final Charset EBCDIC = Charset.forName("IBM037");

  private Wire() {}

  static byte[] ebcdic(String text) {
    return text.getBytes(EBCDIC);
  }

  /** EBCDIC text, blank padded or cut to length. */
  static byte[] ebcdic(String text, int length) {
    byte[] out = new byte[length];
    Arrays.fill(out, (byte) 0x40);
    byte[] in = ebcdic(text);
    System.arraycopy(in, 0, out, 0, Math.min(length, in.length));
    return out;
  }

  /** EBCDIC bytes as text without trailing blanks and NULs. */
  static String text(byte[] data, int offset, int length) {
    int end = Math.min(data.length, offset + length);
    while (end > offset && (data[end - 1] == 0x40 || data[end - 1] == 0)) {
      end--;
    }
    return new String(data, offset, Math.max(0, end - offset), EBCDIC);
  }

  static int int32(byte[] data, int offset) {
    return ((data[offset] & 0xFF) << 24) | ((data[offset + 1] & 0xFF) << 16) | ((data[offset + 2] & 0xFF) << 8)
        | (data[offset + 3] & 0xFF);
  }

  static int int16(byte[] data, int offset) {
    return ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
  }

  static void put32(byte[] data, int offset, int value) {
    data[offset] = (byte) (value >>> 24);
    data[offset + 1] = (byte) (value >>> 16);
    data[offset + 2] = (byte) (value >>> 8);
    data[offset + 3] = (byte) value;
  }

  static void put16(byte[] data, int offset, int value) {
    data[offset] = (byte) (value >>> 8);
    data[offset + 1] = (byte) value;
  }

  /** One host-server frame (4-byte length that counts itself), or null at end of stream. */
  static byte[] readFrame(InputStream in) throws IOException {
    DataInputStream data = new DataInputStream(in);
    int length;
    try {
      length = data.readInt();
    } catch (EOFException e) {
      return null;
    }
    if (length < 20 || length > 16 * 1024 * 1024) {
      throw new IOException("Frame length not valid: " + length);
    }
    byte[] frame = new byte[length];
    put32(frame, 0, length);
    data.readFully(frame, 4, length - 4);
    return frame;
  }

  /** Builds the body of a reply; frame() puts the 20-byte header in front of it. */
  static final class Out {
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

    Out u8(int value) {
      bytes.write(value);
      return this;
    }

    Out u16(int value) {
      return u8(value >>> 8).u8(value);
    }

    Out u32(int value) {
      return u16(value >>> 16).u16(value);
    }

    Out bytes(byte[] value) {
      bytes.write(value, 0, value.length);
      return this;
    }

    /** An LL/CP item: 4-byte length counting itself and the code point, then the data. */
    Out item(int codePoint, byte[] data) {
      return u32(6 + data.length).u16(codePoint).bytes(data);
    }

    byte[] toBytes() {
      return bytes.toByteArray();
    }

    byte[] frame(int serverId, int correlation, int templateLength, int replyId) {
      byte[] body = toBytes();
      byte[] frame = new byte[20 + body.length];
      put32(frame, 0, frame.length);
      put16(frame, 6, serverId);
      put32(frame, 12, correlation);
      put16(frame, 16, templateLength);
      put16(frame, 18, replyId);
      System.arraycopy(body, 0, frame, 20, body.length);
      return frame;
    }
  }

  /**
   * Whether a SHA-1 password substitute (password level 2) was made from this user and password
   * with these seeds.
   */
  static boolean substituteMatches(String user, String password, byte[] substitute, byte[] serverSeed,
                                   byte[] clientSeed) {
    byte[] userId = utf16(String.format("%-10s", user.toUpperCase()));
    byte[] token = sha1(userId, utf16(password.replaceAll("[ \u3000\u0000]+$", "")));
    byte[] sequence = {0, 0, 0, 0, 0, 0, 0, 1};
    return Arrays.equals(sha1(token, serverSeed, clientSeed, userId, sequence), substitute);
  }

  private static byte[] utf16(String text) {
    return text.getBytes(StandardCharsets.UTF_16BE);
  }

  private static byte[] sha1(byte[]... parts) {
    try {
      MessageDigest digest = MessageDigest.getInstance("SHA-1");
      for (byte[] part : parts) {
        digest.update(part);
      }
      return digest.digest();
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  /** The data of the first LL/CP item with this code point, from offset on; empty if absent. */
  static byte[] item(byte[] frame, int offset, int codePoint) {
    while (offset + 6 <= frame.length) {
      int length = int32(frame, offset);
      if (length < 6) {
        break;
      }
      if (int16(frame, offset + 4) == codePoint) {
        return Arrays.copyOfRange(frame, offset + 6, offset + length);
      }
      offset += length;
    }
    return new byte[0];
  }
}
