/*
 * Answers the remote command server's requests on one connection: attribute exchange, CL commands
 * run through Commands, program calls run through Programs, and request 0x7FFE. Any other request
 * ID ends the job, and the attribute reply carries the same fixed values whatever the client sent.
 */
package ibmi.standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Part of the stand-in IBM i: the remote command server (as-rmtcmd). Each connection is a job
 * that runs CL commands and calls programs; datastream level 10, job CCSID 37.
 */
final class CommandServer {

  private static final int SERVER_ID = 0xE008;

  private final StandInIbmi system;
  private Job job;

  CommandServer(StandInIbmi system) {
    this.system = system;
  }

  void serve(InputStream in, OutputStream out) throws IOException {
    job = system.startServer(in, out, SERVER_ID, "QZRCSRVS");
    byte[] request;
    while (job != null && (request = Wire.readFrame(in)) != null) {
      int correlation = Wire.int32(request, 12);
      switch (Wire.int16(request, 18)) {
        case 0x1001:
          out.write(new Wire.Out().u16(0).u32(37).bytes(Wire.ebcdic("2924")).u32(1).u16(10)
                        .frame(SERVER_ID, correlation, 0, 0x8001));
          break;
        case 0x1002:
          out.write(runCommand(request).frame(SERVER_ID, correlation, 0, 0x8002));
          break;
        case 0x1003:
          callProgram(request, out, correlation);
          break;
        case 0x7FFE:
          out.write(new Wire.Out().frame(SERVER_ID, correlation, 0, 0xFFFE));
          break;
        default:
          // 0x1004 ends the job.
          return;
      }
      out.flush();
    }
  }

  private Wire.Out runCommand(byte[] request) {
    int length = Wire.int32(request, 21);
    String command = Wire.int16(request, 25) == 0x1104
                     ? new String(request, 31, length - 10, StandardCharsets.UTF_16BE)
                     : Wire.text(request, 27, length - 6);
    try {
      return messages(0, Commands.run(system, job, command.trim()));
    } catch (HostMessage.Failure failure) {
      return messages(0x0400, failure.messages);
    }
  }

  private void callProgram(byte[] request, OutputStream out, int correlation) throws IOException {
    String program = Wire.text(request, 20, 10);
    String library = Wire.text(request, 30, 10);
    int count = Wire.int16(request, 41);
    byte[][] parameters = new byte[count][];
    int[] usages = new int[count];
    for (int i = 0, offset = 43; i < count; i++) {
      int itemLength = Wire.int32(request, offset);
      int maxLength = Wire.int32(request, offset + 6);
      usages[i] = Wire.int16(request, offset + 10);
      byte[] data = Arrays.copyOfRange(request, offset + 12, offset + itemLength);
      // Trailing zeros are not sent, and inputs over 1024 bytes may come RLE compressed.
      parameters[i] = usages[i] == 21 || usages[i] == 23 ? decompress(data, maxLength)
                                                          : Arrays.copyOf(data, maxLength);
      offset += itemLength;
    }
    try {
      Programs.call(system, job, library, program, parameters);
    } catch (HostMessage.Failure failure) {
      int returnCode = failure.messages.get(0).id.equals("MCH3401") ? 0x0500 : 0x0501;
      out.write(messages(returnCode, failure.messages).frame(SERVER_ID, correlation, 0, 0x9003));
      return;
    }
    Wire.Out reply = new Wire.Out().u16(0).u16(0);
    for (int i = 0; i < count; i++) {
      if (usages[i] == 22 || usages[i] == 23 || usages[i] == 33 || usages[i] == 13) {
        reply.u32(12 + parameters[i].length).u16(0x1103).u32(parameters[i].length).u16(12).bytes(parameters[i]);
      }
    }
    out.write(reply.frame(SERVER_ID, correlation, 0, 0x8003));
  }

  /** RLE with escape 0x1B: 1B 1B is one 1B byte, 1B b1 b2 nnnn repeats the pair b1 b2 nnnn times. */
  private static byte[] decompress(byte[] data, int length) {
    byte[] out = new byte[length];
    int o = 0;
    for (int i = 0; i < data.length && o < length; ) {
      if (data[i] == 0x1B && data[i + 1] == 0x1B) {
        out[o++] = 0x1B;
        i += 2;
      } else if (data[i] == 0x1B) {
        for (int n = Wire.int16(data, i + 3); n > 0 && o + 1 < length; n--) {
          out[o++] = data[i + 1];
          out[o++] = data[i + 2];
        }
        i += 5;
      } else {
        out[o++] = data[i++];
      }
    }
    return out;
  }

  /** A reply body: return code, message count and the messages in format 0x1106. */
  static Wire.Out messages(int returnCode, List<HostMessage> messages) {
    Wire.Out out = new Wire.Out().u16(returnCode).u16(messages.size());
    for (HostMessage message : messages) {
      byte[] type = Wire.ebcdic(String.format("%02d", message.type));
      byte[] id = Wire.ebcdic(message.id);
      byte[] text = Wire.ebcdic(message.text);
      byte[] help = Wire.ebcdic(message.help);
      byte[] record = new Wire.Out().u32(37).u32(37).u16(message.severity)
          .u32(type.length).bytes(type).u32(id.length).bytes(id).u32(0).u32(0)
          .u32(text.length).bytes(text).u32(message.data.length).bytes(message.data)
          .u32(help.length).bytes(help).toBytes();
      out.item(0x1106, record);
    }
    return out;
  }

  static List<HostMessage> none() {
    return Collections.emptyList();
  }
}
