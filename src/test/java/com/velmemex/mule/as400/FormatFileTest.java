/*
 * Tests reading and writing data queue entries through a format file, with the ORDERS table that
 * describes one record. Written JSON is mapped to the record's columns, and reads return a Map
 * with a Java type for each column. Entries that do not fit the record fail with
 * EXTERNAL_FORMAT_CORRUPT and, per formatAction, are placed back or discarded. The listener, run
 * through DataQueueTest.listen, hands Maps on and stops its consumer at the first bad entry.
 */
package com.velmemex.mule.as400;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velmemex.mule.as400.internal.connection.AS400Connection;
import com.velmemex.mule.as400.internal.error.AS400ErrorType;

import example.RunConnector;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 8: format files on read and write data queue and on the listener. */
public class FormatFileTest extends StandInTestBase {

  /**
   * One JSON value for each column of the ORDERS table created below, in the same column order.
   */
  private static final String ORDER = "{\"NAME\":\"Widget\",\"AMOUNT\":12.5,\"QTY\":3,\"CNT\":-7,\"S\":2,\"B\":9000000000,"
      + "\"R\":1.5,\"D\":2.25,\"ODATE\":\"2026-12-12\",\"OTIME\":\"10.30.00\",\"TS\":\"2026-12-12-10.30.00.000000\"}";

  @BeforeClass
  public static void createFiles() throws Exception {
    AS400Connection connection = RunConnector.provider(settings()).connect();
    for (String library : new String[] {"DEMOLIB", "QGPL"}) {
      call(connection, "commandCall", "cmd", "RUNSQL SQL('CREATE TABLE " + library + "/ORDERS (NAME CHAR(10), "
           + "AMOUNT DECIMAL(7,2), QTY NUMERIC(5,0), CNT INTEGER, S SMALLINT, B BIGINT, R REAL, D DOUBLE, ODATE DATE, "
           + "OTIME TIME, TS TIMESTAMP)') COMMIT(*NONE)");
    }
    connection.disconnect();
  }

  /** A connection with queue DEMOLIB/queue (keyed if keyLength is given); the files are DEMOLIB/ORDERS and QGPL/ORDERS. */
  private AS400Connection setUp(String queue, String keyLength) throws Exception {
    AS400Connection connection = connect();
    call(connection, "commandCall", "cmd", "CRTDTAQ DTAQ(DEMOLIB/" + queue + ") MAXLEN(200)"
         + (keyLength == null ? "" : " SEQ(*KEYED) KEYLEN(" + keyLength + ")"));
    return connection;
  }

  @Test
  @SuppressWarnings("unchecked")
  public void jsonWrittenThroughTheFormatIsReadBackAsAMap() throws Exception {
    AS400Connection connection = setUp("FMTQ", null);
    DataQueueTest.write(connection, "FMTQ", ORDER, "formatFileName", "ORDERS", "formatFileLibrary", "DEMOLIB");
    Map<String, Object> order = (Map<String, Object>) DataQueueTest.read(connection, "FMTQ", "formatFileName", "ORDERS",
                                                                        "formatFileLibrary", "DEMOLIB");
    // CHAR(10) comes back padded to ten characters: "Widget" is six characters plus four blanks.
    assertEquals("Widget    ", order.get("NAME"));
    // DECIMAL(7,2) keeps two decimal places, so 12.5 comes back as 12.50.
    assertEquals(new BigDecimal("12.50"), order.get("AMOUNT"));
    assertEquals(new BigDecimal("3"), order.get("QTY"));
    // The integer and floating-point columns come back as the boxed Java type of their SQL type,
    // so the values must match in type as well as value.
    assertEquals(-7, order.get("CNT"));
    assertEquals((short) 2, order.get("S"));
    assertEquals(9000000000L, order.get("B"));
    assertEquals(1.5f, order.get("R"));
    assertEquals(2.25, order.get("D"));
    assertEquals("2026-12-12", order.get("ODATE"));
    assertEquals("10.30.00", order.get("OTIME"));
    assertEquals("2026-12-12-10.30.00.000000", order.get("TS"));
  }

  @Test
  public void blankFormatLibraryIsLookedUpInTheLibraryList() throws Exception {
    AS400Connection connection = setUp("LIBLQ", null);
    DataQueueTest.write(connection, "LIBLQ", "{\"NAME\":\"Listed\"}", "formatFileName", "ORDERS");
    // With no formatFileLibrary the file is still found, so the write and the read both succeed.
    assertEquals("Listed    ", ((Map<?, ?>) DataQueueTest.read(connection, "LIBLQ", "formatFileName", "ORDERS")).get("NAME"));
  }

  @Test
  public void entryLongerThanTheRecordIsPlacedBackOrDiscarded() throws Exception {
    AS400Connection connection = setUp("BADQ", "3");
    // 120 'x' characters, more than the ORDERS record takes.
    String tooLong = new String(new char[120]).replace('\0', 'x');
    DataQueueTest.write(connection, "BADQ", tooLong, "dtaqKey", "K1");
    // The search key K0 with GREATER_THAN matches the entry written under K1.
    String[] read = {"dtaq", "BADQ", "library", "DEMOLIB", "dtaqKey", "K0", "dtaqKeySearchType", "GREATER_THAN",
                     "formatFileName", "ORDERS", "formatFileLibrary", "DEMOLIB", "formatAction", "PLACE_BACK_INTO_QUEUE"};
    assertEquals(AS400ErrorType.EXTERNAL_FORMAT_CORRUPT, failure(connection, "readDataQueueProcessor", read).getType());
    // Placed back under its own key K1, not the searched K0; a peek leaves it as the only entry.
    List<String> peek = new ArrayList<>(asList(read));
    peek.addAll(asList("peek", "true"));
    assertEquals(AS400ErrorType.EXTERNAL_FORMAT_CORRUPT, failure(connection, "readDataQueueProcessor", peek.toArray(new String[0])).getType());
    // The last pair's value is formatAction, so this repeats the read with DISCARD.
    read[read.length - 1] = "DISCARD";
    assertEquals(AS400ErrorType.EXTERNAL_FORMAT_CORRUPT, failure(connection, "readDataQueueProcessor", read).getType());
    // After the discard nothing matches the search, so the entry is gone.
    assertNull(DataQueueTest.read(connection, "BADQ", "dtaqKey", "K0", "dtaqKeySearchType", "GREATER_THAN"));

    connection = setUp("BADPEEKQ", null);
    DataQueueTest.write(connection, "BADPEEKQ", tooLong);
    // A failed peek with PLACE_BACK_INTO_QUEUE on a non-keyed queue.
    assertEquals(AS400ErrorType.EXTERNAL_FORMAT_CORRUPT, failure(
        connection, "readDataQueueProcessor", "dtaq", "BADPEEKQ", "library", "DEMOLIB", "peek", "true", "formatFileName", "ORDERS",
        "formatFileLibrary", "DEMOLIB", "formatAction", "PLACE_BACK_INTO_QUEUE").getType());
    assertEquals(tooLong, DataQueueTest.read(connection, "BADPEEKQ"));
    // The plain read returned the entry exactly once and the queue is then empty, so the failed
    // peek left one copy and did not add another.
    assertNull(DataQueueTest.read(connection, "BADPEEKQ"));
  }

  @Test
  public void writeRefusesMoreKeysThanFieldsAndEntriesThatAreNotJson() throws Exception {
    AS400Connection connection = setUp("WRITEQ", null);
    // One key more than the record has fields is refused as EXTERNAL_FORMAT_CORRUPT.
    assertEquals(AS400ErrorType.EXTERNAL_FORMAT_CORRUPT, failure(
        connection, "writeDataQueue", "dtaq", "WRITEQ", "library", "DEMOLIB", "formatFileName", "ORDERS",
        "formatFileLibrary", "DEMOLIB", "dqEntry", ORDER.replace("}", ",\"EXTRA\":1}")).getType());
    // Text that is not JSON fails with the general write error type instead.
    assertEquals(AS400ErrorType.DATA_QUEUE_WRITE_FAILED, failure(
        connection, "writeDataQueue", "dtaq", "WRITEQ", "library", "DEMOLIB", "formatFileName", "ORDERS",
        "formatFileLibrary", "DEMOLIB", "dqEntry", "not json").getType());
  }

  @Test
  public void listenerHandsMapsAndStopsOnAFormatError() throws Exception {
    AS400Connection connection = setUp("LFMTQ", null);
    DataQueueTest.write(connection, "LFMTQ", ORDER, "formatFileName", "ORDERS", "formatFileLibrary", "DEMOLIB");
    // Written without a format, so the listener cannot map it to the record.
    DataQueueTest.write(connection, "LFMTQ", "bad");
    DataQueueTest.write(connection, "LFMTQ", ORDER, "formatFileName", "ORDERS", "formatFileLibrary", "DEMOLIB");
    Map<String, String> arguments = new HashMap<>();
    arguments.put("dtaq", "LFMTQ");
    arguments.put("numberOfConsumers", "1");
    arguments.put("formatFileName", "ORDERS");
    arguments.put("formatFileLibrary", "DEMOLIB");
    // One consumer for 3000 ms, so the entries are taken strictly in queue order.
    List<Object[]> messages = DataQueueTest.listen(arguments, 3000, () -> { });
    // The first order is handed on; the bad entry stops the consumer, so the second order stays.
    assertEquals(1, messages.size());
    assertEquals("Widget    ", ((Map<?, ?>) messages.get(0)[0]).get("NAME"));
    // The second order can still be read through the format after the listener has stopped.
    assertTrue(DataQueueTest.read(connection, "LFMTQ", "formatFileName", "ORDERS", "formatFileLibrary", "DEMOLIB") instanceof Map);
  }
}
