package com.velmemex.mule.as400;

import static org.junit.Assert.assertTrue;

import com.velmemex.mule.as400.internal.connection.AS400Connection;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 2 against a system that requires a client certificate: the TLS context's key store presents it. */
public class MutualTlsTest extends StandInTestBase {

  private static final String TRUST_STORE = "stubs/tls/standin-truststore.p12";

  /** Shadows the base's start: this JVM's stand-in requires a certificate that TRUST_STORE trusts. */
  @BeforeClass
  public static void startStandIn() throws Exception {
    // Must be set before the base's start, which starts the system only once per JVM. If another
    // test class started it first, this property has no effect.
    System.setProperty("standin.clientTrustStore", TRUST_STORE);
    // JUnit runs only this shadowing method, so the base's start is called here explicitly.
    StandInTestBase.startStandIn();
  }

  @Test
  public void keyStoreOnlyPresentsTheClientCertificateAndTrustsThroughTheJvm() throws Exception {
    // The client certificate is the stand-in's own, which TRUST_STORE holds; the server's
    // certificate is trusted through the JVM's trust store, as the TLS context names none.
    System.setProperty("javax.net.ssl.trustStore", TRUST_STORE);
    System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    AS400Connection connection = connect("secureConnection", "true", "connectionRetries", "1",
                                         "keyStorePath", "stubs/tls/standin-server.p12", "keyStorePassword", "changeit",
                                         "keyPassword", "changeit");
    call(connection, "commandCall", "cmd", "QSYS/CHGLIBL LIBL(*SAME) CURLIB(*SAME)");
    // Shows that secureConnection "true" gave a SecureAS400 rather than a plain system.
    assertTrue(connection.getSystem() instanceof com.ibm.as400.access.SecureAS400);
  }
}
