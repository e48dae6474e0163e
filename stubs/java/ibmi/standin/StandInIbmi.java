package ibmi.standin;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * The stand-in IBM i. It is not an IBM i: a small JDK-only program that listens on loopback and
 * answers the host-server datastreams that the IBM Toolbox for Java (jt400) sends for the
 * connector's calls: the port mapper, sign-on, remote command and program call, data queues and
 * the record-level access (DDM) that retrieving a record format needs, plain and over TLS.
 *
 * <p>It holds one user profile, given at its start, and real state built from its input: a job
 * per service connection, libraries, data queues made by CRTDTAQ and files made by RUNSQL CREATE
 * TABLE. Start it with: {@code StandInIbmi <user> <password>}; the TLS services use the key store
 * named by the system property {@code standin.keystore} (default {@code stubs/tls/standin-server.p12})
 * and, given {@code standin.clientTrustStore}, require a client certificate that store trusts.
 */
public final class StandInIbmi {

  static final int PORT_MAPPER = 449;
  /** Port-mapper service names and the well-known ports this stand-in listens on. */
  static final Map<String, Integer> SERVICES = new LinkedHashMap<>();

  static {
    // Only these eight services exist here. The port mapper refuses any other name, such as
    // as-database or as-central, that an IBM i would map.
    SERVICES.put("as-signon", 8476);
    SERVICES.put("as-rmtcmd", 8475);
    SERVICES.put("as-dtaq", 8472);
    SERVICES.put("as-ddm", 446);
    SERVICES.put("as-signon-s", 9476);
    SERVICES.put("as-rmtcmd-s", 9475);
    SERVICES.put("as-dtaq-s", 9472);
    SERVICES.put("as-ddm-s", 448);
  }

  private static final String KEY_STORE_PASSWORD = "changeit";

  final String user;
  final String password;
  final Set<String> libraries = new HashSet<>(
      Arrays.asList("QSYS", "QSYS2", "QHLPSYS", "QUSRSYS", "QGPL", "QTEMP", "DEMOLIB"));
  /** Objects by library/name; QTEMP objects are kept per job. */
  final Map<String, DataQueue> dataQueues = new ConcurrentHashMap<>();
  final Map<String, DbFile> files = new ConcurrentHashMap<>();
  final Map<String, Job> jobs = new ConcurrentHashMap<>();
  private final AtomicInteger lastJobNumber = new AtomicInteger(100000);

  private StandInIbmi(String user, String password) {
    this.user = user.toUpperCase();
    this.password = password;
  }

  public static void main(String[] args) throws Exception {
    if (args.length != 2) {
      System.err.println("usage: StandInIbmi <user> <password>");
      System.exit(2);
    }
    start(args[0], args[1]);
    System.out.println("Stand-in IBM i listening on loopback; user profile " + args[0].toUpperCase());
    Thread.currentThread().join();
  }

  /** Starts every listener; the threads are daemons, so they end with the JVM. */
  public static StandInIbmi start(String user, String password) throws Exception {
    StandInIbmi system = new StandInIbmi(user, password);
    SSLContext tls = SSLContext.getInstance("TLS");
    KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keys.init(load(System.getProperty("standin.keystore", "stubs/tls/standin-server.p12")), KEY_STORE_PASSWORD.toCharArray());
    // Like a host server whose certificate application requires client authentication: with
    // -Dstandin.clientTrustStore=<p12>, a TLS client must present a certificate that store trusts.
    String clientTrustStore = System.getProperty("standin.clientTrustStore");
    TrustManager[] clients = null;
    if (clientTrustStore != null) {
      TrustManagerFactory trusted = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      trusted.init(load(clientTrustStore));
      clients = trusted.getTrustManagers();
    }
    tls.init(keys.getKeyManagers(), clients, null);

    // Every service binds to loopback only. An IBM i host server accepts connections on its
    // network interfaces.
    InetAddress loopback = InetAddress.getLoopbackAddress();
    system.listen(new ServerSocket(PORT_MAPPER, 50, loopback), "port mapper");
    for (Map.Entry<String, Integer> service : SERVICES.entrySet()) {
      boolean secure = service.getKey().endsWith("-s");
      ServerSocket server = secure ? tls.getServerSocketFactory().createServerSocket(service.getValue(), 50, loopback)
                                   : new ServerSocket(service.getValue(), 50, loopback);
      if (secure) {
        ((SSLServerSocket) server).setNeedClientAuth(clientTrustStore != null);
      }
      system.listen(server, service.getKey().replaceFirst("-s$", ""));
    }
    return system;
  }

  private static KeyStore load(String path) throws Exception {
    KeyStore store = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(path)) {
      store.load(in, KEY_STORE_PASSWORD.toCharArray());
    }
    return store;
  }

  private void listen(ServerSocket server, String service) {
    daemon(() -> {
      while (true) {
        Socket socket = server.accept();
        daemon(() -> {
          try (Socket connection = socket) {
            serve(service, connection);
          }
        });
      }
    });
  }

  private void serve(String service, Socket socket) throws IOException, InterruptedException {
    InputStream in = socket.getInputStream();
    OutputStream out = socket.getOutputStream();
    switch (service) {
      case "port mapper":
        byte[] name = new byte[64];
        int length = in.read(name);
        Integer port = length > 0 ? SERVICES.get(new String(name, 0, length, "US-ASCII")) : null;
        // 0x2B and the port, else a refusal (as-hostcnn-s gets one, so the client uses sign-on).
        byte[] reply = {0x2D, 0, 0, 0, 0};
        if (port != null) {
          reply[0] = 0x2B;
          Wire.put32(reply, 1, port);
        }
        out.write(reply);
        out.flush();
        break;
      case "as-signon":
        new SignonServer(this).serve(in, out);
        break;
      case "as-rmtcmd":
        new CommandServer(this).serve(in, out);
        break;
      case "as-dtaq":
        new DataQueueServer(this, socket).serve(in, out);
        break;
      default:
        new DdmServer(this).serve(in, out);
    }
  }

  interface Task {
    void run() throws Exception;
  }

  static void daemon(Task task) {
    Thread thread = new Thread(() -> {
      try {
        task.run();
      } catch (Exception e) {
        // A client that goes away ends its connection's thread; -Dstandin.debug=true shows why.
        if (Boolean.getBoolean("standin.debug")) {
          e.printStackTrace();
        }
      }
    });
    thread.setDaemon(true);
    thread.start();
  }

  /**
   * The seed exchange and start-server request that open every service connection. Returns the
   * new server job, or null when the password substitute is refused (the reply says so).
   */
  Job startServer(InputStream in, OutputStream out, int serverId, String jobName) throws IOException {
    byte[] seeds = Wire.readFrame(in);
    if (seeds == null) {
      return null;
    }
    byte[] clientSeed = Arrays.copyOfRange(seeds, 20, 28);
    byte[] serverSeed = new byte[8];
    new SecureRandom().nextBytes(serverSeed);
    out.write(new Wire.Out().u32(0).bytes(serverSeed).frame(serverId, 0, 0, 0xF001));

    byte[] request = Wire.readFrame(in);
    byte[] substitute = Wire.item(request, 22, 0x1105);
    byte[] requestUser = Wire.item(request, 22, 0x1104);
    int returnCode = signonReturnCode(Wire.text(requestUser, 0, requestUser.length), substitute, serverSeed, clientSeed);
    Job job = returnCode == 0 ? newJob(jobName) : null;
    Wire.Out reply = new Wire.Out().u32(returnCode);
    if (job != null) {
      reply.item(0x111F, new Wire.Out().u32(37).bytes(Wire.ebcdic(job.jobString())).toBytes());
    }
    out.write(reply.frame(serverId, 0, 0, 0xF002));
    out.flush();
    return job;
  }

  /** 0, or the sign-on server's return code for an unknown user or a wrong password. */
  int signonReturnCode(String requestUser, byte[] substitute, byte[] serverSeed, byte[] clientSeed) {
    if (!user.equals(requestUser)) {
      return 0x00020001;
    }
    // Failed attempts are never counted here. An IBM i can disable the profile after QMAXSIGN of
    // them.
    return Wire.substituteMatches(user, password, substitute, serverSeed, clientSeed) ? 0 : 0x0003000B;
  }

  Job newJob(String jobName) {
    Job job = new Job(jobName, "QUSER", String.valueOf(lastJobNumber.incrementAndGet()));
    jobs.put(job.number, job);
    return job;
  }

  /**
   * The library an object lives in: a named library, or the first library of the job's list
   * that holds it (*LIBL), or the current library (*CURLIB, else QGPL).
   */
  String resolve(Job job, String library, String object, Map<String, ?> objects) throws HostMessage.Failure {
    if (library.equals("*LIBL")) {
      for (String candidate : job.libraryList()) {
        if (objects.containsKey(key(job, candidate, object))) {
          return candidate;
        }
      }
      throw HostMessage.fail("CPF9801", "Object " + object + " in library *LIBL not found.",
                             "The object was not found in any library of the library list of the job.");
    }
    if (library.equals("*CURLIB")) {
      return job.currentLibrary == null ? "QGPL" : job.currentLibrary;
    }
    if (!libraries.contains(library)) {
      throw HostMessage.fail("CPF9810", "Library " + library + " not found.",
                             "The library named on the request does not exist on the system.");
    }
    return library;
  }

  /** The key of an object in a library; QTEMP belongs to the job. */
  static String key(Job job, String library, String object) {
    return (library.equals("QTEMP") ? "QTEMP." + job.number : library) + "/" + object;
  }
}
