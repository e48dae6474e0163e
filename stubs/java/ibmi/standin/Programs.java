package ibmi.standin;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Part of the stand-in IBM i: the programs a call-program request can reach. The system APIs
 * that jt400 itself calls (QSYS/QWCRSVAL, QUSRJOBI, QWVRCSTK, QZRUCLSP) answer from the job's and
 * the system's state; the stand-in's own programs live in DEMOLIB.
 */
final class Programs {

  /** A *PGM: reads its input parameters and writes its output ones in place. */
  interface Program {
    void call(Job job, byte[][] parameters) throws HostMessage.Failure;
  }

  /** A *SRVPGM: runs a procedure on its arguments and gives its integer return value. */
  interface ServiceProgram {
    int call(String procedure, byte[][] arguments) throws HostMessage.Failure;
  }

  static final String SERIAL_NUMBER = "10STAND";

  private static final Map<String, Program> PROGRAMS = new HashMap<>();
  private static final Map<String, ServiceProgram> SERVICE_PROGRAMS = new HashMap<>();

  static {
    PROGRAMS.put("DEMOLIB/SUM", new Sum());
    PROGRAMS.put("DEMOLIB/ECHO", new Echo());
    PROGRAMS.put("DEMOLIB/WAIT", new Wait());
    PROGRAMS.put("DEMOLIB/FAIL", new Fail());
    SERVICE_PROGRAMS.put("DEMOLIB/MATH", new MathServiceProgram());
  }

  private Programs() {}

  static void call(StandInIbmi system, Job job, String library, String program, byte[][] parameters)
      throws HostMessage.Failure {
    // Only these four QSYS APIs answer here. Any other QSYS program, which an IBM i would run,
    // ends in MCH3401 here.
    if (library.equals("QSYS")) {
      switch (program) {
        case "QWCRSVAL":
          systemValues(parameters);
          return;
        case "QUSRJOBI":
          jobInformation(system, job, parameters);
          return;
        case "QWVRCSTK":
          callStack(job, parameters);
          return;
        case "QZRUCLSP":
          callServiceProgram(system, job, parameters);
          return;
        default:
      }
    }
    Program found = PROGRAMS.get(resolve(system, job, library, program, 0x0201, PROGRAMS) + "/" + program);
    job.lastCall = new String[] {program, library, null};
    found.call(job, parameters);
  }

  /** The library holding the object, else the MCH3401 an IBM i gives for a missing object or library. */
  private static String resolve(StandInIbmi system, Job job, String library, String object, int type,
                                Map<String, ?> objects) throws HostMessage.Failure {
    List<String> candidates = library.equals("*LIBL") ? job.libraryList() : Arrays.asList(library);
    for (String candidate : candidates) {
      if (objects.containsKey(candidate + "/" + object)) {
        return candidate;
      }
    }
    boolean libraryMissing = !library.equals("*LIBL") && !system.libraries.contains(library);
    String name = libraryMissing ? library : object;
    byte[] data = new byte[32];
    Wire.put16(data, 0, libraryMissing ? 0x0401 : type);
    System.arraycopy(Wire.ebcdic(name, 30), 0, data, 2, 30);
    throw new HostMessage.Failure(new HostMessage("MCH3401", HostMessage.ESCAPE, 40,
        "Cannot resolve to object " + name + ". Type and Subtype X'" + String.format("%04X", libraryMissing ? 0x0401 : type)
        + "' Authority X'0000'.", "The object " + name + " does not exist or the job cannot find it.", data));
  }

  /** QWCRSVAL: receiver, its length, number of values, value names, error code. */
  private static void systemValues(byte[][] parameters) throws HostMessage.Failure {
    int count = Wire.int32(parameters[2], 0);
    byte[] receiver = parameters[0];
    Wire.put32(receiver, 0, count);
    int offset = 4 + 4 * count;
    for (int i = 0; i < count; i++) {
      String name = Wire.text(parameters[3], 10 * i, 10);
      String value;
      int offsetMinutes = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
      String hhmm = String.format("%02d%02d", Math.abs(offsetMinutes) / 60, Math.abs(offsetMinutes) % 60);
      if (name.equals("QSRLNBR")) {
        value = String.format("%-8s", SERIAL_NUMBER);
      } else if (name.equals("QTIMZON")) {
        value = String.format("%-10s", offsetMinutes == 0 ? "Q0000UTC" : "Q" + (offsetMinutes < 0 ? "N" : "P") + hhmm);
      } else if (name.equals("QUTCOFFSET")) {
        value = (offsetMinutes < 0 ? "-" : "+") + hhmm;
      } else {
        throw HostMessage.fail("CPF1028", "System value " + name + " not valid.", "The stand-in keeps QSRLNBR, QTIMZON and QUTCOFFSET.");
      }
      Wire.put32(receiver, 4 + 4 * i, offset);
      System.arraycopy(Wire.ebcdic(name, 10), 0, receiver, offset, 10);
      receiver[offset + 10] = (byte) 0xC3;
      receiver[offset + 11] = 0x40;
      Wire.put32(receiver, offset + 12, value.length());
      System.arraycopy(Wire.ebcdic(value), 0, receiver, offset + 16, value.length());
      offset += 16 + value.length();
    }
  }

  /**
   * QUSRJOBI: receiver, its length, format, qualified job name, internal job identifier. The job
   * is the caller ("*"), the one whose number the name holds, or (for *INT) the one whose number
   * starts the internal identifier.
   */
  private static void jobInformation(StandInIbmi system, Job caller, byte[][] parameters) throws HostMessage.Failure {
    String jobName = Wire.text(parameters[3], 0, 10);
    String number = jobName.equals("*INT") ? Wire.text(parameters[4], 0, 6) : Wire.text(parameters[3], 20, 6);
    Job job = jobName.equals("*") ? caller : system.jobs.get(number);
    if (job == null) {
      throw HostMessage.fail("CPF3C53", "Job " + Wire.text(parameters[3], 20, 6) + "/" + Wire.text(parameters[3], 10, 10)
                                        + "/" + jobName + " not found.", "No job with that name, user and number exists on the system.");
    }
    byte[] receiver = parameters[0];
    Wire.put32(receiver, 0, receiver.length);
    Wire.put32(receiver, 4, receiver.length);
    put(receiver, 8, job.name, 10);
    put(receiver, 18, job.user, 10);
    put(receiver, 28, job.number, 6);
    put(receiver, 34, job.number, 16);
    // Status is always *ACTIVE and type B here, whatever the job. An IBM i reports the job's
    // actual values.
    put(receiver, 50, "*ACTIVE", 10);
    put(receiver, 60, "B", 2);
    String format = Wire.text(parameters[2], 0, 8);
    // Each format fills only a few fields here and leaves the rest of the receiver as sent. An IBM
    // i fills the whole format as far as the receiver holds it.
    if (format.equals("JOBI0400")) {
      Wire.put32(receiver, 300, 37);
    } else if (format.equals("JOBI0600")) {
      put(receiver, 71, job.subsystem, 10);
      put(receiver, 81, "QSYS", 10);
    } else if (format.equals("JOBI0700")) {
      Wire.put32(receiver, 64, Job.SYSTEM_LIBRARY_LIST.size());
      Wire.put32(receiver, 72, job.currentLibrary == null ? 0 : 1);
      Wire.put32(receiver, 76, job.userLibraryList.size());
      int offset = 80;
      for (String library : job.libraryList()) {
        put(receiver, offset, library, 11);
        offset += 11;
      }
    }
  }

  /**
   * QWVRCSTK: the job's call stack, the host server program and then the program it called last
   * (with its procedure for a service program).
   */
  private static void callStack(Job job, byte[][] parameters) {
    byte[] receiver = parameters[0];
    // The stack here has at most two entries. QWVRCSTK on an IBM i lists every entry of the
    // thread's call stack.
    String[][] entries = job.lastCall == null ? new String[][] {{"QZRCSRVS", "QSYS", null}}
                                              : new String[][] {{"QZRCSRVS", "QSYS", null}, job.lastCall};
    Wire.put32(receiver, 0, receiver.length);
    Wire.put32(receiver, 4, receiver.length);
    Wire.put32(receiver, 8, entries.length);
    Wire.put32(receiver, 12, 40);
    Wire.put32(receiver, 16, entries.length);
    receiver[28] = 0x40;
    int offset = 40;
    for (int level = 0; level < entries.length; level++) {
      String[] entry = entries[level];
      int length = 140 + 10 + (entry[2] == null ? 0 : entry[2].length());
      Wire.put32(receiver, offset, length);
      Wire.put32(receiver, offset + 4, 140);
      Wire.put32(receiver, offset + 8, 1);
      put(receiver, offset + 140, String.valueOf(level + 1), 10);
      if (entry[2] != null) {
        Wire.put32(receiver, offset + 12, 150);
        Wire.put32(receiver, offset + 16, entry[2].length());
        put(receiver, offset + 150, entry[2], entry[2].length());
      }
      Wire.put32(receiver, offset + 20, level + 1);
      put(receiver, offset + 24, entry[0], 10);
      put(receiver, offset + 34, entry[1], 10);
      put(receiver, offset + 48, entry[0], 10);
      put(receiver, offset + 58, entry[1], 10);
      receiver[offset + 68] = (byte) (level == 0 ? 0xF1 : 0xF0);
      Wire.put32(receiver, offset + 72, 2);
      put(receiver, offset + 76, level == 0 ? "*DFTACTGRP" : "*NEW", 10);
      put(receiver, offset + 88, "*SYSBAS", 10);
      put(receiver, offset + 98, "*SYSBAS", 10);
      Wire.put32(receiver, offset + 108, 1);
      Wire.put32(receiver, offset + 112, 1);
      offset += length;
    }
  }

  /**
   * QZRUCLSP: service program and library, procedure name, return value format, parameter
   * formats, parameter count, error code, return value, then the procedure's arguments.
   */
  private static void callServiceProgram(StandInIbmi system, Job job, byte[][] parameters) throws HostMessage.Failure {
    String name = Wire.text(parameters[0], 0, 10);
    String library = Wire.text(parameters[0], 10, 10);
    int end = 0;
    while (end < parameters[1].length && parameters[1][end] != 0) {
      end++;
    }
    String procedure = Wire.text(parameters[1], 0, end);
    ServiceProgram serviceProgram =
        SERVICE_PROGRAMS.get(resolve(system, job, library, name, 0x0203, SERVICE_PROGRAMS) + "/" + name);
    job.lastCall = new String[] {name, library, procedure};
    // The arguments are the same arrays, so the procedure's outputs land in the reply.
    int returnValue = serviceProgram.call(procedure, Arrays.copyOfRange(parameters, 7, parameters.length));
    Wire.put32(parameters[6], 0, Wire.int32(parameters[2], 0) == 0 ? 0 : returnValue);
  }

  private static void put(byte[] receiver, int offset, String text, int length) {
    System.arraycopy(Wire.ebcdic(text, length), 0, receiver, offset, length);
  }
}
