package com.velmemex.mule.as400.internal.operation;

import com.ibm.as400.access.AS400;
import com.velmemex.mule.as400.api.attributes.DataQueueAttributes;
import com.velmemex.mule.as400.api.attributes.DataQueueAttributesWithJobTrace;
import com.velmemex.mule.as400.api.attributes.DataQueueAttributesWithoutJobTrace;
import com.velmemex.mule.as400.api.attributes.ProgramCallAttributes;
import com.velmemex.mule.as400.api.enums.FileFormatAction;
import com.velmemex.mule.as400.api.enums.LibraryListMode;
import com.velmemex.mule.as400.api.enums.SearchType;
import com.velmemex.mule.as400.api.parms.ProgramCallParameter;
import com.velmemex.mule.as400.internal.config.AS400Connector;
import com.velmemex.mule.as400.internal.connection.AS400Connection;
import com.velmemex.mule.as400.internal.error.AS400ErrorType;
import com.velmemex.mule.as400.internal.error.exception.AS400FormatFileException;
import com.velmemex.mule.as400.internal.error.exception.AS400LicenseException;
import com.velmemex.mule.as400.internal.error.exception.AS400ProgramCallTimeoutException;
import com.velmemex.mule.as400.internal.error.exception.AS400TransportException;
import com.velmemex.mule.as400.internal.error.provider.CommandCallErrorTypeProvider;
import com.velmemex.mule.as400.internal.error.provider.ProgramCallErrorTypeProvider;
import com.velmemex.mule.as400.internal.error.provider.ReadDataQueueErrorTypeProvider;
import com.velmemex.mule.as400.internal.error.provider.WriteDataQueueErrorTypeProvider;
import com.velmemex.mule.as400.internal.metadata.AS400DataQueueOutputMetadataResolver;
import com.velmemex.mule.as400.internal.metadata.AS400ProgramCallOutputMetadataResolver;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.metadata.OutputResolver;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.Content;
import org.mule.runtime.extension.api.annotation.param.MediaType;
import org.mule.runtime.extension.api.annotation.param.NullSafe;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Example;
import org.mule.runtime.extension.api.annotation.param.display.Placement;
import org.mule.runtime.extension.api.exception.ModuleException;
import org.mule.runtime.extension.api.runtime.operation.Result;

/**
 * This class is a container for operations, every public method in this class will be taken as an extension operation.
 */
public class AS400ConnectorOperations {

  /**
   * <p>
   * Executes a program or service program call.
   * </p>
   * <p>
   * <b>programName</b> Name of the program or service program.
   *
   * <b>programLibrary</b> Name of the library where the program or service program is located.
   *
   * <b>libraryList</b> One or multiple library names. If multiple libraries are required, they should be specified as a comma
   * separated value.
   *
   * <b>libraryListMode</b> How the library list is applied; defaults to ADD_FIRST.
   *
   * <b>resetLibraryList</b> Whether the library list is reset on each call.
   *
   * <b>procedureName</b> Procedure to call when a service program is invoked.
   *
   * <b>procedureReturnsValue</b> Whether the called procedure returns a value.
   *
   * <b>threadSafe</b> Whether the program or service program called is thread safe.
   *
   * <b>callTimeout</b> Call timeout, expressed in <b>callTimeoutUnit</b>.
   * </p>
   *
   * @param connection AS400 Connection. Please refer to {@link AS400Connection}
   * @param programName Fully Qualified name or Simple name of the program/service program to be run.
   * @return The parameter values of the call with the {@link ProgramCallAttributes}
   */
  @MediaType(value = MediaType.ANY, strict = false)
  @Throws(ProgramCallErrorTypeProvider.class)
  @OutputResolver(output = AS400ProgramCallOutputMetadataResolver.class, attributes = AS400ProgramCallOutputMetadataResolver.class)
  public Result<Map<String, Object>, ProgramCallAttributes> programCallProcessor(@Connection AS400Connection connection,
                                                                                 @Placement(order = 1) @DisplayName("Program or Service Program Name") String programName,
                                                                                 @Placement(order = 2) @DisplayName("Program Library") String programLibrary,
                                                                                 @Placement(order = 3) @Optional @DisplayName("Library List") @Example("LIB1,LIB2") String libraryList,
                                                                                 @Placement(order = 4) @Optional(
                                                                                     defaultValue = "ADD_FIRST") @DisplayName("Library List Mode") LibraryListMode libraryListMode,
                                                                                 @Placement(order = 5) @Optional(
                                                                                     defaultValue = "false") @DisplayName("Reset Library List on Each Call") boolean resetLibraryList,
                                                                                 @Placement(order = 6) @Optional @DisplayName("Service Program Procedure Name") String procedureName,
                                                                                 @Placement(order = 7) @Optional(
                                                                                     defaultValue = "false") boolean procedureReturnsValue,
                                                                                 @Placement(order = 8) @Optional(
                                                                                     defaultValue = "false") boolean threadSafe,
                                                                                 @Placement(order = 9) @Optional(
                                                                                     defaultValue = "-1") @DisplayName("Call Timeout") long callTimeout,
                                                                                 @Placement(order = 10) @Optional(
                                                                                     defaultValue = "MILLISECONDS") @DisplayName("Call Timeout Unit") TimeUnit callTimeoutUnit,
                                                                                 @Placement(order = 11) @NullSafe @Optional List<ProgramCallParameter> parameters) {

    // A fresh AS400Connector per invocation, bound to the connection Mule supplied, so no state is
    // shared between calls.
    AS400Connector connector = new AS400Connector();
    connector.setConnectionStrategy(connection);

    Map<String, Object> programCallResult = null;
    Result<Map<String, Object>, ProgramCallAttributes> result = null;

    try {
      // The timeout is converted to milliseconds; the default of -1 stays -1 after conversion,
      // e.g. -1 ms, while 5 seconds becomes 5000.
      programCallResult =
          connector.programCallProcessor(programName, programLibrary, procedureName, libraryList, libraryListMode,
                                         resetLibraryList, procedureReturnsValue, threadSafe, callTimeoutUnit.toMillis(callTimeout),
                                         parameters);

      // Attributes are null unless job trace is enabled on the connection.
      result = Result.<Map<String, Object>, ProgramCallAttributes>builder().output(programCallResult)
          .attributes(connection.isJobTrace() ? new ProgramCallAttributes(connection.buildJobTrace(AS400.COMMAND)) : null)
          .build();
    } catch (AS400TransportException te) {
      // Specific exceptions are caught before Exception so each maps to its own error type;
      // reordering would send them all to PROGRAM_CALL_FAILED.
      throw new ModuleException(AS400ErrorType.CONNECTION_FAILED, te);
    } catch (AS400LicenseException le) {
      throw new ModuleException(AS400ErrorType.INVALID_LICENSE, le);
    } catch (AS400ProgramCallTimeoutException te) {
      throw new ModuleException(AS400ErrorType.PROGRAM_CALL_TIMEOUT, te);
    } catch (InterruptedException ex) {
      // Restores the interrupt flag and falls through, so the operation returns null rather than
      // raising an error.
      Thread.currentThread().interrupt();
    } catch (Exception e) {
      throw new ModuleException(AS400ErrorType.PROGRAM_CALL_FAILED, e);
    }

    // Null only when the call was interrupted.
    return result;
  }

  /**
   * <p>
   * Retrieves an entry from the Data Queue. Depending on the parameters, this operation may block until the specified
   * maximum wait time expires. Depending on the peek parameter, this either removes the entry from the Data Queue or leaves
   * it there.
   * </p>
   *
   * @param connection AS400 Connection
   * @param dtaq Data Queue
   * @param library Library
   * @param dtaqKey Data Queue Key
   * @param dtaqKeySearchType Data Queue Search Type; Applicable only if Key is provided and type is Keyed
   * @param dtaqwaittime Data Queue Wait time; Defaults to 0
   * @param peek Keep messages in the Data Queue; Default to False
   * @param formatFileName External Format FileName; Applicable only if the format is EXTERNAL
   * @param formatFileLibrary External Format FileLibrary; Applicable only if the format is EXTERNAL
   * @param formatAction Action taken on a format exception; Defaults to DISCARD
   * @return The data queue entry with its {@link DataQueueAttributes}
   */
  @MediaType(MediaType.ANY)
  @Throws(ReadDataQueueErrorTypeProvider.class)
  @OutputResolver(output = AS400DataQueueOutputMetadataResolver.class)
  public Result<Object, DataQueueAttributes> readDataQueueProcessor(@Connection AS400Connection connection,
                                                                    @Placement @DisplayName("Data Queue") String dtaq,
                                                                    @Placement(order = 2) String library,
                                                                    @Optional @Placement(
                                                                        order = 3) @DisplayName("Key") String dtaqKey,
                                                                    @Optional @Placement(
                                                                        order = 4) @DisplayName("Key Search Type") SearchType dtaqKeySearchType,
                                                                    @Optional(defaultValue = "0") @Placement(
                                                                        order = 5) @DisplayName("Max Wait Time") int dtaqwaittime,
                                                                    @Optional(
                                                                        defaultValue = "false") @Placement(
                                                                            order = 6) @DisplayName("Keep messages in Queue") boolean peek,
                                                                    @Placement(
                                                                        order = 7) @DisplayName("Format File Name") @Optional String formatFileName,
                                                                    @Placement(
                                                                        order = 8) @DisplayName("Format File Library") @Optional String formatFileLibrary,
                                                                    @Placement(
                                                                        order = 9) @DisplayName("Format Exception Action") @Optional(
                                                                            defaultValue = "DISCARD") FileFormatAction formatAction) {

    // A fresh AS400Connector per invocation, bound to the connection Mule supplied.
    AS400Connector connector = new AS400Connector();
    connector.setConnectionStrategy(connection);

    Result<Object, DataQueueAttributes> result = null;

    try {
      Map.Entry<String, Object> dqEntry =
          connector.readDataQueueProcessor(dtaq, library, dtaqKey, dtaqKeySearchType, dtaqwaittime, peek, formatFileName,
                                           formatFileLibrary, formatAction);

      Object msg = null;
      String key = null;

      // A null entry means nothing was read, for example when the wait time expired with the queue
      // empty.
      if (dqEntry != null) {
        msg = dqEntry.getValue();
        // The key is trimmed, so a blank-padded key such as "  " becomes empty and takes the else
        // branch below.
        key = dqEntry.getKey().trim();

        if (key.length() > 0) {
          result = Result.<Object, DataQueueAttributes>builder().output(msg)
              .attributes(connection.isJobTrace()
                  ? new DataQueueAttributesWithJobTrace(key, connection.buildJobTrace(AS400.DATAQUEUE))
                  : new DataQueueAttributesWithoutJobTrace(key))
              .build();
        } else {
          // Empty string rather than null marks an entry that was read without a key.
          result = Result.<Object, DataQueueAttributes>builder().output(msg)
              .attributes(connection.isJobTrace() ? new DataQueueAttributesWithJobTrace("", connection.buildJobTrace(AS400.DATAQUEUE))
                  : new DataQueueAttributesWithoutJobTrace(""))
              .build();
        }
      } else {
        // No entry: the result has no output and a null key in its attributes.
        result = Result.<Object, DataQueueAttributes>builder()
            .attributes(connection.isJobTrace()
                ? new DataQueueAttributesWithJobTrace(key, connection.buildJobTrace(AS400.DATAQUEUE))
                : new DataQueueAttributesWithoutJobTrace(key))
            .build();
      }
    } catch (AS400TransportException te) {
      throw new ModuleException(AS400ErrorType.CONNECTION_FAILED, te);
    } catch (AS400LicenseException le) {
      throw new ModuleException(AS400ErrorType.INVALID_LICENSE, le);
    } catch (AS400FormatFileException fe) {
      // Format file problems get their own error type, separate from general read failures.
      throw new ModuleException(AS400ErrorType.EXTERNAL_FORMAT_CORRUPT, fe);
    } catch (InterruptedException ex) {
      // Restores the interrupt flag and returns null instead of raising an error.
      Thread.currentThread().interrupt();
    } catch (Exception e) {
      // Any other failure, after the specific types above, becomes DATA_QUEUE_READ_FAILED.
      throw new ModuleException(AS400ErrorType.DATA_QUEUE_READ_FAILED, e);
    }

    return result;
  }

  /**
   * <p>
   * Adds an entry to the Data Queue.
   * </p>
   *
   * @param connection AS400 Connection
   * @param dtaq Data Queue
   * @param library Library
   * @param dtaqKey Data Queue Key
   * @param dqEntry Data queue entry
   * @param formatFileName External Format FileName; Applicable only if the format is EXTERNAL
   * @param formatFileLibrary External Format FileLibrary; Applicable only if the format is EXTERNAL
   * @param dqEntryLength User provided Entry Length
   * @param dqKeyLength User provided Key Length
   * @return The written data queue entry with its {@link DataQueueAttributes}
   */
  @MediaType(value = MediaType.ANY, strict = false)
  @Throws(WriteDataQueueErrorTypeProvider.class)
  @OutputResolver(output = AS400DataQueueOutputMetadataResolver.class, attributes = AS400DataQueueOutputMetadataResolver.class)
  public Result<Object, DataQueueAttributes> writeDataQueue(@Connection AS400Connection connection,
                                                            @Placement @DisplayName("Data Queue") String dtaq,
                                                            @Placement(order = 2) String library,
                                                            @Placement(order = 3) @DisplayName("Data Entry") @Content String dqEntry,
                                                            @Optional @Placement(order = 4) @DisplayName("Key") String dtaqKey,
                                                            @Placement(
                                                                order = 5) @DisplayName("Format File Name") @Optional String formatFileName,
                                                            @Placement(
                                                                order = 6) @DisplayName("Format File Library") @Optional String formatFileLibrary,
                                                            @Placement(
                                                                order = 9) @DisplayName("DQ Entry Length") @Optional(
                                                                    defaultValue = "0") Integer dqEntryLength,
                                                            @Placement(
                                                                order = 10) @DisplayName("DQ Key Length") @Optional(
                                                                    defaultValue = "0") Integer dqKeyLength) {

    // A fresh AS400Connector per invocation, bound to the connection Mule supplied.
    AS400Connector connector = new AS400Connector();
    connector.setConnectionStrategy(connection);


    Result<Object, DataQueueAttributes> result = null;

    try {
      // The entry and key lengths default to 0 when the user does not set them.
      connector.writeDataQueue(dtaq, library, dqEntry, dtaqKey, formatFileName, formatFileLibrary, dqEntryLength,
                               dqKeyLength);

      // Echoes the written entry and the caller's key, which may be null, as the result.
      result = Result.<Object, DataQueueAttributes>builder().output(dqEntry)
          .attributes(connection.isJobTrace() ? new DataQueueAttributesWithJobTrace(dtaqKey, connection.buildJobTrace(AS400.DATAQUEUE))
              : new DataQueueAttributesWithoutJobTrace(dtaqKey))
          .build();
    } catch (AS400TransportException te) {
      throw new ModuleException(AS400ErrorType.CONNECTION_FAILED, te);
    } catch (AS400LicenseException le) {
      throw new ModuleException(AS400ErrorType.INVALID_LICENSE, le);
    } catch (AS400FormatFileException fe) {
      throw new ModuleException(AS400ErrorType.EXTERNAL_FORMAT_CORRUPT, fe);
    }
     catch (InterruptedException ex) {
        // Restores the interrupt flag and returns null instead of raising an error.
        Thread.currentThread().interrupt();
    } catch (Exception e) {
      // Any other failure, after the specific types above, becomes DATA_QUEUE_WRITE_FAILED.
      throw new ModuleException(AS400ErrorType.DATA_QUEUE_WRITE_FAILED, e);
    }

    return result;
  }

  /**
   * Runs a CL command.
   * 
   * @param connection AS400 Connection
   * @param cmd the command to run
   */
  @Throws(CommandCallErrorTypeProvider.class)
  public void commandCall(@Connection AS400Connection connection, @DisplayName("Command") @Content String cmd) {
    // A fresh AS400Connector per invocation, bound to the connection Mule supplied.
    AS400Connector connector = new AS400Connector();
    connector.setConnectionStrategy(connection);
    
    try {
    	// No InterruptedException handler here; any such failure reaches the generic catch and
    	// becomes COMMAND_CALL_FAILED.
    	connector.commandCall(cmd);
    } catch (AS400TransportException te) {
    	throw new ModuleException(AS400ErrorType.CONNECTION_FAILED, te);
    } catch (AS400LicenseException le) {
      throw new ModuleException(AS400ErrorType.INVALID_LICENSE, le);
    } catch (Exception e) {
        // Catches everything not mapped above, so every failure surfaces as a declared error type.
        throw new ModuleException(AS400ErrorType.COMMAND_CALL_FAILED, e);
    }
  }
  
}
