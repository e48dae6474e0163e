/*
 * Tests reading and writing data queues and the data queue listener. Queues are created in DEMOLIB
 * by CRTDTAQ through commandCall, then written and read through the connector operations. listen
 * runs the source through RunConnector.startSource for a fixed time and collects what its flow
 * receives. Each test uses its own queue name.
 */
package com.velmemex.mule.as400;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velmemex.mule.as400.internal.connection.AS400Connection;
import com.velmemex.mule.as400.internal.error.AS400ErrorType;
import com.velmemex.mule.as400.internal.source.AS400ConnectorSource;

import example.RunConnector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.mule.runtime.extension.api.runtime.operation.Result;

/** Jobs 6, 7 and 9: read and write data queue, and the data queue listener. */
public class DataQueueTest extends StandInTestBase {

  /**
   * Runs the creation command and returns that same connection, so the queue exists before any
   * read or write on it.
   */
  private AS400Connection queue(String command) throws Exception {
    AS400Connection connection = connect();
    call(connection, "commandCall", "cmd", command);
    return connection;
  }

  /**
   * Returns only the output; extra name/value pairs follow the queue and library and can add
   * options such as peek or a key search.
   */
  static Object read(AS400Connection connection, String queue, String... more) throws Exception {
    List<String> pairs = new ArrayList<>(asList("dtaq", queue, "library", "DEMOLIB"));
    pairs.addAll(asList(more));
    return call(connection, "readDataQueueProcessor", pairs.toArray(new String[0])).getOutput();
  }

  static void write(AS400Connection connection, String queue, String entry, String... more) throws Exception {
    List<String> pairs = new ArrayList<>(asList("dtaq", queue, "library", "DEMOLIB", "dqEntry", entry));
    pairs.addAll(asList(more));
    call(connection, "writeDataQueue", pairs.toArray(new String[0]));
  }

  @Test
  public void writtenEntriesAreReadInOrderAndPeekLeavesThem() throws Exception {
    AS400Connection connection = queue("CRTDTAQ DTAQ(DEMOLIB/FIFO) MAXLEN(20)");
    write(connection, "FIFO", "first");
    write(connection, "FIFO", "second");
    // A peek returns the head entry without removing it, so the first plain read still gets
    // "first".
    assertEquals("first", read(connection, "FIFO", "peek", "true"));
    assertEquals("first", read(connection, "FIFO"));
    assertEquals("second", read(connection, "FIFO"));
    // A wait time of 0 on the now empty queue returns null instead of waiting.
    assertNull(read(connection, "FIFO", "dtaqwaittime", "0"));
  }

  @Test
  public void readWaitsForAnEntryWrittenMeanwhile() throws Exception {
    AS400Connection connection = queue("CRTDTAQ DTAQ(DEMOLIB/WAITQ) MAXLEN(20)");
    // The writer uses its own connection and writes one second after starting, while the main
    // thread's read is already waiting.
    Thread writer = new Thread(() -> {
      try {
        Thread.sleep(1000);
        write(connect(), "WAITQ", "late");
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    });
    writer.start();
    // The read's wait time must be long enough to cover the writer's delay.
    assertEquals("late", read(connection, "WAITQ", "dtaqwaittime", "10"));
    writer.join();
  }

  @Test
  public void keyedEntriesAreFoundByKeySearch() throws Exception {
    AS400Connection connection = queue("CRTDTAQ DTAQ(DEMOLIB/KEYQ) MAXLEN(8) SEQ(*KEYED) KEYLEN(4)");
    write(connection, "KEYQ", "entry B", "dtaqKey", "B");
    // The entry is cut to dqEntryLength, the key to dqKeyLength (then padded to the queue's).
    write(connection, "KEYQ", "entry AAA", "dtaqKey", "AAA", "dqEntryLength", "7", "dqKeyLength", "2");
    write(connection, "KEYQ", "entry C", "dtaqKey", "C");
    // With "entry A" under key "AA", "entry B" under "B" and "entry C" under "C", the only key
    // less than "B" is "AA". So the result is "entry A" with key "AA".
    Result<?, ?> lessThanB = call(connection, "readDataQueueProcessor", "dtaq", "KEYQ", "library", "DEMOLIB",
                                  "dtaqKey", "B", "dtaqKeySearchType", "LESS_THAN");
    assertEquals("entry A", lessThanB.getOutput());
    assertEquals("AA", attributes(lessThanB).get("key"));
    assertEquals("entry C", read(connection, "KEYQ", "dtaqKey", "C", "dtaqKeySearchType", "EQUAL"));
    // The two reads above removed the "AA" and "C" entries, so "entry B" is the only one left, and
    // "B" is greater than "A".
    assertEquals("entry B", read(connection, "KEYQ", "dtaqKey", "A", "dtaqKeySearchType", "GREATER_THAN"));
  }

  @Test
  public void missingQueueFailsReadAndWrite() throws Exception {
    AS400Connection connection = connect();
    // A missing queue gives a different error type for reads than for writes.
    assertEquals(AS400ErrorType.DATA_QUEUE_READ_FAILED,
                 failure(connection, "readDataQueueProcessor", "dtaq", "NOQ", "library", "DEMOLIB").getType());
    assertEquals(AS400ErrorType.DATA_QUEUE_WRITE_FAILED,
                 failure(connection, "writeDataQueue", "dtaq", "NOQ", "library", "DEMOLIB", "dqEntry", "x").getType());
  }

  @Test
  public void readAndWriteCarryTheJobTrace() throws Exception {
    // The queue is created on a default connection; only the second connection enables jobTrace.
    queue("CRTDTAQ DTAQ(DEMOLIB/TRACEQ) MAXLEN(20)");
    AS400Connection connection = connect("jobTrace", "true");
    Result<?, ?> written = call(connection, "writeDataQueue", "dtaq", "TRACEQ", "library", "DEMOLIB", "dqEntry", "x");
    Result<?, ?> read = call(connection, "readDataQueueProcessor", "dtaq", "TRACEQ", "library", "DEMOLIB");
    for (Result<?, ?> result : asList(written, read)) {
      // Both the write and the read result must carry the traced job in their attributes.
      assertEquals("QZHQSSRV", tracedJob(result).get("jobName"));
      assertEquals("/QSYS.LIB/QUSRWRK.SBSD", tracedJob(result).get("subsystem"));
    }
  }

  /** Runs the source for the time given and returns the messages the flow got: output, then attributes. */
  static List<Object[]> listen(Map<String, String> arguments, long millis, Runnable meanwhile) throws Exception {
    // Synchronized because the flow callback runs on the source's consumer threads while the test
    // thread reads the list.
    List<Object[]> messages = Collections.synchronizedList(new ArrayList<>());
    Map<String, String> all = new HashMap<>(arguments);
    // putIfAbsent keeps a caller's own value for these source parameters.
    all.putIfAbsent("library", "DEMOLIB");
    all.putIfAbsent("peek", "false");
    all.putIfAbsent("reconnectionPeriod", "100");
    // Uses default settings and a flow max concurrency of 10.
    AS400ConnectorSource source = RunConnector.startSource(
        RunConnector.provider(settings()), all, 10, (output, attributes) -> messages.add(new Object[] {output, attributes}));
    // meanwhile runs on the test thread before the sleep, so its own time adds to how long the
    // source runs; a 1500 ms meanwhile and 2000 ms sleep keep it running about 3500 ms.
    meanwhile.run();
    Thread.sleep(millis);
    source.onStop();
    return messages;
  }

  @Test
  public void listenerHandsEveryEntryOnce() throws Exception {
    AS400Connection connection = queue("CRTDTAQ DTAQ(DEMOLIB/LISTENQ) MAXLEN(20)");
    List<String> entries = asList("e1", "e2", "e3", "e4", "e5", "e6");
    for (String entry : entries) {
      write(connection, "LISTENQ", entry);
    }
    Map<String, String> arguments = new HashMap<>();
    arguments.put("dtaq", "LISTENQ");
    arguments.put("numberOfConsumers", "2");
    List<String> handled = new ArrayList<>();
    // Two consumers share six entries for 4000 ms. Their order is not fixed, so the handled list
    // is sorted first; equality then shows each entry was handled exactly once.
    for (Object[] message : listen(arguments, 4000, () -> { })) {
      handled.add((String) message[0]);
    }
    Collections.sort(handled);
    assertEquals(entries, handled);
  }

  @Test
  public void keyedListenerHandsTheKey() throws Exception {
    AS400Connection connection = queue("CRTDTAQ DTAQ(DEMOLIB/LKEYQ) MAXLEN(20) SEQ(*KEYED) KEYLEN(3)");
    write(connection, "LKEYQ", "keyed", "dtaqKey", "K1");
    Map<String, String> arguments = new HashMap<>();
    arguments.put("dtaq", "LKEYQ");
    // A search of GREATER_THAN with key "K" matches the entry keyed "K1".
    arguments.put("dtaqKey", "K");
    arguments.put("dtaqKeySearchType", "GREATER_THAN");
    arguments.put("numberOfConsumers", "1");
    List<Object[]> messages = listen(arguments, 3000, () -> { });
    assertEquals(1, messages.size());
    assertEquals("keyed", messages.get(0)[0]);
    // The attributes object is turned into a Map with the same field-visible mapper to read its
    // key.
    assertEquals("K1", RunConnector.JSON.convertValue(messages.get(0)[1], Map.class).get("key"));
  }

  @Test
  public void listenerOnAMissingQueueStopsItsConsumers() throws Exception {
    Map<String, String> arguments = new HashMap<>();
    arguments.put("dtaq", "LATEQ");
    arguments.put("numberOfConsumers", "2");
    // The queue does not exist when the consumers start. It is created and filled 1500 ms later,
    // and the source runs 2000 ms more.
    List<Object[]> messages = listen(arguments, 2000, () -> {
      try {
        // Once the consumers have stopped, a queue made and filled later is not read.
        Thread.sleep(1500);
        write(queue("CRTDTAQ DTAQ(DEMOLIB/LATEQ) MAXLEN(20)"), "LATEQ", "unread");
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    });
    assertTrue(messages.isEmpty());
    // The late entry is still on the queue, which shows no consumer took it.
    assertFalse(read(connect(), "LATEQ") == null);
  }
}
