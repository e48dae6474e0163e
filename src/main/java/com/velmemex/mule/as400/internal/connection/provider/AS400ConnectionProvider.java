/*
 * Supplies pooled AS400 connections to the Mule runtime from the parameters Mule injects into the
 * fields below. Mule calls initialise once before use; it rejects a TLS context on an insecure
 * connection and initialises the context otherwise. Each connect builds a fresh AS400Connection,
 * converts the three value-and-unit pairs into the milliseconds or seconds it expects, and turns
 * any failure into a ConnectionException. The pool then calls validate to check connections, which
 * pass only while isConnected reports true, and disconnect to close them.
 */
package com.velmemex.mule.as400.internal.connection.provider;

import com.velmemex.mule.as400.api.enums.LibraryListMode;
import com.velmemex.mule.as400.internal.connection.AS400Connection;

import java.util.concurrent.TimeUnit;

import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.connection.ConnectionValidationResult;
import org.mule.runtime.api.connection.PoolingConnectionProvider;
import org.mule.runtime.api.i18n.I18nMessageFactory;
import org.mule.runtime.api.lifecycle.Initialisable;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.api.meta.ExpressionSupport;
import org.mule.runtime.api.tls.TlsContextFactory;
import org.mule.runtime.core.api.lifecycle.LifecycleUtils;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.Expression;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Example;
import org.mule.runtime.extension.api.annotation.param.display.Password;
import org.mule.runtime.extension.api.annotation.param.display.Placement;
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class defines a connection provider that tells mule the necessary
 * details for creating an As400 connection. An software instance of {@link AS400Connection}
 */
@Alias("config")
public class AS400ConnectionProvider implements PoolingConnectionProvider<AS400Connection>, Initialisable {


    /**
     * Used only by validate, to log exceptions thrown while checking a connection.
     */
    private static final Logger logger = LoggerFactory.getLogger(AS400ConnectionProvider.class);

    /**
     * Shared by both failure paths of validate, so the pool sees the same message whether the
     * connection reported itself closed or threw.
     */
    private static final String NOT_VALID_CONNECTION_MESSAGE = "Connection is no longer valid";

    @Parameter
    @DisplayName("URL")
    @Example("as400.endpoint.url")
    public String endpoint;

    @Parameter
    @DisplayName("UserID")
    public String userid;

    @Parameter
    @DisplayName("Password")
    @Password
    public String password;

    /**
     * Optional, so it may be null; connect passes it on unchanged.
     */
    @Parameter
    @Optional
    @DisplayName("IASP")
    public String IASP;

    /**
     * Passed to the connection as one comma-separated string; splitting and placement are left to
     * AS400Connection together with libraryListMode.
     */
    @Parameter
    @Optional
    @DisplayName("LibraryList")
    @Summary("List of libraries, in addition to the library list associated with this user id. " +
            "The libraries must be separated with comma and will be added to the top of the library list ")
    @Example("LIB1,LIB2,LIB3")
    public String libraryList;

    @Parameter
    @Optional(defaultValue = "ADD_FIRST")
    @DisplayName("Library List Mode")
    @Summary("Mode of adding user libraries")
    public LibraryListMode libraryListMode;

    @Parameter
    @Optional(defaultValue = "false")
    @DisplayName("AS400 Job Trace")
    @Summary("Include AS400 Job Trace Info To Output Message")
    public boolean jobTrace;

    /**
     * Private, unlike most parameters, and the only one with a setter as well as a getter.
     */
    @Parameter
    @Optional(defaultValue = "as400-license.lic")
    @DisplayName("License Url")
    @Summary("Url to license file location")
    private String licenseUrl;

    /**
     * Must be true whenever tlsConfiguration is set, or initialise fails.
     */
    @Parameter
    @Optional(defaultValue = "false")
    @DisplayName("Secure Connection")
    @Summary("Enable secure connection with AS400 over encrypted channel. Refer to https://vendor.example/securely-connect-mule-to-ibm-i-as400/")
    public boolean secureConnection;

    /**
     * Read in soTimeoutUnit and converted by connect; the default -1 with MILLISECONDS reaches the
     * connection as -1.
     */
    @Parameter
    @Optional(defaultValue = "-1")
    @DisplayName("Socket Timeout")
    @Summary("Socket Timeout, ms. Default value of -1 means the default JVM SO_TIMEOUT will be used")
    int soTimeout;

    @Parameter
    @Optional(defaultValue = "MILLISECONDS")
    @DisplayName("Time unit to be used for Socket Timeout")
    @Summary("Socket Timeout time unit")
    public TimeUnit soTimeoutUnit;


    @Parameter
    @Optional(defaultValue = "3")
    @DisplayName("Connection Retries")
    @Summary("Number of times to retry establishing the connection internally before " +
            "throwing an exception and passing back to Mulesoft connection manager")
    int connectionRetries;

    /**
     * Read in reconnectionPeriodUnit; the default 60000 MILLISECONDS becomes 60000 ms, and 60 with
     * SECONDS gives the same 60000.
     */
    @Parameter
    @Optional(defaultValue = "60000")
    @DisplayName("Reconnection Period")
    @Summary("Time between internal reconnection retries, ms")
    int reconnectionPeriod;

    @Parameter
    @Optional(defaultValue = "MILLISECONDS")
    @DisplayName("Time unit to be used for Reconnection Period")
    @Summary("Reconnection Period time unit")
    public TimeUnit reconnectionPeriodUnit;

	/**
	 * Read in connectionTTLUnit and converted to whole seconds by connect; the default 0 reaches
	 * the connection as 0.
	 */
	@Parameter
    @DisplayName("Connection Time To Live")
    @Summary("Max time (seconds) that the connection can be used")
    @Optional(defaultValue = "0")
	int connectionTTL;

    @Parameter
    @Optional(defaultValue = "SECONDS")
    @DisplayName("Time unit to be used for Connection Time To Live")
    @Summary("Reconnection Period time unit")
    public TimeUnit connectionTTLUnit;

    /**
     * Optional and not expression-capable; when present it is initialised by initialise and handed
     * to every connection.
     */
    @Parameter
    @Optional
    @Placement(tab = "Security")
    @DisplayName("TLS Configuration")
    @Expression(ExpressionSupport.NOT_SUPPORTED)
    @Summary("TLS/SSL Configuration to be able to create Secure and Encrypted AS400 Connections")
    private TlsContextFactory tlsConfiguration;

    /**
     * Called by the pool for each new connection; every call builds a separate AS400Connection
     * from the current field values.
     */
    public AS400Connection connect() throws ConnectionException {
        // Converted into locals so repeated pool connects don't convert the configured values again
        int soTimeoutMillis = (int) soTimeoutUnit.toMillis(soTimeout);
        int reconnectionPeriodMillis = (int) reconnectionPeriodUnit.toMillis(reconnectionPeriod);
        // toSeconds truncates toward zero, so 1500 MILLISECONDS becomes 1 second and 999
        // MILLISECONDS becomes 0.
        int connectionTTLSeconds = (int) connectionTTLUnit.toSeconds(connectionTTL);
        AS400Connection connectionClient = new AS400Connection();
        try {
            // Arguments are positional and must follow this order; the timeout, period and TTL go
            // as the converted locals, not through the getters, which return raw values.
            connectionClient.connect(this.getEndpoint(),
                    this.getUserid(),
                    this.getPassword(),
                    this.getIASP(),
                    this.getLibraryList(),
                    this.getLibraryListMode(),
                    this.getJobTrace(),
                    this.getLicenseUrl(),
                    this.getSecureConnection(),
                    soTimeoutMillis,
                    this.getConnectionRetries(),
                    reconnectionPeriodMillis,
                    connectionTTLSeconds,
                    this.getTlsConfiguration());

            return connectionClient;
        } catch (Exception e) {
            // Any exception, checked or not, is wrapped with its own message and kept as the
            // cause, so the pool sees a connection failure.
            throw new ConnectionException(e.getMessage(), e);
        }
    }

    public String getEndpoint() {
        return endpoint;
    }

    public String getUserid() {
        return userid;
    }

    public String getPassword() {
        return password;
    }

    public String getIASP() {
        return IASP;
    }

    public String getLibraryList() {
        return libraryList;
    }

    public boolean getJobTrace() {
        return jobTrace;
    }

    public boolean getSecureConnection(){
        return secureConnection;
    }

    /**
     * Returns the raw value in soTimeoutUnit, not milliseconds.
     */
    public int getSoTimeout() {
        return soTimeout;
    }

    public int getConnectionRetries() {
        return connectionRetries;
    }

    /**
     * Raw value in connectionTTLUnit; connect converts the field itself to seconds.
     */
    public int getConnectionTTL() {
        return connectionTTL;
    }

    public LibraryListMode getLibraryListMode() {
        return libraryListMode;
    }

    /**
     * Raw value in reconnectionPeriodUnit, not the milliseconds passed to the connection.
     */
    public int getReconnectionPeriod() {
        return reconnectionPeriod;
    }

    public TlsContextFactory getTlsConfiguration() {
        return tlsConfiguration;
    }


    public String getLicenseUrl() {
        return licenseUrl;
    }

    public void setLicenseUrl(String licenseUrl) {
        this.licenseUrl = licenseUrl;
    }

    /**
     * Delegates closing entirely to the connection.
     */
    public void disconnect(AS400Connection connection) {
        connection.disconnect();
    }

    /**
     * Succeeds only when isConnected returns true; a false result and a thrown exception both give
     * a failure, so the pool can discard the connection.
     */
    public ConnectionValidationResult validate(AS400Connection connection) {
        try {
            if(connection.isConnected()) {
                return ConnectionValidationResult.success();
            }
            // A fresh exception is built here because no real cause exists when the connection
            // simply reports itself closed.
            return ConnectionValidationResult.failure(NOT_VALID_CONNECTION_MESSAGE, new Exception(NOT_VALID_CONNECTION_MESSAGE));
        } catch (Exception e) {
            // The exception is logged and swallowed so validation returns a result instead of
            // throwing.
            logger.warn("Error while validating the connection", e);
            return ConnectionValidationResult.failure(NOT_VALID_CONNECTION_MESSAGE, e);
        }
    }
    /**
     * Three cases: TLS without secureConnection throws; TLS with secureConnection initialises the
     * context; no TLS does nothing, whatever secureConnection is.
     */
    public void initialise() throws InitialisationException{
        if(!secureConnection && tlsConfiguration!=null){
            throw new InitialisationException(I18nMessageFactory.createStaticMessage("TLS Context cannot be configured for " +
                    "insecure connection, when using tls:context you must set attribute secureConnection=\"true\""), this);
        }else if(secureConnection && tlsConfiguration!=null){
            // Initialise the TLS configuration
            LifecycleUtils.initialiseIfNeeded(tlsConfiguration);
        }
       }
}
