/*
 * Answers DDM requests in order on one connection: attribute exchange, seed exchange and sign-on
 * first, then commands and the open, read and close of the JT4FFD and JT4FD outfiles, whose
 * records come from the file that the job's last DSPFFD or DSPFD named. Any request after a failed
 * sign-on ends the connection.
 */
package ibmi.standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in IBM i: the DDM (record-level access) server, as far as retrieving a
 * record format goes: connect, commands (DSPFFD, DSPFD, DLTF), and open, read and close of the
 * QTEMP outfiles those commands fill.
 */
final class DdmServer {

  private static final int RECORDS_PER_GET = 40;

  /** An open outfile: its records and the next one to read. */
  private static final class OpenFile {
    final String format;
    final int recordLength;
    final List<byte[]> records;
    int next;

    OpenFile(String format, int recordLength, List<byte[]> records) {
      this.format = format;
      this.recordLength = recordLength;
      this.records = records;
    }
  }

  private final StandInIbmi system;
  private final Map<String, OpenFile> openFiles = new HashMap<>();
  private Job job;

  DdmServer(StandInIbmi system) {
    this.system = system;
  }

  void serve(InputStream in, OutputStream out) throws IOException {
    byte[] clientSeed = new byte[8];
    byte[] serverSeed = new byte[8];
    new SecureRandom().nextBytes(serverSeed);
    byte[] request;
    while ((request = read(in)) != null) {
      int correlation = Wire.int16(request, 4);
      int codePoint = Wire.int16(request, 8);
      byte[] reply;
      if (codePoint == 0x1041) {
        reply = dss(0x03, correlation, object(0x1443, object(0x115E, Wire.ebcdic("QRWTSRVR"))));
      } else if (codePoint == 0x106D) {
        clientSeed = parameter(request, 0x11DC);
        reply = dss(0x03, correlation, object(0x14AC, concat(object(0x11A2, parameter(request, 0x11A2)), object(0x11DC, serverSeed))));
      } else if (codePoint == 0x106E) {
        byte[] user = parameter(request, 0x11A0);
        int code = system.signonReturnCode(Wire.text(user, 0, user.length), parameter(request, 0x11A1), serverSeed, clientSeed);
        job = code == 0 ? system.newJob("QRWTSRVR") : null;
        reply = dss(0x02, correlation, object(0x1219, concat(object(0x1149, new byte[2]), object(0x11A4, new byte[] {(byte) (code == 0 ? 0 : 0x0F)}))));
      } else if (job == null) {
        return;
      } else if (codePoint == 0xD006) {
        byte[] command = parameter(request, 0xD103);
        List<HostMessage> messages;
        try {
          messages = Commands.run(system, job, Wire.text(command, 0, command.length));
        } catch (HostMessage.Failure failure) {
          messages = failure.messages;
        }
        reply = dss(0x02, correlation, messages(messages));
      } else if (codePoint == 0xD011) {
        reply = open(correlation, Wire.text(parameter(request, 0x1136), 0, 8), parameter(request, 0xD11F));
      } else if (codePoint == 0xD00C) {
        reply = get(correlation, openFiles.get(Wire.text(parameter(request, 0x1136), 0, 8)), parameter(request, 0xD119)[0]);
      } else {
        // S38CLOSE: a reply DSS whose message has severity 0.
        openFiles.remove(Wire.text(parameter(request, 0x1136), 0, 8));
        // Any code point not matched above is taken as a close here, whereas the DDM server on IBM
        // i also handles requests such as writing and updating records.
        reply = dss(0x02, correlation, object(0xD201, object(0x1149, new byte[2])));
      }
      out.write(reply);
      out.flush();
    }
  }

  private byte[] open(int correlation, String declaredName, byte[] ufcb) {
    String file = Wire.text(ufcb, 0, 10);
    DbFile source = file.equals("JT4FFD") ? job.fieldsOutfileSource : job.accessPathOutfileSource;
    if (source == null) {
      return dss(0x02, correlation, messages(Arrays.asList(HostMessage.escape(
          "CPF4101", "File " + file + " in library QTEMP not found or inline data file missing.", ""))));
    }
    OpenFile open = file.equals("JT4FFD")
                    ? new OpenFile("QWHDRFFD", DbFile.FIELD_RECORD_LENGTH, source.fieldRecords())
                    : new OpenFile("QWHFDACP", DbFile.ACCESS_PATH_RECORD_LENGTH, DbFile.accessPathRecords());
    openFiles.put(declaredName, open);
    byte[] feedback = new byte[100];
    feedback[0] = 0x40;
    System.arraycopy(Wire.ebcdic(file, 10), 0, feedback, 1, 10);
    System.arraycopy(Wire.ebcdic("QTEMP", 10), 0, feedback, 11, 10);
    System.arraycopy(Wire.ebcdic(file, 10), 0, feedback, 21, 10);
    Wire.put16(feedback, 31, open.recordLength);
    Wire.put32(feedback, 43, open.records.size());
    Wire.put16(feedback, 63, open.recordLength + 6);
    Wire.put16(feedback, 88, 37);
    return dss(0x03, correlation, object(0xD404, feedback));
  }

  /** Up to RECORDS_PER_GET records, or end of file: I/O feedback, then CPF5001 in a second DSS. */
  private byte[] get(int correlation, OpenFile open, byte first) {
    if (first == 0x01) {
      open.next = 0;
    }
    int count = Math.min(RECORDS_PER_GET, open.records.size() - open.next);
    byte[] feedback = new byte[59];
    System.arraycopy(Wire.ebcdic(open.format, 10), 0, feedback, 0, 10);
    Wire.put32(feedback, 10, open.recordLength);
    Wire.put16(feedback, 14, count);
    if (count == 0) {
      return concat(dss(0x43, correlation, object(0xD402, feedback)),
                    dss(0x02, correlation, messages(Arrays.asList(HostMessage.escape("CPF5001", "End of file reached.", "")))));
    }
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    for (int i = 0; i < count; i++) {
      byte[] record = Arrays.copyOf(open.records.get(open.next), open.recordLength + 6);
      Wire.put32(record, open.recordLength + 2, ++open.next);
      buffer.write(record, 0, record.length);
    }
    return dss(0x03, correlation, concat(object(0xD405, buffer.toByteArray()), object(0xD402, feedback)));
  }

  /** One S38MSGRM object per message: severity, ID and text. */
  private static byte[] messages(List<HostMessage> messages) {
    List<byte[]> objects = new ArrayList<>();
    for (HostMessage message : messages) {
      byte[] text = Wire.ebcdic(message.text);
      byte[] textParameter = new byte[2 + text.length];
      Wire.put16(textParameter, 0, text.length);
      System.arraycopy(text, 0, textParameter, 2, text.length);
      objects.add(object(0xD201, concat(object(0x1149, new byte[] {0, (byte) message.severity}),
                                        object(0xD112, Wire.ebcdic(message.id, 7)), object(0xD116, textParameter))));
    }
    return concat(objects.toArray(new byte[0][]));
  }

  private static byte[] read(InputStream in) throws IOException {
    DataInputStream data = new DataInputStream(in);
    int length;
    try {
      length = data.readUnsignedShort() & 0x7FFF;
    } catch (EOFException e) {
      return null;
    }
    byte[] dss = new byte[length];
    Wire.put16(dss, 0, length);
    data.readFully(dss, 2, length - 2);
    return dss;
  }

  /** The data of a parameter of the request's first object. */
  private static byte[] parameter(byte[] dss, int codePoint) {
    int end = 6 + Wire.int16(dss, 6);
    for (int offset = 10; offset + 4 <= end; offset += Wire.int16(dss, offset)) {
      if (Wire.int16(dss, offset + 2) == codePoint) {
        return Arrays.copyOfRange(dss, offset + 4, offset + Wire.int16(dss, offset));
      }
      if (Wire.int16(dss, offset) < 4) {
        break;
      }
    }
    return new byte[1];
  }

  private static byte[] object(int codePoint, byte[] data) {
    byte[] object = new byte[4 + data.length];
    Wire.put16(object, 0, object.length);
    Wire.put16(object, 2, codePoint);
    System.arraycopy(data, 0, object, 4, data.length);
    return object;
  }

  private static byte[] dss(int format, int correlation, byte[] objects) {
    byte[] dss = new byte[6 + objects.length];
    Wire.put16(dss, 0, dss.length);
    dss[2] = (byte) 0xD0;
    dss[3] = (byte) format;
    Wire.put16(dss, 4, correlation);
    System.arraycopy(objects, 0, dss, 6, objects.length);
    return dss;
  }

  private static byte[] concat(byte[]... parts) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (byte[] part : parts) {
      out.write(part, 0, part.length);
    }
    return out.toByteArray();
  }
}
