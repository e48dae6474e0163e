package com.velmemex.mule.as400;

import static org.junit.Assert.fail;

import com.velmemex.mule.as400.internal.connection.AS400Connection;
import com.velmemex.mule.as400.internal.connection.provider.AS400ConnectionProvider;

import example.RunConnector;
import ibmi.standin.StandInIbmi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.BeforeClass;
import org.mule.runtime.extension.api.exception.ModuleException;
import org.mule.runtime.extension.api.runtime.operation.Result;

/**
 * Starts the stand-in IBM i once per test JVM and sets connections up as the example does:
 * settings by name into the connection provider, operations invoked by name.
 */
public abstract class StandInTestBase {

  static final String USER = "MULEUSR";
  static final String PASSWORD = "Secret123";

  /**
   * Static and checked under the class lock, so the system starts once per JVM for all test
   * classes.
   */
  private static boolean started;
  /**
   * JUnit makes a new instance per test, so each test disconnects only the connections it made.
   */
  private final List<AS400Connection> connections = new ArrayList<>();

  @BeforeClass
  public static synchronized void startStandIn() throws Exception {
    if (!started) {
      StandInIbmi.start(USER, PASSWORD);
      started = true;
    }
  }

  @After
  public void disconnect() {
    // Only connections made through connect() are closed here; those from a provider directly are
    // not.
    connections.forEach(AS400Connection::disconnect);
  }

  /** The connection settings, with these name/value pairs added. */
  static Map<String, String> settings(String... pairs) {
    Map<String, String> settings = new HashMap<>();
    settings.put("endpoint", "localhost");
    // Sent in lower case while the system was started with MULEUSR.
    settings.put("userid", USER.toLowerCase());
    settings.put("password", PASSWORD);
    // A pair below with the same name replaces this or any default.
    settings.put("reconnectionPeriod", "100");
    // An odd count throws ArrayIndexOutOfBoundsException.
    for (int i = 0; i < pairs.length; i += 2) {
      settings.put(pairs[i], pairs[i + 1]);
    }
    return settings;
  }

  AS400Connection connect(String... settings) throws Exception {
    AS400ConnectionProvider provider = RunConnector.provider(settings(settings));
    AS400Connection connection = provider.connect();
    connections.add(connection);
    return connection;
  }

  /** Invokes the operation with these argument name/value pairs. */
  static Result<?, ?> call(AS400Connection connection, String operation, String... pairs) throws Exception {
    Map<String, String> arguments = new HashMap<>();
    // A repeated name keeps its last value.
    for (int i = 0; i < pairs.length; i += 2) {
      arguments.put(pairs[i], pairs[i + 1]);
    }
    return (Result<?, ?>) RunConnector.invoke(operation, connection, arguments);
  }

  static ModuleException failure(AS400Connection connection, String operation, String... pairs) throws Exception {
    try {
      call(connection, operation, pairs);
    } catch (ModuleException e) {
      return e;
    }
    // fail throws, so the null is never returned; Java still needs a return.
    fail(operation + " did not fail");
    return null;
  }

  /** The attributes' fields (they have no getters) as a map. */
  @SuppressWarnings("unchecked")
  static Map<String, Object> attributes(Result<?, ?> result) {
    // With no attributes this gives null, and tracedJob then throws NullPointerException.
    return RunConnector.JSON.convertValue(result.getAttributes().orElse(null), Map.class);
  }

  /** The first traced job of the attributes. */
  @SuppressWarnings("unchecked")
  static Map<String, Object> tracedJob(Result<?, ?> result) {
    Map<String, Object> metadata = (Map<String, Object>) attributes(result).get("as400JobMetadata");
    return ((List<Map<String, Object>>) metadata.get("jobs")).get(0);
  }
}
