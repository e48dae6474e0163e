package ibmi.standin;

import java.util.Arrays;
import java.util.List;

/**
 * Part of the stand-in IBM i: one job-log message (ID, type, severity, text and help), and the
 * exception that ends a command or program with its messages.
 */
final class HostMessage {

  static final int COMPLETION = 1;
  static final int DIAGNOSTIC = 2;
  static final int ESCAPE = 15;

  final String id;
  final int type;
  final int severity;
  final String text;
  final String help;
  /** Substitution data, sent as is (MCH3401 carries the object type and name here). */
  final byte[] data;

  HostMessage(String id, int type, int severity, String text, String help, byte[] data) {
    this.id = id;
    this.type = type;
    this.severity = severity;
    this.text = text;
    this.help = help;
    this.data = data;
  }

  static HostMessage escape(String id, String text, String help) {
    return new HostMessage(id, ESCAPE, 40, text, help, new byte[0]);
  }

  static HostMessage completion(String id, String text) {
    return new HostMessage(id, COMPLETION, 0, text, "", new byte[0]);
  }

  /** A command or program that ended with these messages (the last one the escape message). */
  static final class Failure extends Exception {
    private static final long serialVersionUID = 1L;
    final List<HostMessage> messages;

    Failure(HostMessage... messages) {
      super(messages[messages.length - 1].id + " " + messages[messages.length - 1].text);
      this.messages = Arrays.asList(messages);
    }
  }

  static Failure fail(String id, String text, String help) {
    return new Failure(escape(id, text, help));
  }
}
