/*
 * Starts a data-queue listener before the system it reads from is up, then brings the system up,
 * creates RETRYQ and writes one entry. The listener must still deliver that entry. The sleeps set
 * the timing: after one second the first attempt has failed, and with a 3000 ms reconnection
 * period the four-second wait covers the next attempt and its read.
 */
package com.velmemex.mule.as400;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import com.velmemex.mule.as400.internal.connection.AS400Connection;
import com.velmemex.mule.as400.internal.source.AS400ConnectorSource;

import example.RunConnector;
import ibmi.standin.StandInIbmi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** Job 9: a listener started while the IBM i cannot be reached retries until it can. */
public class ListenerRetryTest {

  @Test
  public void listenerStartedBeforeTheSystemRetries() throws Exception {
    // The callback may run on the source's own threads while the test thread reads the list at the
    // end, so the list is synchronized.
    List<Object> handled = Collections.synchronizedList(new ArrayList<>());
    Map<String, String> arguments = new HashMap<>();
    arguments.put("dtaq", "RETRYQ");
    arguments.put("library", "DEMOLIB");
    arguments.put("peek", "false");
    arguments.put("numberOfConsumers", "1");
    arguments.put("reconnectionPeriod", "3000");
    AS400ConnectorSource source = RunConnector.startSource(RunConnector.provider(StandInTestBase.settings()), arguments, 10,
                                                           (output, attributes) -> handled.add(output));
    // The first pass finds nothing listening; the system comes up before the next one.
    Thread.sleep(1000);
    StandInIbmi.start(StandInTestBase.USER, StandInTestBase.PASSWORD);
    AS400Connection connection = RunConnector.provider(StandInTestBase.settings()).connect();
    StandInTestBase.call(connection, "commandCall", "cmd", "CRTDTAQ DTAQ(DEMOLIB/RETRYQ) MAXLEN(20)");
    DataQueueTest.write(connection, "RETRYQ", "after the outage");
    Thread.sleep(4000);
    source.onStop();
    connection.disconnect();
    // Exactly one entry is expected, so both a lost entry and a duplicate delivery after
    // reconnecting fail here.
    assertEquals(asList("after the outage"), handled);
  }
}
