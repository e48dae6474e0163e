/*
 * Drives the program-call operation against programs on the test system and checks the returned
 * outputs, the error types and messages, and the job facts reported by the job trace. parm builds
 * each parameter as a map, and callProgram serializes the list to JSON and passes it as the
 * parameters argument. Other arguments and connection settings go as name/value string pairs
 * through the base class's call and connect. Outputs come back as a map keyed by parameter name,
 * in which the tests expect only OUT and INOUT parameters. failure catches errors as
 * ModuleException, and tracedJob reads the first traced job from the result's attributes.
 */
package com.velmemex.mule.as400;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.velmemex.mule.as400.api.enums.ProgramCallDataType;
import com.velmemex.mule.as400.internal.connection.AS400Connection;
import com.velmemex.mule.as400.internal.error.AS400ErrorType;

import example.RunConnector;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;

import org.junit.Test;
import org.mule.runtime.extension.api.exception.ModuleException;
import org.mule.runtime.extension.api.runtime.operation.Result;

/** Jobs 4, 5 and 10: program call, service program procedures, job trace; library lists and TTL of job 1. */
public class ProgramCallTest extends StandInTestBase {

  /** A parameter as a flow hands it: name, type, usage, value, then more property name/value pairs. */
  static Map<String, Object> parm(String name, String type, String usage, Object value, Object... more) {
    // A LinkedHashMap keeps the keys in the order they are put, so the parameter's properties come
    // out in the order given here.
    Map<String, Object> parm = new LinkedHashMap<>();
    parm.put("parameterName", name);
    parm.put("dataType", type);
    parm.put("usage", usage);
    // A null value leaves parmValue out altogether rather than storing a null. OUT parameters and
    // structure members are built this way.
    if (value != null) {
      parm.put("parmValue", value);
    }
    // The extra arguments are read in pairs, name then value. An odd count makes more[i + 1] throw
    // ArrayIndexOutOfBoundsException; for example, parm("a", "INTEGER", "IN", 1, "length") fails.
    // A name that is not a String fails the cast.
    for (int i = 0; i < more.length; i += 2) {
      parm.put((String) more[i], more[i + 1]);
    }
    return parm;
  }

  /**
   * The extra arguments are appended after the fixed pairs. Because call puts the pairs into a
   * HashMap, a repeated name overrides the earlier one, so passing "programLibrary", "X" calls the
   * program in X. The unchecked cast is only tested when a value is read.
   */
  @SuppressWarnings("unchecked")
  static Map<String, Object> callProgram(AS400Connection connection, String program, List<?> parameters, String... arguments)
      throws Exception {
    List<String> pairs = new ArrayList<>(asList("programName", program, "programLibrary", "DEMOLIB",
                                                "parameters", RunConnector.JSON.writeValueAsString(parameters)));
    pairs.addAll(asList(arguments));
    return (Map<String, Object>) call(connection, "programCallProcessor", pairs.toArray(new String[0])).getOutput();
  }

  @Test
  public void sumAddsTwoPackedDecimals() throws Exception {
    Map<String, Object> output = callProgram(connect(), "SUM", asList(
        parm("a", "PACKED", "IN", "12.50", "length", 15, "decimalPositions", 2),
        parm("b", "PACKED", "IN", 30.25, "length", 15, "decimalPositions", 2),
        parm("c", "PACKED", "OUT", null, "length", 15, "decimalPositions", 2)));
    // 12.50 goes as a string and 30.25 as a double, and both must convert to packed 15,2. The sum
    // 42.75 passes only as a BigDecimal of scale 2, since BigDecimal.equals also compares scale.
    assertEquals(new BigDecimal("42.75"), output.get("c"));
  }

  @Test
  public void echoReturnsEveryDataTypeAsItWent() throws Exception {
    // Each row holds type, value, length and decimal positions, with 0 where no length or decimals
    // are given.
    Object[][] values = {
        {"BIGINTEGER", 9000000000L, 0, 0}, {"BINARY", 1234, 4, 0}, {"BYTEARRAY", "abc", 3, 0}, {"DATE", "2026-12-12", 0, 0},
        {"FLOAT", 2.5, 8, 0}, {"INTEGER", -42, 0, 0}, {"PACKED", "12.34", 7, 2}, {"STRING", "hello", 10, 0},
        {"SHORT", 7, 0, 0}, {"TIME", "10:30:00", 0, 0}, {"TIMESTAMP", "2026-12-12 10:30:00.123456", 0, 0},
        {"UNSIGNEDBINARY", 65000, 4, 0}, {"ZONED", "-1234.5", 5, 1}};
    // Every enum value but one must have a row, so adding a type to ProgramCallDataType breaks
    // this count until a row is added here.
    assertEquals(ProgramCallDataType.values().length - 1, values.length);
    List<Map<String, Object>> parameters = new ArrayList<>();
    Map<String, Object> structure = new LinkedHashMap<>();
    List<Map<String, Object>> members = new ArrayList<>();
    // Each type is sent twice as a top-level parameter, for example PACKEDIN and PACKEDINOUT. It
    // is also sent once as an INOUT member of one structure, whose value map holds the same value.
    for (Object[] value : values) {
      for (String usage : asList("IN", "INOUT")) {
        parameters.add(parm(value[0] + usage, (String) value[0], usage, value[1], "length", value[2], "decimalPositions", value[3]));
      }
      members.add(parm((String) value[0], (String) value[0], "INOUT", null, "length", value[2], "decimalPositions", value[3]));
      structure.put((String) value[0], value[1]);
    }
    parameters.add(parm("STRUCTURE", "STRUCTURE", "INOUT", structure, "dataStructureElements", members));

    Map<String, Object> output = callProgram(connect(), "ECHO", parameters);
    Map<?, ?> echoed = (Map<?, ?>) output.get("STRUCTURE");
    for (Object[] value : values) {
      // Each type is checked twice: once in the INOUT parameter's output and once in the structure
      // member's echo.
      for (Object got : asList(output.get(value[0] + "INOUT"), echoed.get(value[0]))) {
        // BYTEARRAY is compared by content, since a byte[] has no value-based toString. The string
        // abc is expected back as its UTF-8 bytes.
        if (value[0].equals("BYTEARRAY")) {
          assertArrayEquals("abc".getBytes("UTF-8"), (byte[]) got);
        } else {
          // Other types compare by toString, so the double 2.5 must print as 2.5 and the zoned
          // value as -1234.5. The type name serves as the failure message.
          assertEquals(value[0].toString(), value[1].toString(), got.toString());
        }
      }
    }
    // 14 entries means the 13 INOUT parameters plus STRUCTURE; none of the 13 IN parameters may
    // come back.
    assertEquals(14, output.size());
  }

  @Test
  public void echoReturnsAnArrayInAStructureAndAnArrayOfStructures() throws Exception {
    // A structure holding PIC X(5) OCCURS 3 TIMES, and an array of two structures.
    Map<String, Object> lines = parm("LINES", "STRING", "INOUT", null, "length", 5, "count", 3);
    Map<String, Object> holder = new LinkedHashMap<>();
    holder.put("LINES", asList("a", "bb", "ccc"));
    Map<String, Object> first = new LinkedHashMap<>();
    first.put("QTY", 1);
    Map<String, Object> second = new LinkedHashMap<>();
    second.put("QTY", 2);
    Map<String, Object> output = callProgram(connect(), "ECHO", asList(
        parm("HOLDER", "STRUCTURE", "INOUT", holder, "dataStructureElements", asList(lines)),
        parm("ITEMS", "STRUCTURE", "INOUT", asList(first, second), "count", 2,
             "dataStructureElements", asList(parm("QTY", "INTEGER", "INOUT", null)))));
    // Map equality means the strings come back without padding to length 5, for example a and not
    // a followed by four blanks.
    assertEquals(holder, output.get("HOLDER"));
    // count 2 on a STRUCTURE makes its value a list of two maps, each holding the single QTY
    // member.
    assertEquals(asList(first, second), output.get("ITEMS"));
  }

  @Test
  public void valueOfTheWrongShapeInAStructureIsNamedInTheError() throws Exception {
    // An array member given a number, a structure member given true: the error names what was given.
    Map<String, Object> holder = new LinkedHashMap<>();
    holder.put("LINES", 5);
    holder.put("ADDRESS", true);
    // Maps each member definition to the text its error must contain. Each member is sent alone as
    // HOLDER's only element, while HOLDER's value holds both LINES and ADDRESS.
    Map<Map<String, Object>, String> members = new LinkedHashMap<>();
    members.put(parm("LINES", "STRING", "INOUT", null, "length", 5, "count", 3), "LINES has value of type java.lang.Integer");
    // The two expected texts differ in wording ("has value" and "has a value"). Since contains
    // matches exactly, that wording is part of what is checked.
    members.put(parm("ADDRESS", "STRUCTURE", "INOUT", null, "dataStructureElements", asList(parm("CITY", "STRING", "INOUT", null, "length", 5))),
                "ADDRESS[0] has a value of type java.lang.Boolean");
    for (Map.Entry<Map<String, Object>, String> member : members.entrySet()) {
      ModuleException error = failure(connect(), "programCallProcessor", "programName", "ECHO", "programLibrary", "DEMOLIB",
                                      "parameters", RunConnector.JSON.writeValueAsString(asList(
                                          parm("HOLDER", "STRUCTURE", "INOUT", holder, "dataStructureElements", asList(member.getKey())))));
      // The error message is also the assertion's failure text, so a mismatch shows what was
      // actually said.
      assertTrue(error.getMessage(), error.getMessage().contains(member.getValue()));
    }
  }

  @Test
  public void dateParametersOnSeveralThreadsLeaveTheJvmTimeZoneAlone() throws Exception {
    List<AS400Connection> connections = asList(connect(), connect());
    TimeZone jvmZone = TimeZone.getDefault();
    try {
      for (AS400Connection connection : connections) {
        // The system's zone (the machine's) is read once per connection, before the JVM's changes.
        callProgram(connection, "ECHO", asList(parm("D", "DATE", "IN", "2026-12-12")));
      }
      // Kiritimati is at UTC+14, where midnight on 2026-12-12 is 10:00 on 2026-12-11 in UTC. A
      // date converted through the JVM's zone instead of the system's can therefore come back a
      // day off.
      TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Kiritimati"));
      List<Thread> threads = new ArrayList<>();
      // A Vector, because both threads add to it at the same time.
      List<Object> echoed = new Vector<>();
      for (AS400Connection connection : connections) {
        // One thread per connection, each making five calls with a 1000-element DATE array, so
        // conversions on the two threads overlap.
        threads.add(new Thread(() -> {
          try {
            for (int i = 0; i < 5; i++) {
              echoed.add(callProgram(connection, "ECHO", asList(
                  parm("D", "DATE", "INOUT", Collections.nCopies(1000, "2026-12-12"), "count", 1000))).get("D"));
            }
          } catch (Exception e) {
            // A failure is recorded rather than thrown, because an exception on this thread would
            // not reach the test. It still counts towards the 10, and the cast to List at the end
            // fails if it is the last entry.
            echoed.add(e);
          }
        }));
      }
      threads.forEach(Thread::start);
      for (Thread thread : threads) {
        thread.join();
      }
      // The calls must leave the JVM's default zone as the test set it.
      assertEquals("Pacific/Kiritimati", TimeZone.getDefault().getID());
      // 2 threads times 5 calls gives 10 entries.
      assertEquals(10, echoed.size());
      // Only the last date of the last call is checked, as a sample that the day survived.
      assertEquals("2026-12-12", ((List<?>) echoed.get(9)).get(999).toString());
    } finally {
      // Restores the zone even when an assertion failed, so later tests in this JVM see the
      // original default.
      TimeZone.setDefault(jvmZone);
    }
  }

  @Test
  public void outParameterComesBackWithoutInput() throws Exception {
    Map<String, Object> output = callProgram(connect(), "ECHO", asList(
        parm("IN", "STRING", "IN", "ignored", "length", 7), parm("OUT", "STRING", "OUT", null, "length", 7)));
    // Only OUT comes back; the IN value is not echoed.
    assertEquals(1, output.size());
    // The OUT STRING of length 7 comes back as an empty string rather than seven blanks.
    assertEquals("", output.get("OUT"));
  }

  @Test
  public void serviceProgramProcedureGivesItsReturnValue() throws Exception {
    Map<String, Object> output = callProgram(connect(), "MATH", asList(parm("x", "INTEGER", "IN", 40), parm("y", "INTEGER", "IN", 2)),
                                             "procedureName", "ADD", "procedureReturnsValue", "true");
    // With procedureReturnsValue true, the procedure's result appears under srvpgm.returnValue. 40
    // + 2 = 42, and it must be an Integer to equal the boxed int.
    assertEquals(42, output.get("srvpgm.returnValue"));
  }

  @Test
  public void serviceProgramTakesAtMostSevenParameters() throws Exception {
    List<Map<String, Object>> parameters = new ArrayList<>();
    // Eight parameters, p0 to p7, one more than the 7 allowed, so the call must fail with
    // PROGRAM_CALL_FAILED.
    for (int i = 0; i < 8; i++) {
      parameters.add(parm("p" + i, "INTEGER", "IN", i));
    }
    ModuleException error = failure(connect(), "programCallProcessor", "programName", "MATH", "programLibrary", "DEMOLIB",
                                     "procedureName", "ADD", "parameters", RunConnector.JSON.writeValueAsString(parameters));
    assertEquals(AS400ErrorType.PROGRAM_CALL_FAILED, error.getType());
    assertTrue(error.getMessage().contains("max 7 parameters"));
  }

  @Test
  public void callTimeoutBelowTheWaitGivesTimeout() throws Exception {
    // A callTimeout of 1 second against a 3000 ms wait must end as PROGRAM_CALL_TIMEOUT, not as
    // PROGRAM_CALL_FAILED.
    ModuleException error = failure(connect(), "programCallProcessor", "programName", "WAIT", "programLibrary", "DEMOLIB",
                                    "callTimeout", "1", "callTimeoutUnit", "SECONDS", "parameters",
                                    RunConnector.JSON.writeValueAsString(asList(parm("ms", "INTEGER", "IN", 3000))));
    assertEquals(AS400ErrorType.PROGRAM_CALL_TIMEOUT, error.getType());
  }

  @Test
  public void failingProgramAndBadNamesGiveProgramCallFailed() throws Exception {
    AS400Connection connection = connect();
    // Both the escape message's text and its additional details must reach the error message, each
    // with its ERROR prefix.
    ModuleException error = failure(connection, "programCallProcessor", "programName", "FAIL", "programLibrary", "DEMOLIB");
    assertEquals(AS400ErrorType.PROGRAM_CALL_FAILED, error.getType());
    assertTrue(error.getMessage().contains("ERROR text: Program FAIL in library DEMOLIB ended with an error."));
    assertTrue(error.getMessage().contains("ERROR additional details: FAIL sends this escape message on every call"));

    // An empty program name is also reported as PROGRAM_CALL_FAILED, with the message checked
    // here.
    error = failure(connection, "programCallProcessor", "programName", "", "programLibrary", "DEMOLIB");
    assertEquals(AS400ErrorType.PROGRAM_CALL_FAILED, error.getType());
    assertTrue(error.getMessage().contains("Program name cannot be null or blanks"));

    // For a program that does not exist, only the message is checked; it names the object by its
    // integrated file system path.
    error = failure(connection, "programCallProcessor", "programName", "NOPE", "programLibrary", "DEMOLIB");
    assertTrue(error.getMessage().contains("/QSYS.LIB/DEMOLIB.LIB/NOPE.PGM: Object does not exist."));
  }

  /**
   * Calls ECHO without parameters and returns the user library list of the first traced job. Every
   * caller connects with jobTrace true, which these tests rely on to get that job.
   */
  @SuppressWarnings("unchecked")
  private List<String> userLibraryList(AS400Connection connection, String... arguments) throws Exception {
    List<String> pairs = new ArrayList<>(asList("programName", "ECHO", "programLibrary", "DEMOLIB"));
    pairs.addAll(asList(arguments));
    Result<?, ?> result = call(connection, "programCallProcessor", pairs.toArray(new String[0]));
    return (List<String>) tracedJob(result).get("userLibraryList");
  }

  @Test
  public void perCallLibraryListModes() throws Exception {
    // Each library goes to the front in turn, so the last one given ends up first.
    assertEquals(asList("DEMOLIB", "QTEMP", "QGPL"), userLibraryList(
        connect("jobTrace", "true", "libraryList", "QGPL", "libraryListMode", "REPLACE"), "libraryList", "QTEMP , DEMOLIB"));
    // In the first case, the connection's REPLACE set QGPL, and the call's default mode then put
    // QTEMP and DEMOLIB in front; the spaces around the comma are ignored. Here ADD_LAST appends
    // DEMOLIB after the job's QGPL and QTEMP.
    assertEquals(asList("QGPL", "QTEMP", "DEMOLIB"),
                 userLibraryList(connect("jobTrace", "true"), "libraryList", "DEMOLIB", "libraryListMode", "ADD_LAST"));
    // REPLACE makes the list exactly the libraries given, in the given order, so QTEMP is dropped.
    assertEquals(asList("DEMOLIB", "QGPL"),
                 userLibraryList(connect("jobTrace", "true"), "libraryList", "DEMOLIB,QGPL", "libraryListMode", "REPLACE"));
  }

  @Test
  public void resetLibraryListAddsTheLibrariesAgain() throws Exception {
    AS400Connection connection = connect("jobTrace", "true");
    userLibraryList(connection, "libraryList", "DEMOLIB");
    // CHGLIBL replaces the user list outside the operation, which drops DEMOLIB from the job.
    call(connection, "commandCall", "cmd", "CHGLIBL LIBL(QGPL QTEMP)");
    // Already added once on this connection: skipped, unless the list is reset.
    assertEquals(asList("QGPL", "QTEMP"), userLibraryList(connection, "libraryList", "DEMOLIB"));
    // With resetLibraryList true, DEMOLIB is added again and goes in front.
    assertEquals(asList("DEMOLIB", "QGPL", "QTEMP"),
                 userLibraryList(connection, "libraryList", "DEMOLIB", "resetLibraryList", "true"));
  }

  @Test
  public void connectionLibraryListAndModeAreInTheJobTrace() throws Exception {
    AS400Connection connection = connect("jobTrace", "true", "libraryList", "DEMOLIB", "libraryListMode", "ADD_LAST");
    Result<?, ?> result = call(connection, "programCallProcessor", "programName", "ECHO", "programLibrary", "DEMOLIB");
    Map<String, Object> job = tracedJob(result);
    assertEquals(asList("QGPL", "QTEMP", "DEMOLIB"), job.get("userLibraryList"));
    assertEquals(asList("QSYS", "QSYS2", "QHLPSYS", "QUSRSYS"), job.get("systemLibraryList"));
    // 37 is the CCSID the command server reports for the job.
    assertEquals(37, job.get("CCSID"));
    // The job runs under QUSER, not under the signed-on MULEUSR.
    assertEquals("QUSER", job.get("user"));
    List<Map<String, Object>> stack = (List<Map<String, Object>>) job.get("callStack");
    // The called program is the last entry of the call stack.
    assertEquals("ECHO", stack.get(stack.size() - 1).get("programName"));
  }

  @Test
  public void callAfterTheTimeToLiveRunsInANewJob() throws Exception {
    // With a TTL of 1 and a 1500 ms sleep between the calls, the second call must run in a job
    // with a different number.
    AS400Connection connection = connect("jobTrace", "true", "connectionTTL", "1");
    Result<?, ?> first = call(connection, "programCallProcessor", "programName", "ECHO", "programLibrary", "DEMOLIB");
    Thread.sleep(1500);
    Result<?, ?> second = call(connection, "programCallProcessor", "programName", "ECHO", "programLibrary", "DEMOLIB");
    assertNotEquals(tracedJob(first).get("jobNumber"), tracedJob(second).get("jobNumber"));
  }
}
