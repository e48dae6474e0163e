package ibmi.standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Part of the stand-in IBM i: a data queue made by CRTDTAQ (FIFO, LIFO or keyed), with reads that
 * wait for an entry and writes that wake them.
 */
final class DataQueue {

  /** An entry in arrival order: its key (null when not keyed) and data. */
  static final class Entry {
    final byte[] key;
    final byte[] data;

    Entry(byte[] key, byte[] data) {
      this.key = key;
      this.data = data;
    }
  }

  final int maxLength;
  /** *FIFO, *LIFO or *KEYED. */
  final String sequence;
  final int keyLength;
  private final List<Entry> entries = new ArrayList<>();

  private DataQueue(int maxLength, String sequence, int keyLength) {
    this.maxLength = maxLength;
    this.sequence = sequence;
    this.keyLength = keyLength;
  }

  boolean keyed() {
    return sequence.equals("*KEYED");
  }

  /** CRTDTAQ DTAQ(lib/name) MAXLEN(n) [SEQ(*FIFO|*LIFO|*KEYED)] [KEYLEN(n)]. */
  static List<HostMessage> create(StandInIbmi system, Job job, Map<String, String> parameters) throws HostMessage.Failure {
    // Only DTAQ, SEQ, MAXLEN and KEYLEN are read here. Other CRTDTAQ parameters such as TEXT, SIZE
    // or SENDERID are ignored, whereas the real command applies them.
    String[] name = qualified(parameters.getOrDefault("DTAQ", ""));
    String sequence = parameters.getOrDefault("SEQ", "*FIFO");
    int maxLength = number(parameters.get("MAXLEN"), 1, 64512, "MAXLEN");
    int keyLength = sequence.equals("*KEYED") ? number(parameters.get("KEYLEN"), 1, 256, "KEYLEN") : 0;
    if (!Arrays.asList("*FIFO", "*LIFO", "*KEYED").contains(sequence)) {
      throw HostMessage.fail("CPD0084", "Value " + sequence + " for parameter SEQ not a valid value.", "Specify *FIFO, *LIFO or *KEYED.");
    }
    String library = system.resolve(job, name[0], name[1], system.dataQueues);
    if (system.dataQueues.putIfAbsent(StandInIbmi.key(job, library, name[1]), new DataQueue(maxLength, sequence, keyLength)) != null) {
      throw HostMessage.fail("CPF9870", "Object " + name[1] + " type *DTAQ already exists in library " + library + ".",
                             "An object with that name and type is already in the library.");
    }
    return Arrays.asList(HostMessage.completion("CPC9801", "Object " + name[1] + " type *DTAQ created in library " + library + "."));
  }

  /** LIB/NAME, or NAME in *CURLIB. */
  static String[] qualified(String name) {
    int slash = name.indexOf('/');
    return slash < 0 ? new String[] {"*CURLIB", name} : new String[] {name.substring(0, slash), name.substring(slash + 1)};
  }

  private static int number(String value, int low, int high, String keyword) throws HostMessage.Failure {
    try {
      int number = Integer.parseInt(value);
      if (number >= low && number <= high) {
        return number;
      }
    } catch (NumberFormatException e) {
      // Reported below.
    }
    throw HostMessage.fail("CPD0085", "Value " + value + " for parameter " + keyword + " not valid.",
                           "The value must be a number from " + low + " to " + high + ".");
  }

  synchronized void write(byte[] key, byte[] data) {
    entries.add(new Entry(key, data));
    notifyAll();
  }

  /**
   * The entry a read finds: FIFO first, LIFO last, keyed the lowest key that passes the search
   * ("entry key OP search key", unsigned bytes), FIFO among equal keys. Waits up to waitSeconds
   * (below 0: without limit) while none is there and the client is still connected.
   */
  synchronized Entry read(byte[] searchKey, String search, int waitSeconds, boolean peek, BooleanSupplier connected)
      throws InterruptedException {
    long deadline = System.currentTimeMillis() + waitSeconds * 1000L;
    while (connected.getAsBoolean()) {
      Entry found = null;
      for (Entry entry : entries) {
        if (!keyed() || matches(compare(entry.key, searchKey), search)) {
          if (found == null || sequence.equals("*LIFO") || (keyed() && compare(entry.key, found.key) < 0)) {
            found = entry;
          }
        }
      }
      long left = deadline - System.currentTimeMillis();
      if (found != null && !peek) {
        entries.remove(found);
      }
      if (found != null || waitSeconds == 0 || (waitSeconds > 0 && left <= 0)) {
        return found;
      }
      wait(waitSeconds < 0 ? 1000 : Math.min(left, 1000));
    }
    return null;
  }

  /** Wakes waiting reads, so that they see that their client has gone. */
  synchronized void wake() {
    notifyAll();
  }

  private static boolean matches(int comparison, String search) {
    switch (search) {
      case "EQ":
        return comparison == 0;
      case "NE":
        return comparison != 0;
      case "LT":
        return comparison < 0;
      case "LE":
        return comparison <= 0;
      case "GT":
        return comparison > 0;
      default:
        return comparison >= 0;
    }
  }

  static int compare(byte[] a, byte[] b) {
    for (int i = 0; i < Math.min(a.length, b.length); i++) {
      int difference = (a[i] & 0xFF) - (b[i] & 0xFF);
      if (difference != 0) {
        return difference;
      }
    }
    return a.length - b.length;
  }
}
