/*
 * Parses a RUNSQL CREATE TABLE into a file with one field per column, and answers DSPFFD and DSPFD
 * by recording that file on the job, from which the outfile records are built when they are read.
 */
package ibmi.standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Part of the stand-in IBM i: a database file made by RUNSQL SQL('CREATE TABLE ...'), with one
 * record format named like the file and no key, and the records that DSPFFD and DSPFD write to
 * their outfiles (formats QWHDRFFD and QWHFDACP).
 */
final class DbFile {

  static final int FIELD_RECORD_LENGTH = 591;
  static final int ACCESS_PATH_RECORD_LENGTH = 119;

  private static final Pattern CREATE_TABLE =
      Pattern.compile("\\s*CREATE\\s+TABLE\\s+(?:(\\w+)[/.])?(\\w+)\\s*\\((.*)\\)\\s*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
  private static final Pattern COLUMN =
      Pattern.compile("(\\w+)\\s+(\\w+)\\s*(?:\\(\\s*(\\d+)\\s*(?:,\\s*(\\d+)\\s*)?\\))?(?:\\s+NOT\\s+NULL)?", Pattern.CASE_INSENSITIVE);

  /** A field: DDS type code, length in bytes, digits and decimal positions. */
  static final class Field {
    final String name;
    final char type;
    final int bytes;
    final int digits;
    final int decimals;

    Field(String name, char type, int bytes, int digits, int decimals) {
      this.name = name;
      this.type = type;
      this.bytes = bytes;
      this.digits = digits;
      this.decimals = decimals;
    }
  }

  final String library;
  final String name;
  final List<Field> fields;

  private DbFile(String library, String name, List<Field> fields) {
    this.library = library;
    this.name = name;
    this.fields = fields;
  }

  /** RUNSQL SQL('CREATE TABLE [lib/]name (column type, ...)'). */
  static List<HostMessage> runSql(StandInIbmi system, Job job, String quoted) throws HostMessage.Failure {
    String sql = quoted.length() > 1 ? quoted.substring(1, quoted.length() - 1).replace("''", "'") : quoted;
    Matcher table = CREATE_TABLE.matcher(sql);
    // Any statement other than CREATE TABLE fails here with SQL0104, while RUNSQL on IBM i runs
    // other SQL statements as well.
    if (!table.matches()) {
      throw sqlFailure("SQL0104", "Token " + sql.trim().split("\\s+")[0] + " was not valid.",
                       "The stand-in runs CREATE TABLE statements only.");
    }
    String name = table.group(2).toUpperCase();
    String library;
    try {
      library = system.resolve(job, table.group(1) == null ? "*CURLIB" : table.group(1).toUpperCase(), name, system.files);
    } catch (HostMessage.Failure missing) {
      throw sqlFailure("SQL0204", table.group(1).toUpperCase() + " in *LIBL type *LIB not found.", "The library does not exist.");
    }
    List<Field> fields = new ArrayList<>();
    for (String column : table.group(3).split(",(?![^()]*\\))")) {
      Matcher definition = COLUMN.matcher(column.trim());
      Field field = definition.matches() ? field(definition) : null;
      if (field == null) {
        throw sqlFailure("SQL0104", "Token " + column.trim() + " was not valid.",
                         "Columns are CHAR(n), DECIMAL(p,s), NUMERIC(p,s), SMALLINT, INTEGER, BIGINT, REAL, DOUBLE, DATE, TIME or TIMESTAMP.");
      }
      fields.add(field);
    }
    if (system.files.putIfAbsent(StandInIbmi.key(job, library, name), new DbFile(library, name, fields)) != null) {
      throw sqlFailure("SQL0601", name + " in " + library + " type *FILE already exists.", "Use another name for the table.");
    }
    return Arrays.asList(HostMessage.completion("SQL7905", "Table " + name + " in " + library + " created but was not journaled."));
  }

  private static Field field(Matcher column) {
    String name = column.group(1).toUpperCase();
    int size = column.group(3) == null ? -1 : Integer.parseInt(column.group(3));
    int scale = column.group(4) == null ? 0 : Integer.parseInt(column.group(4));
    // Only these column types are known, so types such as VARCHAR fail here with SQL0104, though
    // Db2 for i accepts them.
    switch (column.group(2).toUpperCase(Locale.ROOT)) {
      case "CHAR":
        return new Field(name, 'A', size < 0 ? 1 : size, 0, 0);
      case "DECIMAL":
        return new Field(name, 'P', (size < 0 ? 5 : size) / 2 + 1, size < 0 ? 5 : size, scale);
      case "NUMERIC":
        return new Field(name, 'S', size < 0 ? 5 : size, size < 0 ? 5 : size, scale);
      case "SMALLINT":
        return new Field(name, 'B', 2, 4, 0);
      case "INTEGER":
        return new Field(name, 'B', 4, 9, 0);
      case "BIGINT":
        return new Field(name, 'B', 8, 19, 0);
      case "REAL":
        return new Field(name, 'F', 4, 24, 0);
      case "DOUBLE":
        return new Field(name, 'F', 8, 53, 0);
      case "DATE":
        return new Field(name, 'L', 10, 0, 0);
      case "TIME":
        return new Field(name, 'T', 8, 0, 0);
      case "TIMESTAMP":
        return new Field(name, 'Z', 26, 0, 0);
      default:
        return null;
    }
  }

  private static HostMessage.Failure sqlFailure(String id, String text, String help) {
    return new HostMessage.Failure(new HostMessage(id, HostMessage.DIAGNOSTIC, 30, text, help, new byte[0]),
                                   HostMessage.escape("SQL9010", "RUNSQL command failed.", "See the previous messages."));
  }

  /** DSPFFD or DSPFD TYPE(*ACCPTH) FILE(lib/name) OUTPUT(*OUTFILE): the job's outfile now shows the file. */
  static List<HostMessage> display(StandInIbmi system, Job job, String command, Map<String, String> parameters)
      throws HostMessage.Failure {
    String[] name = DataQueue.qualified(parameters.getOrDefault("FILE", ""));
    DbFile file = null;
    try {
      file = system.files.get(StandInIbmi.key(job, system.resolve(job, name[0], name[1], system.files), name[1]));
    } catch (HostMessage.Failure missing) {
      // Reported as the file not found below.
    }
    if (file == null) {
      throw HostMessage.fail("CPF3012", "File " + name[1] + " in library " + name[0] + " not found.",
                             "The file named on the command does not exist.");
    }
    // The OUTFILE parameter is ignored here and the outfile is always JT4FFD or JT4FD in QTEMP,
    // while DSPFFD and DSPFD on IBM i write to the file that OUTFILE names.
    String outfile = command.equals("DSPFFD") ? "JT4FFD" : "JT4FD";
    if (command.equals("DSPFFD")) {
      job.fieldsOutfileSource = file;
    } else {
      job.accessPathOutfileSource = file;
    }
    return Arrays.asList(HostMessage.completion("CPF9861", "Output file " + outfile + " created in library QTEMP."));
  }

  /** QWHDRFFD: one record per field, blanks where nothing is set. */
  List<byte[]> fieldRecords() {
    List<byte[]> records = new ArrayList<>();
    for (Field field : fields) {
      // Fields of the QWHDRFFD record that are not put below stay blank, where DSPFFD on IBM i
      // fills many of them from the file's description.
      byte[] record = Wire.ebcdic("", FIELD_RECORD_LENGTH);
      put(record, 0, Wire.ebcdic(name, 10));
      put(record, 10, Wire.ebcdic(library, 10));
      put(record, 28, zoned(1, 5));
      put(record, 46, Wire.ebcdic(name, 10));
      put(record, 139, Wire.ebcdic(field.name, 10));
      put(record, 159, zoned(field.bytes, 5));
      put(record, 164, zoned(field.digits, 2));
      put(record, 166, zoned(field.decimals, 2));
      record[321] = Wire.ebcdic(String.valueOf(field.type))[0];
      put(record, 361, zoned(fields.size(), 5));
      put(record, 402, zoned(0, 2));
      put(record, 491, new byte[] {0x00, 0x03, 0x7F});
      if (field.type == 'L' || field.type == 'T') {
        put(record, 494, Wire.ebcdic("*ISO"));
        put(record, 498, Wire.ebcdic(field.type == 'L' ? "-" : "."));
      }
      records.add(record);
    }
    return records;
  }

  /** QWHFDACP: the one record of a file without key fields. */
  static List<byte[]> accessPathRecords() {
    byte[] record = Wire.ebcdic("", ACCESS_PATH_RECORD_LENGTH);
    put(record, 98, new byte[] {0x00, 0x0F});
    return Arrays.asList(record);
  }

  private static byte[] zoned(int value, int digits) {
    return Wire.ebcdic(String.format("%0" + digits + "d", value));
  }

  private static void put(byte[] record, int offset, byte[] value) {
    System.arraycopy(value, 0, record, offset, value.length);
  }
}
