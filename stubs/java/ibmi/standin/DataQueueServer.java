/*
 * Serves data queue attribute, read and write requests on one connection, running each read that
 * asks for a wait on its own thread so the connection keeps taking requests. Unlike the IBM i data
 * queue server, it takes every request ID other than 0x0000, 0x0001 and 0x0002 as a write, so it
 * has no create, delete or clear requests.
 */
package ibmi.standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;

/**
 * Part of the stand-in IBM i: the data queue server (as-dtaq): attributes, read, peek and write.
 * A read that waits runs on its own thread, so the connection keeps taking requests; when the
 * client goes away, its waiting reads end without taking an entry.
 */
final class DataQueueServer {

  private static final int SERVER_ID = 0xE007;

  private final StandInIbmi system;
  private final Socket socket;
  private volatile boolean connected = true;
  private OutputStream out;
  private Job job;

  DataQueueServer(StandInIbmi system, Socket socket) {
    this.system = system;
    this.socket = socket;
  }

  void serve(InputStream in, OutputStream out) throws IOException, InterruptedException {
    this.out = out;
    job = system.startServer(in, out, SERVER_ID, "QZHQSSRV");
    try {
      byte[] request;
      while (job != null && (request = Wire.readFrame(in)) != null) {
        byte[] current = request;
        if (Wire.int16(request, 18) == 0x0002 && Wire.int32(request, 43) != 0) {
          StandInIbmi.daemon(() -> handle(current));
        } else {
          handle(request);
        }
      }
    } finally {
      connected = false;
      system.dataQueues.values().forEach(DataQueue::wake);
    }
  }

  private void handle(byte[] request) throws IOException, InterruptedException {
    int correlation = Wire.int32(request, 12);
    int requestId = Wire.int16(request, 18);
    if (requestId == 0x0000) {
      send(new Wire.Out().frame(SERVER_ID, correlation, 0, 0x8000));
      return;
    }
    String name = Wire.text(request, 20, 10);
    String library = Wire.text(request, 30, 10);
    DataQueue queue;
    try {
      library = system.resolve(job, library, name, system.dataQueues);
      queue = system.dataQueues.get(StandInIbmi.key(job, library, name));
      if (queue == null) {
        throw HostMessage.fail("CPF9801", "Object " + name + " in library " + library + " not found.", "");
      }
      if (requestId != 0x0001 && (request[40] == (byte) 0xF1) != queue.keyed()) {
        throw queue.keyed() ? HostMessage.fail("CPF9506", "Data queue " + name + " in " + library + " is keyed.", "")
                            : HostMessage.fail("CPF9502", "Data queue " + name + " in " + library + " is not keyed.", "");
      }
    } catch (HostMessage.Failure failure) {
      HostMessage message = failure.messages.get(0);
      byte[] text = Wire.ebcdic(message.id + "  " + message.text);
      send(new Wire.Out().u16(0xF001).u32(6 + text.length).u16(0x1102).bytes(text).frame(SERVER_ID, correlation, 0, 0x8002));
      return;
    }
    if (requestId == 0x0001) {
      send(new Wire.Out().u16(0).u32(queue.maxLength).u8(0xF0)
               .u8(queue.keyed() ? 0xF2 : queue.sequence.equals("*LIFO") ? 0xF1 : 0xF0)
               .u16(queue.keyLength).u8(0xF0).bytes(Wire.ebcdic("", 50)).frame(SERVER_ID, correlation, 0, 0x8001));
    } else if (requestId == 0x0002) {
      byte[] key = queue.keyed() ? Arrays.copyOfRange(request, 54, request.length) : null;
      if (key != null && key.length > queue.keyLength) {
        send(lengthNotValid(correlation));
        return;
      }
      DataQueue.Entry entry = queue.read(key == null ? null : Arrays.copyOf(key, queue.keyLength),
                                         Wire.text(request, 41, 2), Wire.int32(request, 43),
                                         request[47] == (byte) 0xF1, () -> connected && !socket.isClosed());
      if (entry == null) {
        send(new Wire.Out().u16(0xF006).frame(SERVER_ID, correlation, 0, 0x8002));
        return;
      }
      Wire.Out reply = new Wire.Out().u16(0).bytes(Wire.ebcdic("", 36)).item(0x5001, entry.data);
      if (entry.key != null) {
        reply.item(0x5002, entry.key);
      }
      send(reply.frame(SERVER_ID, correlation, 0, 0x8003));
    } else {
      int dataLength = Wire.int32(request, 42) - 6;
      byte[] data = Arrays.copyOfRange(request, 48, 48 + dataLength);
      byte[] key = queue.keyed() ? Arrays.copyOfRange(request, 54 + dataLength, request.length) : null;
      if (dataLength > queue.maxLength || (key != null && key.length > queue.keyLength)) {
        send(lengthNotValid(correlation));
        return;
      }
      queue.write(key == null ? null : Arrays.copyOf(key, queue.keyLength), data);
      send(new Wire.Out().u16(0xF000).frame(SERVER_ID, correlation, 0, 0x8002));
    }
  }

  private static byte[] lengthNotValid(int correlation) {
    return new Wire.Out().u16(0xF005).frame(SERVER_ID, correlation, 0, 0x8002);
  }

  private void send(byte[] frame) throws IOException {
    synchronized (this) {
      out.write(frame);
      out.flush();
    }
  }
}
