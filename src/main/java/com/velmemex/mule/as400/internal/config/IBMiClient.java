/*
 * Runs work on an IBM i system through the IBM Toolbox for Java: program and service program
 * calls, CL command calls, and reads and writes of keyed and non-keyed data queues. A program call
 * validates the names, adjusts the connection's library list, builds a ProgramCall or
 * ServiceProgramCall, and encodes each ProgramCallParameter into a byte buffer through
 * getAS400DataType. It then runs the call, with an optional timeout on a separate thread, and
 * decodes the output buffers back into Java values keyed by parameter name. A data queue entry is
 * either plain text or, when a format file is named, a record laid out by that file's record
 * format. Two static maps, cached record formats and per-connection library tracking, are shared
 * by every instance; everything else lives only for one call. Failures are wrapped in connector
 * exceptions, and IOException becomes AS400TransportException.
 */
package com.velmemex.mule.as400.internal.config;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Strings;
import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400Bin2;
import com.ibm.as400.access.AS400Bin4;
import com.ibm.as400.access.AS400Bin8;
import com.ibm.as400.access.AS400ByteArray;
import com.ibm.as400.access.AS400DataType;
import com.ibm.as400.access.AS400Date;
import com.ibm.as400.access.AS400Exception;
import com.ibm.as400.access.AS400FileRecordDescription;
import com.ibm.as400.access.AS400Float4;
import com.ibm.as400.access.AS400Float8;
import com.ibm.as400.access.AS400Message;
import com.ibm.as400.access.AS400PackedDecimal;
import com.ibm.as400.access.AS400SecurityException;
import com.ibm.as400.access.AS400Text;
import com.ibm.as400.access.AS400Time;
import com.ibm.as400.access.AS400Timestamp;
import com.ibm.as400.access.AS400UnsignedBin2;
import com.ibm.as400.access.AS400UnsignedBin4;
import com.ibm.as400.access.AS400ZonedDecimal;
import com.ibm.as400.access.CharConverter;
import com.ibm.as400.access.CommandCall;
import com.ibm.as400.access.ConnectionDroppedException;
import com.ibm.as400.access.DataQueue;
import com.ibm.as400.access.DataQueueEntry;
import com.ibm.as400.access.ErrorCompletingRequestException;
import com.ibm.as400.access.FieldDescription;
import com.ibm.as400.access.IllegalObjectTypeException;
import com.ibm.as400.access.Job;
import com.ibm.as400.access.KeyedDataQueue;
import com.ibm.as400.access.KeyedDataQueueEntry;
import com.ibm.as400.access.ObjectDoesNotExistException;
import com.ibm.as400.access.ProgramCall;
import com.ibm.as400.access.ProgramParameter;
import com.ibm.as400.access.QSYSObjectPathName;
import com.ibm.as400.access.Record;
import com.ibm.as400.access.RecordFormat;
import com.ibm.as400.access.ServiceProgramCall;
import com.velmemex.mule.as400.api.enums.FileFormatAction;
import com.velmemex.mule.as400.api.enums.LibraryListMode;
import com.velmemex.mule.as400.api.enums.ProgramCallDataType;
import com.velmemex.mule.as400.api.enums.ProgramCallUsage;
import com.velmemex.mule.as400.api.enums.SearchType;
import com.velmemex.mule.as400.api.parms.ProgramCallParameter;
import com.velmemex.mule.as400.internal.error.exception.AS400CommandCallException;
import com.velmemex.mule.as400.internal.error.exception.AS400DataQueueReadException;
import com.velmemex.mule.as400.internal.error.exception.AS400DataQueueWriteException;
import com.velmemex.mule.as400.internal.error.exception.AS400FormatFileException;
import com.velmemex.mule.as400.internal.error.exception.AS400ProgramCallException;
import com.velmemex.mule.as400.internal.error.exception.AS400ProgramCallTimeoutException;
import com.velmemex.mule.as400.internal.error.exception.AS400TransportException;

import java.beans.PropertyVetoException;
import java.io.CharConversionException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Has no instance fields: every public method takes the AS400 connection as an argument, so one
 * instance can serve several connections, and only the two static maps carry state between calls.
 */
public class IBMiClient {

    private static final Logger logger = LoggerFactory.getLogger(IBMiClient.class);

    /**
     * Path templates for programs, service programs and data queues. LLLLLL is replaced by the
     * library and PPPPPP or DDDDDD by the object name, so library MYLIB and program PGM1 give
     * /QSYS.LIB/MYLIB.LIB/PGM1.PGM.
     */
    private static final String IBMIPGMNAME    = "/QSYS.LIB/LLLLLL.LIB/PPPPPP.PGM";
    private static final String IBMISRVPGMNAME = "/QSYS.LIB/LLLLLL.LIB/PPPPPP.SRVPGM";
    private static final String IBMIDTAQNAME   = "/QSYS.LIB/LLLLLL.LIB/DDDDDD.DTAQ";

    /**
     * Substituted with String.replace, which replaces every occurrence of the marker in the
     * template, not only the first.
     */
    public static final String LIBRARY_REPLACE_TEMPLATE = "LLLLLL";
    public static final String PROGRAM_REPLACE_TEMPLATE = "PPPPPP";
    
    /**
     * Takes one argument, the parameter name. It is used when converting a date, time or timestamp
     * fails with anything other than IllegalArgumentException.
     */
    private static final String TIME_ZONE_EXCEPTION_MESSAGE = "Parameter %s - error retrieving AS400 TimeZone";
    
    /**
     * Keyed by trimmed "library/file", for example "*LIBL/MYFMT", holding the first record format
     * of that file. The key does not include the system, so one cached format serves every
     * connection and every instance. An entry leaves only through reloadRecordFormat.
     */
    private static final Map<String,RecordFormat> externalFormats = new ConcurrentHashMap<String,RecordFormat>();
    
    /**
     * Keyed by the AS400 object itself (AS400 compares by identity), held weakly so that an entry
     * goes once its connection is collected. It holds the libraries this class has already put on
     * that connection's library list.
     */
    private static final Map<AS400, Set<String>> programsLibraryList = Collections.synchronizedMap(new WeakHashMap<AS400, Set<String>>());

    /**
     * Returns the output parameters in list order, keyed by parameter name, plus
     * "srvpgm.returnValue" when a procedure returns a value. For a procedure call, the caller's
     * OUT parameters are changed to INOUT in place. IOException becomes AS400TransportException,
     * timeout and transport errors pass through unchanged, and any other failure is wrapped in
     * AS400ProgramCallException with a call-error prefix.
     */
    public Map<String, Object> callProgram(AS400 system, 
                                    String programName,
                                    String programLibrary,
                                    String libraryList,
                                    LibraryListMode libraryListMode,
                                    boolean resetLibraryList,
                                    String procedureName,
                                    boolean procedureReturnsValue,
                                    long callTimeout,
                                    List<ProgramCallParameter> parameters, 
                                    boolean threadSafe) throws AS400TransportException, AS400ProgramCallException {
        // LinkedHashMap keeps the entries in the same order as the parameter list.
        Map<String, Object> returnParms = new LinkedHashMap<String, Object>();

        // Runs outside the try, so a missing name is thrown as it is, without the call-error
        // prefix added at the general catch.
        validateProgramCallParams(programName, programLibrary);

        try {
            // Uses the same AS400 object as the call that follows, so the library list is adjusted
            // before the program runs.
            setLibraryListWithMode(system, libraryList, libraryListMode, resetLibraryList);
            
            ProgramCall pgm;
            String programPath;
            // A non-empty procedure name selects the service program path. A null or empty one
            // gives a plain program call.
            if (procedureName != null && !procedureName.isEmpty()) {
                // Eight or more parameters are rejected before anything is built. The general
                // catch below wraps this exception a second time with the call-error prefix.
                if (parameters.size()>7) throw new AS400ProgramCallException("AS400 Connector : Program Call : Service Program call supports max 7 parameters!");
                // This must come before processInputParameters: after the switch to INOUT, every
                // former OUT parameter gets an input buffer filled with defaults instead of an
                // output-only parameter.
                reprocessOutParamsToInout(system, parameters);
                programPath = IBMISRVPGMNAME.replace(LIBRARY_REPLACE_TEMPLATE, programLibrary)
                                            .replace(PROGRAM_REPLACE_TEMPLATE, programName);
                pgm = createServiceProgramCall(procedureName, procedureReturnsValue, system);
            }  else {
                pgm = new ProgramCall(system);
                programPath = IBMIPGMNAME  .replace(LIBRARY_REPLACE_TEMPLATE, programLibrary)
                                            .replace(PROGRAM_REPLACE_TEMPLATE, programName);
            }
            pgm.setThreadSafe(threadSafe);

            // Stays null when there are no parameters. The output step below runs under the same
            // emptiness test, so the null never reaches processOutputParameters.
            ProgramParameter[] pgmParms = null;
            pgm.setProgram(programPath);

            if (!parameters.isEmpty()) {
                pgmParms = processInputParameters(parameters, system);
                pgm.setParameterList(pgmParms);
            }
            // Logs only at debug level. A failure to read the job's attributes is caught inside
            // logAS400Job and does not stop the call.
            logAS400Job("Program Call Processor", pgm.getProgram(), pgm.getServerJob());
            
            // Throws when the run reports failure, so reaching the next line means the program
            // completed.
            runProgram(pgm, callTimeout);

            if (!parameters.isEmpty()) {
                // Decodes only non-IN parameters. It relies on pgmParms having one entry per
                // parameter at the same index.
                returnParms.putAll(processOutputParameters(parameters, pgmParms, system));

                if (procedureName != null && !procedureName.isEmpty()) {
                    if (procedureReturnsValue) {
                        AS400Bin4 bin4 = new AS400Bin4();
                        // The return value is read as a 4-byte binary integer, matching
                        // RETURN_INTEGER in createServiceProgramCall. It is read only inside the
                        // non-empty parameter block, so a procedure called with no parameters gets
                        // no return-value entry.
                        returnParms.put("srvpgm.returnValue", bin4.toInt(((ServiceProgramCall)pgm).getReturnValue()));
                    }
                }
            }

        } catch (IOException e) {
            throw new AS400TransportException("AS400 Connector : Program Call Processor : Connection error", e);
        } catch (AS400ProgramCallTimeoutException | AS400TransportException e) {
            // Rethrown as is so that the general catch below does not wrap them into
            // AS400ProgramCallException.
            throw e;
        } catch (Exception e) {
            // This also catches AS400ProgramCallException thrown from inside the try, such as a
            // failed run or the seven-parameter limit, and prefixes its message again.
            throw new AS400ProgramCallException("AS400 Connector : Program Call Processor : Call error " + e.getMessage(), e);
        }
        return returnParms;
    }

    /**
     * A null list leaves both the system library list and the tracking untouched. Otherwise the
     * per-connection set records what this class has already added, so ADD_FIRST and ADD_LAST skip
     * libraries that are already tracked instead of issuing ADDLIBLE again.
     */
    private void setLibraryListWithMode(AS400 system, String libraryList, LibraryListMode libraryListMode,
          boolean resetLibraryList)
          throws PropertyVetoException, AS400SecurityException, IOException, InterruptedException, ErrorCompletingRequestException {
       if (libraryList==null) {
          return;
       }
       
       // Every instance shares the same tracking map, which tracks each AS400 object by identity.
       programsLibraryList.computeIfAbsent(system, key -> new HashSet<>());

       // Clears only the tracking, not the system's list, so every library in this call is sent
       // with ADDLIBLE again.
       if (resetLibraryList) {
          programsLibraryList.get(system).clear();
       }
       
       // Splits on commas and absorbs surrounding whitespace, so "A , B,C" gives A, B and C.
       String[] libraries = libraryList.split("\\s*,\\s*");
       
       CommandCall command = new CommandCall(system);
       // REPLACE sends all libraries in one CHGLIBL, separated by spaces: "A, B" becomes CHGLIBL
       // LIBL(A B). The tracked set then becomes exactly these libraries, whatever run returns.
       if (libraryListMode.equals(LibraryListMode.REPLACE)) {
          command.run("CHGLIBL LIBL(" + String.join(" ", libraries) + ")");
          programsLibraryList.get(system).clear();
          Collections.addAll(programsLibraryList.get(system), libraries);
          return;
       }
       
       for (String library : libraries) {
          // A library added by an earlier call on this connection is skipped, so a repeated call
          // costs no command.
          if (programsLibraryList.get(system).contains(library)) {
             continue;
          }

          // ADDLIBLE without POSITION puts each library first. With "A,B", B therefore ends up
          // ahead of A. A library is tracked only once ADDLIBLE has added it, so a failed one is
          // tried again on the next call.
          if (libraryListMode.equals(LibraryListMode.ADD_FIRST)) {
             if (command.run("ADDLIBLE LIB(" + library + ")")) {
                programsLibraryList.get(system).add(library);
             }
          } else if (libraryListMode.equals(LibraryListMode.ADD_LAST)) {
             if (command.run("ADDLIBLE LIB(" + library + ") POSITION(*LAST)")) {
                programsLibraryList.get(system).add(library);
             }
          }
       }
    }
	
	/**
	 * A callTimeout of zero or less runs the program on the caller's thread with no limit. A
	 * positive value runs it on a new single-thread executor and waits that many milliseconds, so
	 * 5000 waits up to five seconds. A timeout becomes AS400ProgramCallTimeoutException, and an
	 * IOException raised inside the worker becomes AS400TransportException.
	 */
	private void runProgram(ProgramCall pgm, long callTimeout) throws AS400SecurityException, ObjectDoesNotExistException,
    IOException, ExecutionException, InterruptedException, ErrorCompletingRequestException {
		// A placeholder so that the finally block always has a future to cancel, even when no
		// executor is used.
		Future<Boolean> future = new CompletableFuture<>();
		try {
			if (callTimeout > 0) {
				ExecutorService executorService = Executors.newSingleThreadExecutor();
				// The cast picks the Callable overload of submit, so the boolean from run becomes
				// the future's value.
				future = executorService.submit((Callable<Boolean>) pgm::run);
				// The executor's thread ends once the run ends, instead of staying idle for good.
				executorService.shutdown();
			}
            boolean successfulRun = (callTimeout <=0) ? pgm.run()
            		:future.get(callTimeout, TimeUnit.MILLISECONDS);
            validateProgramRun(pgm, successfulRun);
		} catch (ExecutionException ee) {
			// The worker's exceptions arrive wrapped in ExecutionException. Only an IOException
			// cause is turned into a transport error; any other cause is rethrown for callProgram
			// to wrap.
			if (ee.getCause() instanceof IOException) {
				throw new AS400TransportException("AS400 Connector : Program Call Processor : Connection error", ee);
			}
			throw ee;
		} catch (TimeoutException e) {
			throw new AS400ProgramCallTimeoutException("AS400 Connector : Program Call Processor : Call timeout error", e);
		} finally {
			// After a timeout this interrupts the worker thread if it is still running. After
			// normal completion, or on the placeholder, it has no effect.
			future.cancel(true);
		}
	}

	/**
	 * A false run result is turned into AS400ProgramCallException carrying every message the
	 * program returned. The same text is also logged at error level.
	 */
	private void validateProgramRun(ProgramCall pgm, boolean successfulRun) throws AS400SecurityException, ErrorCompletingRequestException, IOException,
    InterruptedException, ObjectDoesNotExistException, AS400ProgramCallException {
        if (!successfulRun) {
            String errorMessage = getErrorMessageFromProgram(pgm);
            logger.error(errorMessage);
            throw new AS400ProgramCallException(errorMessage);
        }
	}

	/**
	 * RETURN_INTEGER is what lets callProgram read the result as a 4-byte integer later. Without a
	 * return value, the format is set to NO_RETURN_VALUE.
	 */
	private ServiceProgramCall createServiceProgramCall(String procedureName, boolean procedureReturnsValue, AS400 system) throws PropertyVetoException {
        ServiceProgramCall result = new ServiceProgramCall(system);
        result.setProcedureName(procedureName);
        if (procedureReturnsValue) {
            result.setReturnValueFormat(ServiceProgramCall.RETURN_INTEGER);
        } else {
            result.setReturnValueFormat(ServiceProgramCall.NO_RETURN_VALUE);
        }
        return result;
    }

    /**
     * Each OUT parameter becomes INOUT with an empty starting value: an empty ArrayList when count
     * is above one, an empty LinkedHashMap for a single structure, and otherwise the type's
     * default. The count test comes first, so an array of structures gets a list. setInputBuffer
     * later fills missing elements and fields with defaults.
     */
    private void reprocessOutParamsToInout(AS400 system, List<ProgramCallParameter> parameters) throws AS400SecurityException,
            ErrorCompletingRequestException, InterruptedException, IOException, ObjectDoesNotExistException {
        for (ProgramCallParameter parm: parameters) {
            if (parm.getUsage() == ProgramCallUsage.OUT) {
                parm.setUsage(ProgramCallUsage.INOUT);
                if (parm.getCount() != null && parm.getCount() > 1) {
                    parm.setParmValue(new ArrayList<Object>());
                } else if (parm.getDataType() == ProgramCallDataType.STRUCTURE) {
                    parm.setParmValue(new LinkedHashMap<String, Object>());
                } else {
                    parm.setParmValue(getAS400DataType(parm, system).getDefaultValue());
                }
            }
        }
    }

    /**
     * Uses isEmpty without trimming, so a name of only spaces passes here. The data queue check
     * below trims its input.
     */
    private void validateProgramCallParams(String programName, String programLibrary) {
        if (programName == null || programName.isEmpty()) {  
            throw new AS400ProgramCallException("AS400 Connector : Program Call : Program name cannot be null or blanks");
        }
        if (programLibrary == null || programLibrary.isEmpty()) {
            throw new AS400ProgramCallException("AS400 Connector : Program Call : Library name cannot be null or blanks");
        }
    }

    /**
     * Builds one ProgramParameter per entry at the same index, which processOutputParameters
     * depends on. The first parameter that fails is logged at warn level and aborts the whole
     * call.
     */
    private ProgramParameter[] processInputParameters(List<ProgramCallParameter> parameters, AS400 system) throws AS400ProgramCallException  {
        ProgramParameter[] parmList = new ProgramParameter[parameters.size()];

        for (int i = 0; i < parameters.size(); i++) {
            ProgramCallParameter inputParm = parameters.get(i);

            try {
                parmList[i] = createAS400ProgramParameter(system, inputParm);
            } catch (Exception e) {
                logParameterException(parameters.get(i).getParameterName(), e.getMessage());
                throw new AS400ProgramCallException("Errors while retrieving parameter value. Parameter: " + parameters.get(i).getParameterName() + ", message: " + e.getMessage(), e);
            }
        }
        return parmList;
    }

    private void logParameterException(String parameterName, String exceptionMessage)
    {
        logger.warn("Errors while retrieving parameter value. Parameter: {},  message: {}", parameterName, exceptionMessage);
    }

    /**
     * Builds a new toolbox type for each request from the parameter's data type, length, decimals,
     * DBCS flag and CCSID. For example, BINARY with length 9 gives AS400Bin4 and with length 4
     * gives AS400Bin2. FLOAT with length 8 gives AS400Float8. STRUCTURE is refused because callers
     * handle structures field by field before they reach here.
     */
    private AS400DataType getAS400DataType(ProgramCallParameter parm, AS400 system) throws AS400SecurityException,
		ErrorCompletingRequestException, InterruptedException, IOException, ObjectDoesNotExistException, AS400ProgramCallException {
    	AS400DataType as400DataType;
		switch (parm.getDataType()) {
			case BYTEARRAY:
				// The length is the exact number of bytes in the array.
				as400DataType = new AS400ByteArray(parm.getLength());
				break;
			case INTEGER:
				as400DataType = new AS400Bin4();
				break;
			case SHORT:
				as400DataType = new AS400Bin2();
				break;
			case BINARY:
				as400DataType = (parm.getLength()>4)?new AS400Bin4():new AS400Bin2();
				break;
			case BIGINTEGER:
				as400DataType = new AS400Bin8();
				break;
			case UNSIGNEDBINARY:
				as400DataType = (parm.getLength()>4)?new AS400UnsignedBin4():new AS400UnsignedBin2();
				break;
			case PACKED:
				as400DataType = new AS400PackedDecimal(parm.getLength(), parm.getDecimalPositions());
				break;
			case ZONED:
				as400DataType = new AS400ZonedDecimal(parm.getLength(), parm.getDecimalPositions());
				break;
			case FLOAT:
				as400DataType = (parm.getLength()>4)?new AS400Float8():new AS400Float4();
				break;
			case DATE:
				// Date and time take their zone from the AS400 object, the same zone
				// processAS400Date uses to build the input value.
				as400DataType = new AS400Date(system.getTimeZone());
				break;
			case TIME:
				as400DataType = new AS400Time(system.getTimeZone());
				break;
			case TIMESTAMP:
				as400DataType = new AS400Timestamp();
				break;
			case STRUCTURE:
				throw new AS400ProgramCallException("Data Structure type is not allowed for data structure field. Parameter name: " + parm.getParameterName());
			default: 
				// Any other data type is treated as text. The DBCS flag doubles the byte length,
				// so a length of 10 becomes 20 bytes.
				int parmLength = parm.getLength();
				if (parm.isDbcs()) {
					parmLength *= 2;
				}
				// A null or zero CCSID uses the system's own CCSID. Otherwise the text is
				// converted with the given CCSID.
				if (parm.getCcsid() == null || parm.getCcsid() == 0) {
					as400DataType = new AS400Text(parmLength, system);
				} else {
					as400DataType = new AS400Text(parmLength, parm.getCcsid(), system);
				}
		}
		return as400DataType;
    }
    
	/**
	 * OUT gives an output-only parameter with room for the result. IN and INOUT get a by-reference
	 * input buffer filled from the value, and INOUT also reserves output space of the same size.
	 */
	private ProgramParameter createAS400ProgramParameter(AS400 system, ProgramCallParameter inputParameter) throws AS400ProgramCallException,
    PropertyVetoException, AS400SecurityException, ObjectDoesNotExistException, IOException, InterruptedException, ErrorCompletingRequestException {
        ProgramParameter programParameter;
        // The full byte size, including arrays and nested structures. For example, PACKED with
        // length 7 and 2 decimals takes 4 bytes, and a count of 3 makes that 12.
        int parameterSize = getParameterBufferLength(inputParameter, system);

        if (inputParameter.getUsage() == ProgramCallUsage.OUT) {
            programParameter = new ProgramParameter();
            programParameter.setOutputDataLength(parameterSize);
        } else {
            byte[] inputBuffer = new byte[parameterSize];
            setInputBuffer(inputBuffer, 0, inputParameter, inputParameter.getParmValue(), system);
            programParameter = new ProgramParameter(ProgramParameter.PASS_BY_REFERENCE, inputBuffer);
            if (inputParameter.getUsage() == ProgramCallUsage.INOUT) {
                programParameter.setOutputDataLength(parameterSize);
            }
        }
        return programParameter;
    }

    /**
     * Sums the byte lengths of a structure's fields recursively and multiplies by count at each
     * level. A structure of an INTEGER (4 bytes) and 10-byte text is 14 bytes; with a count of 2
     * it is 28.
     */
    private int getParameterBufferLength(ProgramCallParameter parameter, AS400 system) throws AS400SecurityException,
    ErrorCompletingRequestException, InterruptedException, IOException, ObjectDoesNotExistException {
        int bufferLength = 0;

        if (parameter.getDataType() != ProgramCallDataType.STRUCTURE) {
            bufferLength = getAS400DataType(parameter, system).getByteLength();
        } else {
            for (ProgramCallParameter structureElement : parameter.getDataStructureElements()) {
                bufferLength += getParameterBufferLength(structureElement, system);
            }
        }

        // Applied after the structure sum, so a structure array multiplies the whole structure
        // size. Nested arrays multiply at every level.
        if (parameter.getCount() > 1) {
            bufferLength *= parameter.getCount();
        }
        return bufferLength;
    }

    /**
     * Writes count elements into the buffer starting at the given offset and returns the offset
     * just past them. Recursion for nested structures passes this offset along, so fields land
     * back to back in declared order.
     */
    private int setInputBuffer(byte[] inputBuffer, int inputBufferOffset, ProgramCallParameter parameter, Object parameterValue, AS400 system) throws AS400ProgramCallException, InterruptedException, ErrorCompletingRequestException, AS400SecurityException, ObjectDoesNotExistException, IOException {
        int count = parameter.getCount();

        List<Object> parameterValuesArray = initiateElementsArray(parameter, parameterValue, count);

        for (int i = 0; i < count; i++) {
            Object parameterValuesElement = null;
            // A list shorter than count is allowed. With count 3 and two values, the third slot
            // gets null, which becomes the type's default.
            if (i < parameterValuesArray.size()) {
                parameterValuesElement = parameterValuesArray.get(i);
            }
            if (parameter.getDataType() != ProgramCallDataType.STRUCTURE) {
                inputBufferOffset = setInputParameterValue(inputBuffer, inputBufferOffset, parameter, parameterValuesElement, system);
            } else {
                inputBufferOffset = initDataStructureElement(parameter, parameterValuesElement, i, inputBuffer, inputBufferOffset, system);
            }
        }
        return inputBufferOffset;
    }

	/**
	 * The value for one structure occurrence must be a LinkedHashMap or null; null writes defaults
	 * into every field. Fields are looked up by name, so a missing key writes that field's
	 * default, and keys that match no field are ignored.
	 */
	private int initDataStructureElement(ProgramCallParameter parameter, Object parameterValuesElement, int i, byte[] inputBuffer,
			int inputBufferOffset, AS400 system) throws AS400SecurityException, ObjectDoesNotExistException, IOException,
	InterruptedException, ErrorCompletingRequestException {
		if (parameterValuesElement != null && !(parameterValuesElement instanceof LinkedHashMap<?, ?>)) {
		    throw new AS400ProgramCallException("Data Structure parameter value must be LinkedHashMap<String, Object>! Parameter " +
		                parameter.getParameterName() + "[" + i + "] has a value of type " +
		                parameterValuesElement.getClass().getName());
		}
		for (ProgramCallParameter dsElement : parameter.getDataStructureElements()) {
		    Object dsElementValue = null;
		    if (parameterValuesElement != null) {
		        dsElementValue = ((LinkedHashMap<String, Object>)parameterValuesElement).get(dsElement.getParameterName());
		    }
		    // Nested structures and arrays go back through setInputBuffer so their count and
		    // element list are handled. Plain scalar fields are written directly.
		    if (dsElement.getDataType() == ProgramCallDataType.STRUCTURE || dsElement.getCount() > 1) {
		        inputBufferOffset = setInputBuffer(inputBuffer, inputBufferOffset, dsElement, dsElementValue, system);
		    } else {
		        inputBufferOffset = setInputParameterValue(inputBuffer, inputBufferOffset, dsElement, dsElementValue, system);
		    }
		}
		return inputBufferOffset;
	}

	/**
	 * Converts the value for the parameter's toolbox type, writes it at the offset, and returns
	 * the offset advanced by that type's byte length.
	 */
	private int setInputParameterValue(byte[] inputBuffer, int inputBufferOffset, ProgramCallParameter parameter, Object parameterValue, AS400 system) 
  			throws AS400SecurityException, ObjectDoesNotExistException, IOException, InterruptedException, ErrorCompletingRequestException {
		AS400DataType as400Type = getAS400DataType(parameter, system);
		as400Type.toBytes(getParameterValue(system, as400Type, parameter.getParameterName(), parameterValue, false), inputBuffer, inputBufferOffset);
		inputBufferOffset += as400Type.getByteLength();
		return inputBufferOffset;
	}

	/**
	 * Turns the value into a list of at most count elements. A single value, even null, becomes a
	 * one-element list. For arrays, a non-structure value must be an ArrayList, and null is
	 * rejected; a structure array treats null or a non-list value as empty, which gives all
	 * defaults.
	 */
	private List<Object> initiateElementsArray(ProgramCallParameter parameter, Object parameterValue, int count) {
		List<Object> parameterValuesArray = new ArrayList<Object>();
		if (count <= 1) {
		    parameterValuesArray.add(parameterValue);
		} else {
		    if (!(parameterValue instanceof ArrayList) && parameter.getDataType() != ProgramCallDataType.STRUCTURE) {
		        throw new AS400ProgramCallException("Array parameter value must be an ArrayList<Object>! Parameter " +
		                parameter.getParameterName() + " has value of type " +
		                (parameterValue == null ? null : parameterValue.getClass().getName()));
		    }
		
		    if (parameter.getDataType() == ProgramCallDataType.STRUCTURE && !(parameterValue instanceof ArrayList)) {
		        parameterValue = new ArrayList<Object>();
		    }
		    parameterValuesArray.addAll((ArrayList<Object>)parameterValue);
		}
		
		// More values than slots is an error: four values with a count of 3 are rejected rather
		// than cut short.
		if (parameterValuesArray.size() > count) {
		    throw new AS400ProgramCallException("Parameter "+ parameter.getParameterName() + " error: value array has " + parameterValuesArray.size() + " elements which exceeds max count of " + count );
		}
    return parameterValuesArray;
  }

  /**
   * Converts through toString, so the number 12 and the string "12" give the same result. Null, or
   * setDefaultValue, yields the type's default. A badly formed number throws NumberFormatException
   * from here unwrapped, and callers decide how to wrap it. setFieldToRecord also calls this with
   * record-field types, which can include types that getAS400DataType never builds.
   */
  private Object getParameterValue(AS400 system, AS400DataType as400DataType, String parmName, Object parmValue, boolean setDefaultValue) throws AS400ProgramCallException {
		Object javaObject;

		if (setDefaultValue || parmValue==null) {
			javaObject = as400DataType.getDefaultValue();
		} else {
			switch(as400DataType.getInstanceType()) {
				case AS400DataType.TYPE_BIN2:
					javaObject = Short.valueOf(parmValue.toString());
					break;
				case AS400DataType.TYPE_BIN4:
				case AS400DataType.TYPE_UBIN2:
					javaObject = Integer.valueOf(parmValue.toString());
					break;
				case AS400DataType.TYPE_BIN8:
				case AS400DataType.TYPE_UBIN4:
				case AS400DataType.TYPE_UBIN8:
					javaObject = Long.valueOf(parmValue.toString());
					break;
				case AS400DataType.TYPE_BYTE_ARRAY:
					// Takes the UTF-8 bytes of the text form, so "AB" becomes two bytes. The
					// string is not read as hex.
					javaObject = parmValue.toString().getBytes(StandardCharsets.UTF_8);
					break;
				case AS400DataType.TYPE_FLOAT4:
					javaObject = new Float(parmValue.toString());
					break;
				case AS400DataType.TYPE_FLOAT8:
					javaObject = new Double(parmValue.toString());
					break;
				case AS400DataType.TYPE_PACKED:
				case AS400DataType.TYPE_ZONED:
					javaObject = new BigDecimal(parmValue.toString());
					break;
				case AS400DataType.TYPE_DATE:
					javaObject = processAS400Date(system, parmName, parmValue);
					break;
				case AS400DataType.TYPE_TIME:
					javaObject = processAS400Time(parmName, parmValue);
					break;
				case AS400DataType.TYPE_TIMESTAMP:
					javaObject = processAS400Timestamp(parmName, parmValue);
					break;
				default:
					// Every other type, such as text, gets the string with trailing spaces and NUL
					// characters removed before conversion.
					javaObject = trimRight(parmValue.toString());
			}
		}
		return javaObject;
	}

	/**
	 * Accepts the JDBC timestamp form read by Timestamp.valueOf. A malformed value gives a message
	 * naming the expected format, and any other failure uses the shared time zone message.
	 */
	private Object processAS400Timestamp(String parmName, Object parmValue) {
		Object javaObject;
		try {
			javaObject = Timestamp.valueOf(parmValue.toString());
		} catch (IllegalArgumentException e) {
			throw new AS400ProgramCallException(String.format("Parameter %s has invalid Timestamp value of %s . Timestamp must be in ISO format of yyyy-[m]m-[d]d hh:mm:ss[.f...]",
					parmName, parmValue.toString()), e);
		} catch (Exception e) {
			throw new AS400ProgramCallException(String.format(TIME_ZONE_EXCEPTION_MESSAGE, parmName), e);
		}
		return javaObject;
	}

	/**
	 * Accepts only hh:mm:ss as read by Time.valueOf. Failures are split the same way as for
	 * timestamps.
	 */
	private Object processAS400Time(String parmName, Object parmValue) {
		Object javaObject;
		try {
			javaObject = Time.valueOf(parmValue.toString());
		} catch (IllegalArgumentException e) {
			throw new AS400ProgramCallException(String.format("Parameter %s has invalid Time value of %s. Time must be in ISO format of hh:mm:ss",
					parmName, parmValue.toString()) ,e);
		} catch (Exception e) {
			throw new AS400ProgramCallException(String.format(TIME_ZONE_EXCEPTION_MESSAGE, parmName), e);
		}
		return javaObject;
	}

	/**
	 * The date is midnight of that day in the system's zone, not in the JVM default zone that
	 * Date.valueOf reads it in; the JVM default zone is left as it is.
	 */
	private Object processAS400Date(AS400 system, String parmName, Object parmValue) {
		Object javaObject;
		try {
			// The string is parsed as a local date, placed at the start of that day in the
			// system's zone, and turned into epoch milliseconds for the Date. A failure in
			// getTimeZone falls to the second catch.
			javaObject = new Date(Date.valueOf(parmValue.toString()).toLocalDate()
					.atStartOfDay(system.getTimeZone().toZoneId()).toInstant().toEpochMilli());
		} catch (IllegalArgumentException e) {
			throw new AS400ProgramCallException(String.format("Parameter %s has invalid Date value of %s. Date must be in ISO format of yyyy-MM-dd",
					parmName, parmValue.toString()), e);
		} catch (Exception e) {
			throw new AS400ProgramCallException(String.format(TIME_ZONE_EXCEPTION_MESSAGE, parmName), e);
		}
		return javaObject;
	}

	/**
	 * Skips IN parameters. Each other parameter is decoded from its own output buffer, starting at
	 * offset 0, and the result is keyed by name. Any failure is wrapped with that parameter's
	 * name.
	 */
	private Map<String, Object> processOutputParameters(List<ProgramCallParameter> parameters, ProgramParameter[] programParameters, AS400 system) {
        LinkedHashMap<String, Object> returnParms = new LinkedHashMap<String, Object>();

        for (int i = 0; i < parameters.size(); i++) {
            ProgramCallParameter programCallParameter = parameters.get(i);
            if (programCallParameter.getUsage() != ProgramCallUsage.IN) {
                try {
                    // Index i lines up with the list because processInputParameters built one
                    // ProgramParameter per entry in order.
                    byte[] outputBuffer = programParameters[i].getOutputData();
                    int[] offset = new int[1]; // use to preserve offset between function calls (behaves like a pointer)
                    offset[0] = 0;
                    returnParms.put(programCallParameter.getParameterName(), getOutputParameter(outputBuffer, offset, programCallParameter, programCallParameter.getCount(), system));
                } catch (Exception e) {
                    throw new AS400ProgramCallException("Errors while retrieving return parameter value for parameter " + programCallParameter.getParameterName(), e);
                }
            }
        }
        return returnParms;
    }
	  
	/**
	 * Reads back the layout setInputBuffer wrote. An array becomes a list of count elements, each
	 * read with count 1, so a structure element becomes a map. A structure becomes a map of its
	 * fields in declared order, and a scalar becomes a single value. The shared offset advances
	 * past every value read: for a structure of INTEGER and 10-byte text with count 2, reads start
	 * at 0, 4, 14 and 18.
	 */
	private Object getOutputParameter(byte[] buffer, int[] offset, ProgramCallParameter programCallParameter, int count, AS400 system) throws AS400SecurityException,
    ErrorCompletingRequestException, InterruptedException, IOException, ObjectDoesNotExistException {
        Object returnParamValue;
            
           
        if (count > 1 || programCallParameter.getDataType() == ProgramCallDataType.STRUCTURE) {
            if (count > 1) {
                returnParamValue = new ArrayList<>();

                for (int i = 0; i < count; i++) {
                    ((ArrayList)returnParamValue).add(getOutputParameter(buffer, offset, programCallParameter, 1, system));
                }
            } else {
                returnParamValue = new LinkedHashMap<String, Object>(); //initialize return structure

                for (ProgramCallParameter dsElement : programCallParameter.getDataStructureElements()) {
                    ((LinkedHashMap<String, Object>)returnParamValue).put(dsElement.getParameterName(),
                                                                          getOutputParameter(buffer, offset, dsElement, dsElement.getCount(), system));
                }
            }
        } else {
            AS400DataType as400DataType = getAS400DataType(programCallParameter, system);
            returnParamValue = getOutputParameterValue(as400DataType, programCallParameter.getParameterName(), buffer, offset[0]);
            // Advancing by the type's byte length keeps the next read aligned with the same sizes
            // getParameterBufferLength reserved.
            offset[0] += as400DataType.getByteLength();
        }
        return returnParamValue;
    }
    
    /**
     * An all-zero area returns the type's default, the same value used for null input, without
     * decoding the bytes. Decoded strings lose trailing spaces and NULs. Conversion and cast
     * errors are reported with the parameter name.
     */
    private Object getOutputParameterValue(AS400DataType as400DataType, String parmName, byte[] buffer, int offset) throws AS400ProgramCallException {
        Object javaObject;
        
        if (checkAllZeros(buffer, offset, as400DataType.getByteLength())) {
            return as400DataType.getDefaultValue();
        }
        
        try {
            javaObject = as400DataType.toObject(buffer, offset);
            
            if (javaObject instanceof String ) {
                javaObject = trimRight((String)javaObject);
            } 
        } catch (IllegalArgumentException | ClassCastException e) {
            throw new AS400ProgramCallException(String.format("Parameter %s couldn't be processed. Some issue with types casting or value format appeared.",parmName), e);
        }
        return javaObject;
    }
    
    /**
     * ORs the bytes together, so any set bit leaves the result non-zero. A zero byte length checks
     * nothing and returns true.
     */
    private boolean checkAllZeros(byte[] buffer, int offset, int byteLength) {
        int sum = 0;
        for (int i=offset; i< (offset+byteLength); i++) {
            sum |= buffer[i];
        }
        return sum == 0;
    }
    
    /**
     * For each message returned by the call, appends its text, then load fetches the help text
     * from the system, then appends that help. The help is read after load because it is not
     * present before.
     */
    private String getErrorMessageFromProgram(ProgramCall pgmCall) throws AS400SecurityException, ErrorCompletingRequestException, IOException, InterruptedException, ObjectDoesNotExistException {
        StringBuilder errorMessage = new StringBuilder();
        errorMessage.append("AS400 Connector : Program Call Processor : Call error").append("\n");
        for (AS400Message em : pgmCall.getMessageList()) {
            errorMessage.append("ERROR text: ").append(em.getText()).append("\n");
            em.load();
            errorMessage.append("ERROR additional details: ").append(em.getHelp()).append("\n");
        }
        return errorMessage.toString();
    }
    
    /**
     * Removes only trailing spaces and NUL characters, so "AB \0 " becomes "AB" and a string that
     * is all blank becomes empty. Tabs and leading characters are kept.
     */
    public static String trimRight(String s) {
        int len = s.length();
 
        int i = len - 1;
        for (; i > -1; i--) {
            char c = s.charAt(i);
            if (c != ' ' && c != 0)
                break;
        }
 
        return s.substring(0, i + 1);
    }
    
    /**
     * A non-null key reads a keyed queue; a null key reads a non-keyed one. The result pairs the
     * trimmed key, or "" for non-keyed queues, with the text or field map, and is null when no
     * entry arrives within the wait time. A format error is rewrapped with a format-file prefix.
     * Any other non-I/O failure, including a field error from setDQEntry, becomes
     * AS400DataQueueReadException.
     */
    public Map.Entry<String, Object> readDataQueue(AS400 system, 
                                             String dtaq, 
                                             String library,
                                             String dtaqKey,
                                             SearchType dtaqKeySearchType,
                                             int dtaqWaitTime,
                                             boolean peek,
                                             String formatFileName,
                                             String formatFileLibrary,
                                             FileFormatAction formatAction) throws AS400DataQueueReadException, AS400TransportException, AS400FormatFileException {

        // Runs before the try, so a missing queue or library name is thrown without the read-error
        // prefix.
        validateDataQueueParams(dtaq, library);

        try {
            // The queue marker is replaced literally here, while the library uses the shared
            // constant.
            String dataQueue = IBMIDTAQNAME.replace(LIBRARY_REPLACE_TEMPLATE, library)
                                           .replace("DDDDDD", dtaq);

            if (dtaqKey != null) { // KeyedDataQueue
                return getKeyedDataQueueEntry(system, dtaqKey, dataQueue, dtaqKeySearchType, dtaqWaitTime, peek, formatFileName, formatFileLibrary, formatAction);
            }
            // NonkeyedDataQueue
            return getNonkeyedDataQueueEntry(system, dataQueue, dtaqWaitTime, peek, formatFileName, formatFileLibrary, formatAction);
        } catch (IOException e) {
            throw new AS400TransportException("AS400 Connector : Data Queue Read : Connection error", e);
        } catch (AS400FormatFileException e) {
            throw new AS400FormatFileException("AS400 Connector : Format File Error : Read error: " + e.getMessage(), e);
        } catch (Exception e) {
            throw new AS400DataQueueReadException("AS400 Connector : Data Queue Read : Read error: " + e.getMessage(), e);
        }
    }
    /**
     * Trims before checking, so a name of only spaces is rejected.
     */
    private void validateDataQueueParams(String dtaq, String library) {
        if (dtaq == null || dtaq.trim().length() < 1) {  
            throw new AS400DataQueueReadException("AS400 Connector : Data Queue Read : Queue name cannot be null or blanks");
        }
        if (library == null || library.trim().length() < 1) {
            throw new AS400DataQueueReadException("AS400 Connector : Data Queue Read : Library name cannot be null or blanks");
        }        
    }

    /**
     * The wait time is passed unchanged to the toolbox read or peek. A peek leaves the entry on
     * the queue; a read removes it.
     */
    private Map.Entry<String, Object> getNonkeyedDataQueueEntry(AS400 system, String dataQueue, 
                                                          int dtaqwaittime, boolean peek, String formatFileName,
                                                          String formatFileLibrary, FileFormatAction formatAction) throws AS400SecurityException,
            ErrorCompletingRequestException, IOException, IllegalObjectTypeException, InterruptedException,
            ObjectDoesNotExistException {
        Map.Entry<String, Object> result = null;
        DataQueue dq = new DataQueue(system, dataQueue);

        DataQueueEntry dqentry;
        if (peek) {
            dqentry = dq.peek(dtaqwaittime);
        } else {
            dqentry = dq.read(dtaqwaittime);
        }

        if (dqentry != null) {
            try {
                // A non-keyed entry is returned under an empty-string key.
                result = new AbstractMap.SimpleEntry<String, Object>("", setDQEntry(system, dqentry, formatFileName, formatFileLibrary));
            } catch (AS400FormatFileException e) {
                // A read has already taken the entry off the queue. With PLACE_BACK_INTO_QUEUE,
                // its raw bytes are written again before the error goes on; a peek left it there.
                if (!peek) {
                    resendMessageIntoDQ(system, null, 0, dataQueue, dqentry.getData(), formatAction);
                }
                throw e;
            }
        }
        return result;
    }

    /**
     * The search key is padded with spaces, or cut, to the queue's own key length before
     * searching; with a key length of 10, "K1" becomes "K1" followed by eight spaces. The search
     * type's code chooses how keys are compared.
     */
    private Map.Entry<String, Object> getKeyedDataQueueEntry(AS400 system, String dtaqKey, String dataQueue, SearchType dtaqKeySearchType,
            int dtaqwaittime, boolean peek, String formatFileName,
            String formatFileLibrary, FileFormatAction formatAction) throws AS400SecurityException,
            ErrorCompletingRequestException, IOException, IllegalObjectTypeException, InterruptedException,
            ObjectDoesNotExistException {
        Map.Entry<String, Object> result = null;
        KeyedDataQueue kd = new KeyedDataQueue(system, dataQueue);

        int keyLength = kd.getKeyLength();
        String padDtaqKey = padString(dtaqKey, keyLength);

        KeyedDataQueueEntry dqentry;
        if (peek) {
            dqentry = kd.peek(padDtaqKey, dtaqwaittime, dtaqKeySearchType.getSearchCode());
        } else {
            dqentry = kd.read(padDtaqKey, dtaqwaittime, dtaqKeySearchType.getSearchCode());
        }

        if (dqentry != null) {
            try {
                // The returned key is trimmed at both ends, so the padding added for the search
                // does not reach the caller.
                result = new AbstractMap.SimpleEntry<String, Object>(dqentry.getKeyString().trim(), setDQEntry(system, dqentry, formatFileName, formatFileLibrary));
            } catch (AS400FormatFileException e) {
                // A read entry is written back under its own key, padded to the same length; a
                // peek left it there.
                if (!peek) {
                    resendMessageIntoDQ(system, dqentry.getKeyString(), keyLength, dataQueue, dqentry.getData(), formatAction);
                }
                throw e;
            }
        }
        return result;
    }

    /**
     * Acts only for PLACE_BACK_INTO_QUEUE; with any other action, an entry that failed formatting
     * is not written back. A non-null key selects the keyed write with the given key length.
     */
    private void resendMessageIntoDQ(AS400 system, String dqKey, int keyLength, String dataQueue, byte[] dqEntryData,
            FileFormatAction fileFormatAction)
            throws AS400SecurityException, IllegalObjectTypeException, ObjectDoesNotExistException, IOException,
            InterruptedException, ErrorCompletingRequestException {
        if (fileFormatAction.equals(FileFormatAction.PLACE_BACK_INTO_QUEUE)) {
            if (dqKey != null ) {
                writeToKeyedDataQueue(system, dqKey, keyLength, dataQueue, dqEntryData);
            } else {
                writeToDataQueue(system, dataQueue, dqEntryData);
            }
        }
    }

    /**
     * Without a format file, returns the entry as text trimmed at both ends. With one, it parses
     * the entry with the cached record format; on any failure it drops the cache entry and tries
     * once more with a freshly fetched format. A second failure becomes AS400FormatFileException,
     * which lets the callers put the entry back. A failure while reading a field instead gives
     * AS400DataQueueReadException, which is not put back.
     */
    private Object setDQEntry(AS400 system, DataQueueEntry dqentry, String formatFileName, String formatFileLibrary)
            throws UnsupportedEncodingException, AS400DataQueueReadException, AS400FormatFileException {
        if (formatFileName == null || formatFileName.isEmpty()) {
            return dqentry.getString().trim();
        }
        
        // A blank library becomes *LIBL, and the cache key uses the same value.
        String processedFormatFileLibrary = prepareFormatFileLibrary(formatFileLibrary);
        
        RecordFormat recFormat;
        Record rec;
        
        try {
            recFormat = getRecordFormat(system, formatFileName, processedFormatFileLibrary);
            rec = getRecordWithReadFormat(recFormat, dqentry);
        } catch (Exception e) {
            try {
                recFormat = reloadRecordFormat(system, formatFileName, processedFormatFileLibrary);
                rec = getRecordWithReadFormat(recFormat, dqentry);
            } catch (Exception es) {
                // Logs the message of the first failure, while the thrown exception carries the
                // failure from the retry.
                logDQEntryWarn(processedFormatFileLibrary, formatFileName, e.getMessage());
                throw new AS400FormatFileException("Errors while retrieving data queue entry with external format " +
                        processedFormatFileLibrary + "/" + formatFileName + ",  message: " + es.getMessage(), es);
            }
        }
        
        LinkedHashMap<String, Object> formatValue = new LinkedHashMap<String, Object>();
        // Fields are added in the record format's order, and the map is keyed by field name.
        for (int i = 0; i < recFormat.getNumberOfFields(); i++) {
            try {
                formatValue.put(recFormat.getFieldDescription(i).getFieldName(), rec.getField(i));
            } catch (Exception e) {
                logDQEntryFieldWarn(processedFormatFileLibrary, formatFileName, recFormat.getFieldDescription(i).getFieldName(), e.getMessage());
                throw new AS400DataQueueReadException("Errors while retrieving data queue entry with external format " +
                      processedFormatFileLibrary + "/" + formatFileName + " for field "+ recFormat.getFieldDescription(i).getFieldName() + ",  message: " + e.getMessage(), e);
            }
        }
        return formatValue;
    }

    /**
     * Loads the entry's bytes into a record of the given format. If the record is shorter than the
     * entry data, the entry does not fit the format and an AS400FormatFileException is thrown,
     * which lets setDQEntry try a reloaded format. With a 50-byte format and a 60-byte entry, this
     * fails.
     */
    private Record getRecordWithReadFormat(RecordFormat recordFormat, DataQueueEntry dqEntry) throws AS400FormatFileException, UnsupportedEncodingException,
            CharConversionException {
        Record record = new Record(recordFormat);
        record.setContents(dqEntry.getData());
        if (record.getContents().length < dqEntry.getData().length) {
            throw new AS400FormatFileException("DQ Entry length is outside the range of the External Format: " + recordFormat.getName());
        }
        return record;
    }

    private void logDQEntryWarn(String processedFormatFileLibrary, String formatFileName, String exceptionMessage) {
        logger.warn("Errors while retrieving data queue entry with external format {} / {},  message: {}",processedFormatFileLibrary,formatFileName, exceptionMessage);
    }
    
    private void logDQEntryFieldWarn(String processedFormatFileLibrary, String formatFileName, String fieldName, String exceptionMessage) {
        logger.warn("Errors while retrieving data queue entry with external format {} / {} for field {},  message: {})",processedFormatFileLibrary,formatFileName,fieldName,exceptionMessage );
    }
    
    /**
     * A null or blank library means the library list, written as *LIBL.
     */
    private String prepareFormatFileLibrary(String formatFileLibrary) {
        if (formatFileLibrary == null || formatFileLibrary.trim().isEmpty()) {
            return "*LIBL";
        }
        return formatFileLibrary;
    }

    /**
     * Pads with spaces to the length, then cuts anything longer, so with 10 "ABCDEFGHIJKL" becomes
     * "ABCDEFGHIJ". A length of zero or less returns the input unchanged.
     */
    private String padString(String inputString, int stringLength) {
        String result = inputString;
        if (stringLength > 0) {
            result = Strings.padEnd(inputString, stringLength, ' ');
            if (result.length() > stringLength) {
                result = result.substring(0, stringLength);
            }
        }
        return result;
    }

    /**
     * Builds the queue path from the names without validating them. A positive entry length cuts
     * the string to that many characters before conversion, even when the string is JSON for a
     * format file. A non-null key writes to a keyed queue, with a key length of 0 meaning the
     * queue's own key length.
     */
    public void writeDataQueue(AS400 system,
                          String dtaq,
                          String library,
                          String dqEntry,
                          String dtaqKey,
                          String formatFileName, 
                          String formatFileLibrary,
                          int dqEntryLength,
                          int keyLength) throws AS400TransportException, AS400DataQueueWriteException, AS400FormatFileException {
        try {
            String dataQueue = "/QSYS.LIB/" + library + ".LIB/" + dtaq + ".DTAQ";

            String processedDqEntry = dqEntry;
            // For example, a 100-character entry with an entry length of 80 keeps its first 80
            // characters.
            if (dqEntryLength > 0 && dqEntry.length() > dqEntryLength) {
                processedDqEntry = dqEntry.substring(0, dqEntryLength);
            }

            byte[] dqEntryBytes = getDQEntryString(system, processedDqEntry, formatFileName, formatFileLibrary);

            if (dtaqKey != null) {
                writeToKeyedDataQueue(system, dtaqKey, keyLength, dataQueue, dqEntryBytes);
            } else {
                writeToDataQueue(system, dataQueue, dqEntryBytes);
            }
        } catch (ConnectionDroppedException e) {
            // Listed before the IOException clause so a dropped connection gets its own message.
            throw new AS400TransportException("AS400 Connector : Write Data Queue Processor : Connection Dropped", e);
        } catch (IOException e) {
            throw new AS400TransportException("AS400 Connector : Write Data Queue Processor : Connection error", e);
        } catch (AS400FormatFileException e) {
            // The message ends with ": " and the details stay in the cause.
            throw new AS400FormatFileException("AS400 Connector : Format File Error : Format error: ", e);
        } catch (Exception e) {
            throw new AS400DataQueueWriteException("AS400 Connector : Write Data Queue Processor : Write error " + e.getMessage(), e);
        }
    }

    private void writeToDataQueue(AS400 system, String dataQueue, byte[] dqEntryBytes) throws AS400SecurityException,
            ErrorCompletingRequestException, IOException, IllegalObjectTypeException, InterruptedException, ObjectDoesNotExistException {
        DataQueue dq = new DataQueue(system, dataQueue);
        dq.write(dqEntryBytes);
    }

    /**
     * The key is padded or cut to the given length, or to the queue's key length when 0, then
     * converted to bytes. With length 0 and a queue key length of 10, "K1" becomes ten characters
     * before conversion.
     */
    private void writeToKeyedDataQueue(AS400 system, String dtaqKey, int keyLength, String dataQueue, byte[] dqEntryBytes)
            throws AS400SecurityException, ErrorCompletingRequestException, IOException, IllegalObjectTypeException,
            InterruptedException, ObjectDoesNotExistException {
        CharConverter charConverter = new CharConverter();
        KeyedDataQueue kd = new KeyedDataQueue(system, dataQueue);
        kd.write(charConverter.stringToByteArray(padString(dtaqKey, keyLength == 0 ? kd.getKeyLength() : keyLength)), dqEntryBytes);
    }

    /**
     * Without a format file, the string is converted as it is. With one, the string must be a JSON
     * object, for example {"FLD1":"X","FLD2":5}; its values are set into a record whose contents
     * become the entry bytes. A format mismatch reloads the format and tries once more; a second
     * failure goes up to writeDataQueue.
     */
    private byte[] getDQEntryString(AS400 system, String dqentry, String formatFileName, String formatFileLibrary) throws AS400SecurityException, InterruptedException,
            IOException, AS400Exception, AS400DataQueueWriteException, AS400FormatFileException {
        byte[] dqBytes = null;
        if (formatFileName == null || formatFileName.isEmpty()) {
            CharConverter charConverter = new CharConverter();
            dqBytes = charConverter.stringToByteArray(dqentry);
        } else {
            String processedFormatFileLibrary = prepareFormatFileLibrary(formatFileLibrary);    
            
            ObjectMapper mapper = new ObjectMapper();
            Map<String,Object> dqEntryRef = null;
            try {
                // Field names in the JSON must match the record's field names exactly, because
                // values are later looked up with Map.get.
                dqEntryRef = mapper.readValue(dqentry, new TypeReference<Map<String, Object>>() {});
            } catch (Exception e) {
                throw new AS400DataQueueWriteException("Data Queue Entry must be a JSON String that serializable to Map<String, Object> when the external format is specified!", e);
            }
            
            // An error while fetching the format is not retried here; only a failure to build the
            // record triggers the reload.
            RecordFormat recFormat = getRecordFormat(system, formatFileName, processedFormatFileLibrary);
            
            Record rec;
            try {
                rec = getRecordWithWriteFormat(system, recFormat, dqEntryRef);
            } catch (AS400FormatFileException e) {
                recFormat = reloadRecordFormat(system, formatFileName, processedFormatFileLibrary);
                rec = getRecordWithWriteFormat(system, recFormat, dqEntryRef);
            }
            
            dqBytes = rec.getContents();
        }
        return dqBytes;
    }

    /**
     * Rejects a map with more keys than the format has fields. Fewer keys are allowed, and every
     * field is set, missing ones from their defaults. The key count is the only check on keys, so
     * a key with a wrong name still counts toward the limit.
     */
    private Record getRecordWithWriteFormat(AS400 system, RecordFormat recordFormat, Map<String, Object> dqEntryRef) throws AS400FormatFileException {
        if (recordFormat.getFieldDescriptions().length < dqEntryRef.size()) {
            throw new AS400FormatFileException("Data Queue Entry doesn't match External Format: " + recordFormat.getName());
        }
        
        Record record = new Record(recordFormat);
        for(FieldDescription fieldDescription : recordFormat.getFieldDescriptions()) {
            Object fieldValue = dqEntryRef.get(fieldDescription.getFieldName());
            setFieldToRecord(system, record, fieldValue, fieldDescription);
        }
        return record;
    }
    
    /**
     * Converts the value with the field's own data type through getParameterValue, and null gives
     * the default after a warning. Only AS400ProgramCallException, for example a bad date, becomes
     * AS400FormatFileException and can trigger the reload path. A NumberFormatException passes
     * through unwrapped.
     */
    private void setFieldToRecord(AS400 system, Record rec, Object fieldValue, FieldDescription fieldDesc) throws AS400FormatFileException {
        if (fieldValue==null) {
            logger.warn("Data Value is not provided for field {}; using defaults", fieldDesc.getFieldName() );
        }
        try {
            rec.setField(fieldDesc.getFieldName(), getParameterValue(system, fieldDesc.getDataType(), fieldDesc.getFieldName(), fieldValue, false));
        } catch (AS400ProgramCallException e) {
            throw new AS400FormatFileException("Invalid data value for field "+fieldDesc.getFieldName(), e);
        }
    }
    
    /**
     * On a cache miss, fetches every record format of the file from the system and keeps the
     * first. If two threads miss at once, computeIfAbsent keeps the first value stored, but each
     * caller returns the format it fetched itself. The path uses the names as given, while the
     * cache key uses trimmed names.
     */
    private RecordFormat getRecordFormat(AS400 system, String formatFileName, String formatFileLibrary) throws AS400Exception, AS400SecurityException, InterruptedException,
            IOException {
        String formatKey = formatFileLibrary.trim() + '/' + formatFileName.trim();
        RecordFormat recFormat = externalFormats.get(formatKey);
        if (recFormat == null) {
             QSYSObjectPathName filename = new QSYSObjectPathName(formatFileLibrary, formatFileName, "FILE");
             recFormat = new AS400FileRecordDescription(system, filename.getPath()).retrieveRecordFormat()[0];
             RecordFormat finalRecFormat = recFormat;
             externalFormats.computeIfAbsent(formatKey, key -> finalRecFormat);
        }
        return recFormat;
    }
    
    /**
     * Removes the cached entry before fetching, so getRecordFormat always goes back to the system
     * for a fresh format.
     */
    private RecordFormat reloadRecordFormat(AS400 system, String formatFileName, String formatFileLibrary) throws AS400SecurityException, AS400Exception, IOException,
            InterruptedException {
        logger.warn("Errors while retrieving data queue entry, attempting to reload Format File: {}", formatFileLibrary.trim() + "/" +formatFileName.trim());
        
        String formatKey = formatFileLibrary.trim() + '/' + formatFileName.trim();
        externalFormats.remove(formatKey);
        
        return getRecordFormat(system, formatFileName, formatFileLibrary);
    }
    
    /**
     * Runs one CL command. A false result gathers the system's messages into
     * AS400CommandCallException, but that exception is caught again by the general catch and
     * rewrapped with a call-error prefix. IOException becomes AS400TransportException, and a null
     * command is logged as "no command".
     */
    public void callCommand(AS400 system, String cmd) throws AS400TransportException, AS400CommandCallException {
        CommandCall command = new CommandCall(system);
        try {
            logAS400Job("Command Call Processor", cmd!=null?cmd.trim():"no command", command.getServerJob());

            if (!command.run(cmd)) {
                String errorMessage = getErrorMessageFromCommand(command);
                logger.error(errorMessage);
                throw new AS400CommandCallException(errorMessage);
            }
            
        } catch (IOException e) {
            throw new AS400TransportException("AS400 Connector : Command Call Processor : Connection error", e);
        } catch (Exception e) {
            throw new AS400CommandCallException("AS400 Connector : Command Call Processor : Call error " + e.getMessage(), e);
        }
    }

    /**
     * Builds the same message layout as getErrorMessageFromProgram: for each message, its text,
     * then load, then the help text.
     */
    private String getErrorMessageFromCommand(CommandCall command) throws AS400SecurityException, ErrorCompletingRequestException, IOException, InterruptedException, ObjectDoesNotExistException {
        StringBuilder errorMessage = new StringBuilder();
        errorMessage.append("AS400 Connector : Command Call Processor : Call error").append("\n");
        for (AS400Message em : command.getMessageList()) {
            errorMessage.append("ERROR text: ").append(em.getText()).append("\n");
            em.load();
            errorMessage.append("ERROR additional details: ").append(em.getHelp()).append("\n");
        }
        return errorMessage.toString();
    }

    /**
     * Any failure while reading the job's number, user or name is logged at debug level instead of
     * being thrown. The arguments are evaluated before the logger checks its level, so the job
     * attributes are read even when debug output is off.
     */
    private void logAS400Job(String processorDesc, String processorDetails, Job job) {
        try {
            logger.debug("{} : Details : {} : Job {} / {} / {}", processorDesc, processorDetails, job.getNumber(), job.getUser(), job.getName());
         } catch (Exception e) {
            logger.debug("AS400 Connector : {} : Error printing job attributes: {}", processorDesc, e);
         }
    }
}
