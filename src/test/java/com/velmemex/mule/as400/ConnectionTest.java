/*
 * Tests connecting, secure connections, connection validation and the commandCall operation
 * against a live system through the base class helpers. Failures are checked by their connector
 * error type, by message text, or by the root cause of a ConnectionException. The provider-level
 * tests build the provider with RunConnector.provider directly.
 */
package com.velmemex.mule.as400;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.as400.access.AS400SecurityException;
import com.velmemex.mule.as400.internal.connection.AS400Connection;
import com.velmemex.mule.as400.internal.connection.provider.AS400ConnectionProvider;
import com.velmemex.mule.as400.internal.error.AS400ErrorType;

import example.RunConnector;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.junit.Test;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.extension.api.exception.ModuleException;

/** Jobs 1 to 3: connect, secure connection, command call. */
public class ConnectionTest extends StandInTestBase {

  @Test
  public void commandRuns() throws Exception {
    AS400Connection connection = connect();
    // Creates QGPL/CMDQ so that the second identical call below has something to collide with.
    call(connection, "commandCall", "cmd", "CRTDTAQ DTAQ(QGPL/CMDQ) MAXLEN(10)");
    // The queue the command made is there: creating it again fails.
    assertEquals(AS400ErrorType.COMMAND_CALL_FAILED,
                 failure(connection, "commandCall", "cmd", "CRTDTAQ DTAQ(QGPL/CMDQ) MAXLEN(10)").getType());
  }

  @Test
  public void failingCommandGivesItsMessagesTextAndHelp() throws Exception {
    // The error message must carry both the first-level text and the additional details the system
    // returns for the failing command.
    ModuleException error = failure(connect(), "commandCall", "cmd", "ADDLIBLE LIB(NOLIB)");
    assertEquals(AS400ErrorType.COMMAND_CALL_FAILED, error.getType());
    assertTrue(error.getMessage(), error.getMessage().contains("ERROR text: Library NOLIB not found."));
    assertTrue(error.getMessage(), error.getMessage().contains(
        "ERROR additional details: The library does not exist on the system."));
  }

  @Test
  public void wrongPasswordFailsTheConnect() throws Exception {
    try {
      // Settings passed to connect are name/value pairs that override the defaults for this
      // connection only.
      connect("password", "Wrong123");
      fail("connected with a wrong password");
    } catch (ConnectionException e) {
      // Only the root cause is checked, so any number of wrapping exceptions may sit between it
      // and the ConnectionException.
      assertTrue(ExceptionUtils.getRootCause(e) instanceof AS400SecurityException);
    }
  }

  @Test
  public void nothingListeningFailsAfterTheRetries() throws Exception {
    long start = System.currentTimeMillis();
    try {
      // Nothing listens on 127.0.0.2. Three attempts with a 300 ms period give at least 2 × 300 =
      // 600 ms.
      connect("endpoint", "127.0.0.2", "connectionRetries", "3", "reconnectionPeriod", "300");
      fail("connected where nothing listens");
    } catch (ConnectionException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("No connection to 127.0.0.2"));
    }
    // Three attempts, with the reconnection period after the first two.
    assertTrue(System.currentTimeMillis() - start >= 600);
    try {
      // With a single attempt, the same address still fails with the same message.
      connect("endpoint", "127.0.0.2", "connectionRetries", "1");
      fail("connected where nothing listens, with one attempt");
    } catch (ConnectionException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("No connection to 127.0.0.2"));
    }
  }

  @Test
  public void noRetriesStillConnectsOnce() throws Exception {
    // Zero retries must still allow one attempt; the command only proves the connection works.
    call(connect("connectionRetries", "0"), "commandCall", "cmd", "QSYS/CHGLIBL LIBL(*SAME) CURLIB(*SAME)");
  }

  @Test
  public void socketTimeoutShorterThanACallFailsTheConnection() throws Exception {
    // A 1-second socket timeout with one attempt, against a program call whose ms parameter is
    // 3000, which the test's name says outlasts the timeout. The failure must surface as
    // CONNECTION_FAILED rather than a program call error.
    ModuleException error = failure(connect("soTimeout", "1", "soTimeoutUnit", "SECONDS", "connectionRetries", "1"),
                                    "programCallProcessor", "programName", "WAIT", "programLibrary", "DEMOLIB", "parameters",
                                    "[{\"parameterName\":\"ms\",\"dataType\":\"INTEGER\",\"usage\":\"IN\",\"parmValue\":3000}]");
    assertEquals(AS400ErrorType.CONNECTION_FAILED, error.getType());
  }

  @Test
  public void secureConnectionRunsACommand() throws Exception {
    // The trust store path and password reach the TLS context through RunConnector.provider.
    AS400Connection connection = connect("secureConnection", "true", "trustStorePath", "stubs/tls/standin-truststore.p12",
                                         "trustStorePassword", "changeit");
    call(connection, "commandCall", "cmd", "QSYS/CHGLIBL LIBL(*SAME) CURLIB(*SAME)");
    // A secure connection must be backed by SecureAS400, not the plain system object.
    assertTrue(connection.getSystem() instanceof com.ibm.as400.access.SecureAS400);
  }

  @Test
  public void tlsContextWithoutSecureConnectionIsRefused() throws Exception {
    try {
      // Without secureConnection set to true, a trust store alone makes provider() fail at
      // initialise.
      RunConnector.provider(settings("trustStorePath", "stubs/tls/standin-truststore.p12", "trustStorePassword", "changeit"));
      fail("initialised a TLS context for an insecure connection");
    } catch (InitialisationException e) {
      assertTrue(e.getMessage().contains("secureConnection=\"true\""));
    }
  }

  @Test
  public void validateReportsADroppedConnection() throws Exception {
    AS400ConnectionProvider provider = RunConnector.provider(settings());
    AS400Connection connection = provider.connect();
    assertTrue(provider.validate(connection).isValid());
    // Dropping all services on the underlying system must turn the next validate result from valid
    // to invalid.
    connection.getSystem().disconnectAllServices();
    assertFalse(provider.validate(connection).isValid());
  }
}
