/*
 * Parses a CL command into KEYWORD(value) pairs and runs the few commands it knows, mostly against
 * the job's library lists. Any other command fails with CPD0030 and CPF0006, whereas an IBM i
 * would run it.
 */
package ibmi.standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in IBM i: the CL commands it knows, run in a job. A failing command throws
 * HostMessage.Failure with the messages an IBM i gives for the case.
 */
final class Commands {

  private Commands() {}

  static List<HostMessage> run(StandInIbmi system, Job job, String command) throws HostMessage.Failure {
    int blank = command.indexOf(' ');
    String name = (blank < 0 ? command : command.substring(0, blank)).toUpperCase();
    name = name.substring(name.indexOf('/') + 1);
    Map<String, String> parameters = parameters(blank < 0 ? "" : command.substring(blank), name);
    switch (name) {
      // CHGJOB and SETASPGRP succeed with no messages and change nothing, whereas on an IBM i they
      // change the job's attributes or its ASP group.
      case "CHGJOB":
      case "SETASPGRP":
        return CommandServer.none();
      case "CHGLIBL":
        return changeLibraryList(system, job, parameters);
      case "ADDLIBLE":
        return addLibraryListEntry(system, job, parameters);
      case "CRTDTAQ":
        return DataQueue.create(system, job, parameters);
      case "RUNSQL":
        return DbFile.runSql(system, job, parameters.getOrDefault("SQL", ""));
      case "DSPFFD":
      case "DSPFD":
        return DbFile.display(system, job, name, parameters);
      // DLTF only reports the deletion and removes no file, unlike on an IBM i.
      case "DLTF":
        return Arrays.asList(HostMessage.completion("CPC2191", "Object " + parameters.get("FILE") + " type *FILE deleted."));
      default:
        throw new HostMessage.Failure(
            new HostMessage("CPD0030", HostMessage.DIAGNOSTIC, 30, "Command " + name + " in library *LIBL not found.",
                            "The command was not found in any library of the library list of the job.", new byte[0]),
            HostMessage.escape("CPF0006", "Errors occurred in command.",
                               "See the previously listed messages in the job log for the errors."));
    }
  }

  /** KEYWORD(value) pairs; quoted strings and nested parentheses stay in the value. */
  private static Map<String, String> parameters(String text, String command) throws HostMessage.Failure {
    Map<String, String> parameters = new HashMap<>();
    int i = 0;
    while (i < text.length()) {
      if (text.charAt(i) == ' ') {
        i++;
        continue;
      }
      int open = text.indexOf('(', i);
      if (open < 0 || !text.substring(i, open).matches("[A-Za-z0-9]+")) {
        throw HostMessage.fail("CPF0001", "Error found on " + command + " command.",
                               "The command string has a value that is not a KEYWORD(value) parameter: " + text.substring(i));
      }
      int depth = 0;
      boolean quoted = false;
      int close = open;
      for (; close < text.length(); close++) {
        char c = text.charAt(close);
        if (c == '\'') {
          quoted = !quoted;
        } else if (!quoted && c == '(') {
          depth++;
        } else if (!quoted && c == ')' && --depth == 0) {
          break;
        }
      }
      String value = text.substring(open + 1, Math.min(close, text.length())).trim();
      parameters.put(text.substring(i, open).toUpperCase(), value.startsWith("'") ? value : value.toUpperCase());
      i = close + 1;
    }
    return parameters;
  }

  private static List<HostMessage> changeLibraryList(StandInIbmi system, Job job, Map<String, String> parameters)
      throws HostMessage.Failure {
    String libraryList = parameters.getOrDefault("LIBL", "*SAME");
    String currentLibrary = parameters.getOrDefault("CURLIB", "*SAME");
    List<String> libraries = new ArrayList<>();
    if (!libraryList.equals("*SAME") && !libraryList.equals("*NONE")) {
      for (String library : libraryList.split("\\s+")) {
        libraries.add(existing(system, library));
      }
    }
    if (!currentLibrary.equals("*SAME")) {
      job.currentLibrary = currentLibrary.equals("*CRTDFT") ? null : existing(system, currentLibrary);
    }
    if (!libraryList.equals("*SAME")) {
      job.userLibraryList.clear();
      job.userLibraryList.addAll(libraries);
    }
    return Arrays.asList(HostMessage.completion("CPC2101", "Library list changed."));
  }

  private static List<HostMessage> addLibraryListEntry(StandInIbmi system, Job job, Map<String, String> parameters)
      throws HostMessage.Failure {
    String library = existing(system, parameters.getOrDefault("LIB", ""));
    if (job.libraryList().contains(library)) {
      throw HostMessage.fail("CPF2103", "Library " + library + " already exists in library list.",
                             "The library was not added because it is already in the library list of the job.");
    }
    if ("*LAST".equals(parameters.get("POSITION"))) {
      job.userLibraryList.add(library);
    } else {
      job.userLibraryList.add(0, library);
    }
    return Arrays.asList(HostMessage.completion("CPC2196", "Library " + library + " added to library list."));
  }

  private static String existing(StandInIbmi system, String library) throws HostMessage.Failure {
    if (!system.libraries.contains(library)) {
      throw HostMessage.fail("CPF2110", "Library " + library + " not found.",
                             "The library does not exist on the system. Correct the library name and try the request again.");
    }
    return library;
  }
}
