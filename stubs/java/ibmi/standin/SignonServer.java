/*
 * Answers the seed exchange, then checks each sign-on request's SHA-1 substitute against the
 * single user profile given at start and replies with its return code; any other request ID ends
 * the connection.
 */
package ibmi.standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;

/**
 * Part of the stand-in IBM i: the sign-on server (as-signon). It exchanges seeds and checks the
 * SHA-1 password substitute (password level 2) against the one user profile.
 */
final class SignonServer {

  private static final int SERVER_ID = 0xE009;

  private final StandInIbmi system;
  private byte[] clientSeed;
  private final byte[] serverSeed = new byte[8];

  SignonServer(StandInIbmi system) {
    this.system = system;
    new SecureRandom().nextBytes(serverSeed);
  }

  void serve(InputStream in, OutputStream out) throws IOException {
    byte[] request;
    while ((request = Wire.readFrame(in)) != null) {
      int requestId = Wire.int16(request, 18);
      int correlation = Wire.int32(request, 12);
      if (requestId == 0x7003) {
        clientSeed = Wire.item(request, 20, 0x1103);
        out.write(new Wire.Out().u32(0)
                      .item(0x1101, new Wire.Out().u32(0x00070500).toBytes())
                      .item(0x1102, new Wire.Out().u16(8).toBytes())
                      .item(0x1103, serverSeed)
                      .item(0x1119, new byte[] {2})
                      .frame(SERVER_ID, correlation, 0, 0xF003));
      } else if (requestId == 0x7004) {
        String user = Wire.text(Wire.item(request, 21, 0x1104), 0, 10);
        int returnCode = system.signonReturnCode(user, Wire.item(request, 21, 0x1105), serverSeed, clientSeed);
        Wire.Out reply = new Wire.Out().u32(returnCode);
        if (returnCode == 0) {
          reply.item(0x1114, new Wire.Out().u32(37).toBytes());
        }
        out.write(reply.frame(SERVER_ID, correlation, 0, 0xF004));
      } else {
        // 0x7006 ends the sign-on job.
        return;
      }
      out.flush();
    }
  }
}
