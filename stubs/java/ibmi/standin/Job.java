package ibmi.standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Part of the stand-in IBM i: a server job, one per service connection, with its own library
 * list, current library and the last program it called.
 */
final class Job {

  static final List<String> SYSTEM_LIBRARY_LIST = Arrays.asList("QSYS", "QSYS2", "QHLPSYS", "QUSRSYS");

  final String name;
  final String user;
  final String number;
  final String subsystem = "QUSRWRK";
  final List<String> userLibraryList = new ArrayList<>(Arrays.asList("QGPL", "QTEMP"));
  /** Null when the job has no current library. */
  String currentLibrary;
  /** Program, library and procedure (or null) of the last call, for the call stack. */
  String[] lastCall;
  /** The files the last DSPFFD and DSPFD named (DDM jobs). */
  DbFile fieldsOutfileSource;
  DbFile accessPathOutfileSource;

  Job(String name, String user, String number) {
    this.name = name;
    this.user = user;
    this.number = number;
  }

  /** The job string of a start-server reply: number/user/name. */
  String jobString() {
    return number + "/" + user + "/" + name;
  }

  /** System part, current library and user part, in search order. */
  List<String> libraryList() {
    List<String> list = new ArrayList<>(SYSTEM_LIBRARY_LIST);
    if (currentLibrary != null) {
      list.add(currentLibrary);
    }
    list.addAll(userLibraryList);
    return list;
  }
}
