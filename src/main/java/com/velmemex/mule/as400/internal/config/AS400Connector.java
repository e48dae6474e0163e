package com.velmemex.mule.as400.internal.config;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.as400.access.AS400;
import com.velmemex.mule.as400.api.enums.FileFormatAction;
import com.velmemex.mule.as400.api.enums.LibraryListMode;
import com.velmemex.mule.as400.api.enums.SearchType;
import com.velmemex.mule.as400.api.parms.ProgramCallParameter;
import com.velmemex.mule.as400.internal.connection.AS400Connection;
import com.velmemex.mule.as400.internal.error.exception.AS400TransportException;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AS400 client
 */
public class AS400Connector {

    private static final Logger logger = LoggerFactory.getLogger(AS400Connector.class);

    /**
     * Must be set through setConnectionStrategy before any processor method runs. Each of them
     * dereferences it without a null check.
     */
    private AS400Connection connectionStrategy;

    private final IBMiClient iClient = new IBMiClient();

    /**
     * Execute remote AS400 program
     *
     * @param programName Program to call on AS400 system
     * @param programLibrary Library where the program is located
     * @param procedureName The name of the procedure in case of a service program
     * @param libraryList The list of the libraries to be used for this call
     * @param libraryListMode If library list is used, it specifies where it has to be started from
     * @param procedureReturnsValue Flag to indicate whether procedure returns a value
     * @param callTimeout Program call timeout
     * @param parameters Data to pass to AS400
     * @return Map with program result
     * @throws Exception Exception
     */
    public Map<String, Object> programCallProcessor(String programName,
                                                    String programLibrary,
                                                    String procedureName,
                                                    String libraryList,
                                                    LibraryListMode libraryListMode,
                                                    boolean resetLibraryList,
                                                    boolean procedureReturnsValue,
                                                    boolean threadSafe,
                                                    long callTimeout,
                                                    List<ProgramCallParameter> parameters) throws Exception {

        // If the loop runs zero times, this empty map is returned; that happens when the retry
        // count is below zero. A successful call replaces the map with the client's result.
        Map<String, Object> returnParms = new LinkedHashMap<>();

        // Guarded so the parameters are serialized to JSON only when debug logging is on.
        if (logger.isDebugEnabled())
            logger.debug("AS400 Connector : Program Call : calling {} / {} / {}; parameters: {}", programLibrary, programName, procedureName, convertToJSON(parameters));

        // Makes up to connectionRetries + 1 attempts, so 3 retries give 4 tries. Only
        // AS400TransportException is caught and retried; any other exception leaves at once.
        for (int retries = 0; retries < connectionStrategy.getConnectionRetries() +1; ++retries)
            try {
                // A not-connected result is thrown as AS400TransportException, so it is retried
                // like any other transport failure.
                if (connectionStrategy.validateOrReconnect(connectionStrategy.getConnectionRetries(), connectionStrategy.getReconnectionPeriod(), "Program Call Processor").isConnected()) {
                    returnParms = iClient.callProgram(connectionStrategy.getSystem(),
                                                      programName,
                                                      programLibrary,
                                                      libraryList,
                                                      libraryListMode,
                                                      resetLibraryList,
                                                      procedureName,
                                                      procedureReturnsValue,
                                                      callTimeout,
                                                      parameters,
                                                      threadSafe);

                    if (logger.isDebugEnabled())
                        logger.debug("AS400 Connector : Program Call : received {}", convertToJSON(returnParms));

                } else {
                    throw new AS400TransportException("AS400 Connector : Program Call Processor : Connection to " +
                        connectionStrategy.getEndpoint() + " cannot be established", null);
                }

                // Reached only after a successful call. A transport exception skips it, and the
                // loop moves on to the next attempt.
                break;
            } catch (AS400TransportException te) {
                processAS400TransportException(retries, te, "Program");
            }
        return returnParms;
    }

    /**
     * Used only for debug output. Null fields are omitted, and a serialization exception is logged
     * and replaced by a fixed message, so logging does not abort the call.
     */
    private String convertToJSON(Object o){
        String returnString;

        try {
            ObjectMapper mapper = new ObjectMapper()
                .setSerializationInclusion(JsonInclude.Include.NON_NULL);

            returnString = mapper.writeValueAsString(o);
        } catch (Exception e){
            logger.warn("Exceptions while converting object to JSON", e);
            returnString = "Exceptions while converting object to JSON";
        }

        return returnString;
    }

    /**
     * retries is zero-based. Below the configured count it logs "retry retries+1 of N", drops the
     * connection and reconnects; otherwise it rethrows the original exception. With N = 2,
     * attempts 0 and 1 reconnect and attempt 2 rethrows.
     */
    private void processAS400TransportException(int retries, AS400TransportException te, String type) throws Exception {

        if (retries < connectionStrategy.getConnectionRetries()) {

            if (logger.isWarnEnabled())
                logger.warn(String.format("AS400 Connector : %s Call Processor : Connection error, retry %s of %s", type, retries + 1, connectionStrategy.getConnectionRetries()));

            // Drops the failed connection before asking validateOrReconnect for a usable one.
            connectionStrategy.disconnect();
            connectionStrategy.validateOrReconnect(connectionStrategy.getConnectionRetries(), connectionStrategy.getReconnectionPeriod(), String.format("%s Call Processor", type));

        } else
            throw te;
    }

    /**
     * Read single message from AS400 data queue
     * @param dtaq Data queue name
     * @param library Data queue library
     * @param dtaqKey Key to read a message from the data queue
     * @param dtaqKeySearchType The search type if a key is used
     * @param dtaqwaittime Data queue read timeout
     * @param peek Flag to indicate whether to read or peek the queue
     * @param formatFileName Contains the data type definitions
     * @param formatFileLibrary The library of the Format File
     * @param formatAction Select whether to discard the data or place it back into the queue in case of connection error
     * @return Map with data queue result
     */
    public Map.Entry<String, Object> readDataQueueProcessor(String dtaq, String library, String dtaqKey, SearchType dtaqKeySearchType, int dtaqwaittime, boolean peek, String formatFileName, String formatFileLibrary, FileFormatAction formatAction) throws Exception {
        Map.Entry<String, Object> result = null;

        if (logger.isDebugEnabled()){
            // Calling toString on a null search type would throw, so null is logged as the text
            // "null".
            String searchType = (dtaqKeySearchType == null) ? "null" : dtaqKeySearchType.toString();
            logger.debug("AS400 Connector : Data Queue Reader : Prepare reading from {} / {} with key= {}, key search type= {}, peek flag= {}, format file= {} / {}", library, dtaq, dtaqKey, searchType, peek, formatFileLibrary, formatFileName);
        }

        // Unlike program and command calls, there is no retry loop here. One failed connection
        // check throws at once, and any client exception propagates unchanged.
        if (connectionStrategy.validateOrReconnect(connectionStrategy.getConnectionRetries(), connectionStrategy.getReconnectionPeriod(), "Read Data Queue Processor").isConnected()) {
            AS400 system = connectionStrategy.getSystem();

            result = iClient.readDataQueue(system, dtaq, library, dtaqKey, dtaqKeySearchType, dtaqwaittime, peek, formatFileName, formatFileLibrary, formatAction);

            if (logger.isDebugEnabled()){
                // The result, its key and its value may each be null. Each is rendered as "null"
                // so the debug line cannot throw.
                String key = (result != null && result.getKey() != null) ? result.getKey() : "null";
                String value = (result != null && result.getValue() != null) ? result.getValue().toString() : "null";
                logger.debug("AS400 Connector : Data Queue Listener : Received DQ key {} and value {}", key, value);
            }
        } else {
            throw new AS400TransportException("AS400 Connector : Read Data Queue Processor : Connection to " +
                connectionStrategy.getEndpoint() + " cannot be established", null);
        }

        return result;
    }

    /**
     * Write single message to AS400 data queue
     * @param dtaq Data queue name
     * @param library Data queue library
     * @param dqEntry String entry for data queue. Byte array is not supported
     * @param dtaqKey Key to write the message with
     * @param formatFileName Contains the data type definitions
     * @param formatFileLibrary The library of the Format File
     * @param dqEntryLength Data queue entry length
     * @param dqKeyLength Key length if written to data queue
     */
    public void writeDataQueue(String dtaq, String library, String dqEntry, String dtaqKey, String formatFileName, String formatFileLibrary, int dqEntryLength, int dqKeyLength) throws Exception {
        // The argument order follows the placeholders: key length is logged before entry length,
        // the reverse of the parameter order.
        logger.debug("AS400 Connector : Data Queue Writer : {} / {} key= {}, entry= {}, format file= {} / {}, keyLength= {}, dqEntryLength= {}", library,
                                                                                                                                                   dtaq,
                                                                                                                                                   dtaqKey,
                                                                                                                                                   dqEntry,
                                                                                                                                                   formatFileLibrary,
                                                                                                                                                   formatFileName,
                                                                                                                                                   dqKeyLength ,
                                                                                                                                                   dqEntryLength);


        // Single attempt with no retry. A failed connection check throws AS400TransportException.
        if (connectionStrategy.validateOrReconnect(connectionStrategy.getConnectionRetries(), connectionStrategy.getReconnectionPeriod(), "Write Data Queue Processor").isConnected()) {
            AS400 system = connectionStrategy.getSystem();
            iClient.writeDataQueue(system, dtaq, library, dqEntry, dtaqKey, formatFileName, formatFileLibrary, dqEntryLength, dqKeyLength);
            logger.debug("Successfully placed a message to data queue");
        } else {
            throw new AS400TransportException("AS400 Connector : Write Data Queue Processor : Connection to " +
                connectionStrategy.getEndpoint() + " cannot be established", null);
        }
    }

    /**
     * Executes a CL command on AS400 system
     *
     * @param cmd The command to run
     */
    public void commandCall(String cmd) throws Exception {
        logger.debug("AS400 Connector : Command Call : calling {}", cmd);
        // Same attempt scheme as programCallProcessor: connectionRetries + 1 tries, and only
        // transport exceptions are retried.
        for (int retries = 0; retries < connectionStrategy.getConnectionRetries() + 1; ++retries)
            try {
                if (connectionStrategy.validateOrReconnect(connectionStrategy.getConnectionRetries(), connectionStrategy.getReconnectionPeriod(), "Command Call Processor").isConnected()) {
                    iClient.callCommand(connectionStrategy.getSystem(), cmd);
                    logger.debug("Command call completed normally");
                } else {
                    throw new AS400TransportException("AS400 Connector : Command Call Processor : Connection to " +
                        connectionStrategy.getEndpoint() + " cannot be established", null);
                }
                // Skipped when a transport exception is thrown, so the loop continues with the
                // next attempt.
                break;
            } catch (AS400TransportException te) {
                processAS400TransportException(retries, te, "Command");
            }
    }

    public AS400Connection getConnectionStrategy() {
        return connectionStrategy;
    }

    public void setConnectionStrategy(AS400Connection connectionStrategy) {
        this.connectionStrategy = connectionStrategy;
    }

}
