/*
 * Opens and keeps alive a sign-on to an IBM i server through the com.ibm.as400.access library, and
 * gates it on a license check. The public connect stores every setting in fields, then calls
 * validateOrReconnect. That method probes the link with isConnected and loops over tryToReconnect,
 * which runs disconnect and then the private connect, until it succeeds or the retries run out.
 * Only then does it check the license. The private connect builds a plain or secure AS400,
 * optionally installs a process-wide SSLContext, and then sets up the server job. getSystem hands
 * out the shared system field and rebuilds it when the idle TTL has passed.
 */
package com.velmemex.mule.as400.internal.connection;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400SecurityException;
import com.ibm.as400.access.CommandCall;
import com.ibm.as400.access.ErrorCompletingRequestException;
import com.ibm.as400.access.Job;
import com.ibm.as400.access.ObjectDoesNotExistException;
import com.ibm.as400.access.SecureAS400;
import com.ibm.as400.access.SocketProperties;
import com.ibm.as400.access.SystemValue;
import com.velmemex.mule.as400.api.attributes.jobtrace.JobDetails;
import com.velmemex.mule.as400.api.attributes.jobtrace.JobMetadata;
import com.velmemex.mule.as400.api.enums.ConnectionStatusEnum;
import com.velmemex.mule.as400.api.enums.LibraryListMode;
import com.velmemex.mule.as400.internal.config.ConnectStatus;
import com.velmemex.mule.as400.internal.error.exception.AS400LicenseException;
import com.velmemex.mule.as400.internal.error.exception.AS400TransportException;
import com.velmemex.mule.as400.license.CustomLicenseUtils;
import com.velmemex.mule.as400.license.LicenseUtil;

import java.beans.PropertyVetoException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.io.IOUtils;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.tls.TlsContextFactory;
import org.mule.runtime.api.tls.TlsContextKeyStoreConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AS400Connection
{
    private static final Logger logger = LoggerFactory.getLogger(AS400Connection.class);
    /**
     * Set once, when the class is initialized, and shared by every instance; the license grace
     * window in validateLicense is measured from it.
     */
    private static final Instant loadTime = Instant.now();

    /**
     * Null while disconnected. It is replaced on each private connect and cleared by disconnect,
     * so callers must not hold on to an old reference across a reconnect.
     */
    private AS400 system;
    private String endpoint;
    private String userid;
    private String password;
    /**
     * Comma-separated library names; null leaves the job's library list as it is.
     */
    private String libraryList;
    private LibraryListMode libraryListMode;
    private String licenseUrl;
    /**
     * Null or blank skips setIASPGroup.
     */
    private String IASP;

    //If soTimeout > 0, set SO_TIMEOUT on socket to this value
    private int soTimeout;

    //Number of retries before reporting a connection failure
    private int connectionRetries;

    //Period to wait between connection retries
    private int reconnectionPeriod;

    //Time to live for AS400 connection
    private int connectionTTL;

    /**
     * Once true it stays true for this instance, so later checks skip revalidation, although the
     * license source is still read on every check.
     */
    private boolean validLicense = false;
    private boolean jobTrace;
    private boolean secureConnection;

    //Last connection failed
    private boolean lastConnectionFailed = false;

    /**
     * Null until the first getSystem call and refreshed on each one, so connectionTTL counts idle
     * time since the last hand-out, not time since connect.
     */
    private Instant lastConnectionUse;

    /**
     * Read only when secureConnection is true; when it is null, SecureAS400 falls back on the
     * JVM's own trust settings.
     */
    private TlsContextFactory tlsConfiguration;

    /**
     * All settings are stored before the first attempt because the private connect reads only
     * fields. reconnectionPeriod is passed on as the wait between attempts, in milliseconds. Any
     * failure, including a license rejection or the final ConnectionException, is rewrapped in
     * AS400TransportException with the same message.
     */
    public void connect(String endpoint, String userid, String password, String IASP, String libraryList, LibraryListMode libraryListMode, boolean jobTrace, String licenseUrl, boolean secureConnection,
                        int soTimeout, int connectionRetries, int reconnectionPeriod, int connectionTTL, TlsContextFactory tlsConfiguration)
            throws AS400TransportException {
        try {
            setConnectionTTL(connectionTTL);
            setConnectionRetries(connectionRetries);
            setReconnectionPeriod(reconnectionPeriod);
            setSoTimeout(soTimeout);
            setEndpoint(endpoint);
            setUserID(userid);
            setPwd(password);
            setIASP(IASP);
            setLibraryList(libraryList);
            setLibraryListMode(libraryListMode);
            setJobTrace(jobTrace);
            setLicenseUrl(licenseUrl);
            setSecuredConnection(secureConnection);
            setTlsConfiguration(tlsConfiguration);

            // If this instance already holds a live system, isConnected succeeds and no new
            // sign-on happens; the returned ConnectStatus is discarded.
            validateOrReconnect(connectionRetries, reconnectionPeriod, "AS400 Transport");
        }
        catch (Exception e)
        {
            throw new AS400TransportException(e.getMessage(), e);
        }
    }


    /**
     * Each exception here propagates to tryToReconnect, so lastConnectionFailed is reset only
     * after every step, including the library list commands, has succeeded.
     */
    private void connect()
            throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException, KeyManagementException, UnrecoverableKeyException, AS400SecurityException, PropertyVetoException, InterruptedException, ErrorCompletingRequestException
    {
        if (secureConnection)
        {
            if (tlsConfiguration == null)
            {
                logger.warn("TLS Context is not configured for a secure connection. Please make sure to set tls:context or configure the fully qualified path to the truststore using JVM parameters");
            } else
            {
                // The insecure flag is only warned about: the trust manager built in
                // configureSSLContext still checks every server chain.
                if (tlsConfiguration.getTrustStoreConfiguration() != null && tlsConfiguration.getTrustStoreConfiguration().isInsecure())
                {
                    logger.warn("Certificate validations will be performed, despite the fact that TLS context  trust store set as insecure");
                }
                if (shouldUseSSL())
                {
                    configureSSLContext();
                }
            }
            // SecureAS400 uses whatever default SSLContext is in place, which is why
            // configureSSLContext runs before it is created.
            system = new SecureAS400(endpoint, userid, password);
        }
        else
        {
            system = new AS400(endpoint, userid, password);
        }

        // Without a GUI, sign-on problems surface as exceptions rather than prompts.
        system.setGuiAvailable(false);

        // Keep-alive is always on; SO_TIMEOUT is set only for positive values, so zero or a
        // negative value leaves the socket default.
        SocketProperties sp = new SocketProperties();
        sp.setKeepAlive(true);
        if (soTimeout > 0)
        {
            sp.setSoTimeout(soTimeout);
        }
        system.setSocketProperties(sp);

        // Throws on bad credentials or an unreachable host, ending this attempt before any command
        // is run.
        system.validateSignon();

        CommandCall command = new CommandCall(system);
        // The CCSID is aligned before any further command so that later command text and replies
        // use the job's CCSID.
        setCCSID(command);

        changeJobMessageToAutoReply(command);
        setLastConnectionFailed(false);
    }

    /**
     * Despite its name, this also applies the IASP and the library list. A failing CHGJOB is only
     * logged at debug level, but a failing library list command propagates and fails the connect.
     */
    private void changeJobMessageToAutoReply(CommandCall command
                                            ) throws PropertyVetoException, AS400SecurityException, IOException, InterruptedException, ErrorCompletingRequestException
    {
        try
        {
            // With *DFT, inquiry messages in the server job get their default reply instead of
            // waiting for an answer.
            command.run("QSYS/CHGJOB INQMSGRPY(*DFT)");
        }
        catch (Exception e)
        {
            logger.debug("Warning: Could not execute CHGJOB INQMSGRPY(*DFT)! ", e);
        }

        if (IASP != null && !"".equals(IASP.trim())) {
            system.setIASPGroup(IASP);
        }

        if (libraryList != null)
        {
            setLibraryListWithMode(libraryList, libraryListMode, command);
        }
        else
        {
            // A library list command that changes nothing, so each connect still sends one command
            // and fails if the command service cannot run it.
            command.run("QSYS/CHGLIBL LIBL(*SAME) CURLIB(*SAME)");
        }
    }

    /**
     * libraryListMode must be non-null. Names are split on commas with any surrounding whitespace,
     * so "LIBA , LIBB" gives LIBA and LIBB. ADD_FIRST adds each one at the default first position,
     * so LIBB ends up ahead of LIBA, while ADD_LAST keeps LIBA ahead of LIBB. REPLACE sends
     * "CHGLIBL LIBL(LIBA LIBB)". Any other mode sends nothing.
     */
    public void setLibraryListWithMode(String libraryList, LibraryListMode libraryListMode, CommandCall command) throws PropertyVetoException, AS400SecurityException, IOException, InterruptedException, ErrorCompletingRequestException
    {
        String[] libs = libraryList.split("\\s*,\\s*");
        if (libraryListMode.equals(LibraryListMode.ADD_FIRST))
        {
            for (String lib : libs)
            {
                command.run("ADDLIBLE LIB(" + lib + ")");
            }
        }
        else if (libraryListMode.equals(LibraryListMode.ADD_LAST))
        {
            for (String lib : libs)
            {
                command.run("ADDLIBLE LIB(" + lib + ") POSITION(*LAST)");
            }
        }
        else if (libraryListMode.equals(LibraryListMode.REPLACE))
        {
            command.run("CHGLIBL LIBL(" + String.join( " " , libs ) + ")");
        }
    }

    /**
     * Compares the CCSID held by the AS400 object with the server job's. On a mismatch it resets
     * all services before adopting the job's value, so the next command reconnects with it. Any
     * error is only logged, and the connection keeps its previous CCSID.
     */
    private void setCCSID(CommandCall command)
    {
        try
        {
            int jobCCSID = command.getServerJob().getCodedCharacterSetID();
            if (system.getCcsid() != jobCCSID)
            {
                system.resetAllServices();
                system.setCcsid(jobCCSID);
            }
        }
        catch (Exception e)
        {
            logger.warn("Warning: could not set CCSID! ", e);
        }
    }

    /**
     * Returns null when jobTrace is off. Otherwise it builds one JobMetadata, with the initial
     * thread's call stack, for each job the server reports for the given AS400 service constant.
     */
    public JobDetails buildJobTrace(int service) throws AS400SecurityException, ObjectDoesNotExistException, IOException, InterruptedException, ErrorCompletingRequestException {
        List<JobMetadata> jobMetadataList = new ArrayList<>();
        if (!jobTrace) {
            return null;
        }

        Job[] systemJobs = system.getJobs(service);
        for ( Job job : systemJobs ){
            JobMetadata newJobMetadata = JobMetadata.builder()
                    .jobName(job.getName())
                    .user(job.getUser())
                    .jobNumber(job.getNumber())
                    .subSystem(job.getSubsystem())
                    .currentLibrary(job.getCurrentLibrary())
                    .systemLibraryList(job.getSystemLibraryList())
                    .userLibraryList(job.getUserLibraryList())
                    .CCSID(job.getCodedCharacterSetID())
                    .callStack(job.getCallStack(Job.INITIAL_THREAD))
                    .build();
            jobMetadataList.add(newJobMetadata);
        }
        return new JobDetails(jobMetadataList);
    }

    /**
     * The license text is read on every call. A "# AS400" marker selects the custom format,
     * checked against the bundled public key. Any other text, including the empty string returned
     * on a read failure, goes to LicenseUtil. Both checks are bound to the server serial number.
     * Without a valid license, a check 10 minutes after class load returns true with a warning,
     * while one at 16 minutes returns false.
     */
    private boolean validateLicense(AS400 as400, String licenseUrl){
        String licenseData = getLicenseData(licenseUrl);
        if(!validLicense) {
            if(licenseData.contains("# AS400")){
                validLicense = CustomLicenseUtils.validateCustomLicense(getPublicKeyData("license-public-key.property"), licenseData, getSerialNo(as400));
            }else {
                validLicense = LicenseUtil.validateLicense(getSerialNo(as400), licenseData);
            }
        }

        boolean allowToConnect;
        if (validLicense) {
            allowToConnect = true;
        } else if (loadTime.plus(Duration.ofMinutes(15)).isAfter(Instant.now())) {
            //without a valid license, connections are allowed for 15 minutes after class load
            allowToConnect = true;
            logger.warn("Invalid or missing AS400 Connector license - limited connectivity allowed. Contact Example Vendor at licensing@vendor.example to obtain the license");
        } else {
            allowToConnect = false;
            logger.error("Invalid or missing AS400 Connector license. Contact Example Vendor at licensing@vendor.example to obtain the license");
        }

        return allowToConnect;
    }

    /**
     * True only when a TLS context exists and has a key store or a trust store.
     */
    private boolean shouldUseSSL()
    {
        return tlsConfiguration != null
                && (tlsConfiguration.isKeyStoreConfigured() || tlsConfiguration.isTrustStoreConfigured());
    }

    /**
     * Builds a trust manager that accepts a server chain if either the configured trust store or
     * the JVM default accepts it. It pairs this with the key store's keys and installs the result
     * as the JVM default.
     */
    private void configureSSLContext() throws NoSuchAlgorithmException, KeyStoreException, CertificateException, IOException, KeyManagementException, UnrecoverableKeyException
    {
        // Get the default X509TrustManager
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory use the JVM's default trust anchors.
        tmf.init((KeyStore) null);

        X509TrustManager defaultTm = null;
        for (TrustManager tm : tmf.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
                defaultTm = (X509TrustManager) tm;
                break;
            }
        }

        // Apply extra trusted certificates from custom trustStore; without one, the JVM default
        // trust store stands in for it
        KeyStore myTrustStore = null;
        if (tlsConfiguration.isTrustStoreConfigured()) {
            try (FileInputStream myKeys =
                         new FileInputStream(tlsConfiguration.getTrustStoreConfiguration().getPath())) {
                // The trust store is always loaded with the platform default keystore type,
                // whatever type is configured, whereas the key store below uses its configured
                // type.
                myTrustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                myTrustStore.load(myKeys, tlsConfiguration.getTrustStoreConfiguration().getPassword().toCharArray());
            }
        }

        tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(myTrustStore);

        X509TrustManager myTm = null;
        for (TrustManager tm : tmf.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
                myTm = (X509TrustManager) tm;
                break;
            }
        }

        // Create custom TrustManager that combines both
        final X509TrustManager finalDefaultTm = defaultTm;
        final X509TrustManager finalMyTm = myTm;
        // Only the JVM default's issuers are advertised, and client chains are checked against the
        // default alone.
        X509TrustManager customTm = new X509TrustManager() {
            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return finalDefaultTm.getAcceptedIssuers();
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                // The custom store is tried first; its rejection is logged at error level before
                // the default gets a chance, so a chain trusted only by the default still logs an
                // error.
                try {
                    finalMyTm.checkServerTrusted(chain, authType);
                } catch (CertificateException e) {
                    logger.error("The certificate chain is not trusted by the TrustManager", e);
                    // This will throw another CertificateException if this fails too.
                    finalDefaultTm.checkServerTrusted(chain, authType);
                }
            }

            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                finalDefaultTm.checkClientTrusted(chain, authType);
            }
        };

        // The key store's keys are the client certificate presented when the server asks for one
        KeyManager[] keyManagers = null;
        if (tlsConfiguration.isKeyStoreConfigured()) {
            TlsContextKeyStoreConfiguration keyStoreConfiguration = tlsConfiguration.getKeyStoreConfiguration();
            // The store password opens the file, and the separate key password unlocks the private
            // keys in it.
            KeyStore myKeyStore = KeyStore.getInstance(keyStoreConfiguration.getType());
            try (FileInputStream myKeys = new FileInputStream(keyStoreConfiguration.getPath())) {
                myKeyStore.load(myKeys, keyStoreConfiguration.getPassword().toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(myKeyStore, keyStoreConfiguration.getKeyPassword().toCharArray());
            keyManagers = kmf.getKeyManagers();
        }

        SSLContext sslContext = SSLContext.getInstance("TLS");
        // A null SecureRandom selects the default one. Because the context becomes the JVM
        // default, every later connect in the process replaces it and it affects every default SSL
        // connection, not just this one.
        sslContext.init(keyManagers, new TrustManager[]{customTm}, null);

        // Set it globally
        SSLContext.setDefault(sslContext);
    }


    /**
     * Returns the classpath resource with carriage returns removed, so CRLF and LF copies compare
     * the same. It returns an empty string when the resource is absent or unreadable.
     */
    public String getPublicKeyData(String publicKeyName)
    {
        String publickey = "";
        InputStream publicKeyIS = null;
        try
        {
            publicKeyIS = getClass().getClassLoader().getResourceAsStream(publicKeyName);
            if (publicKeyIS != null)
            {
                publickey = IOUtils.toString(publicKeyIS, "UTF-8").replace("\r", "");
            }
        }
        catch (Exception e)
        {
            logger.error(String.format("An error occurred when try to get publicKey data from file '%s' : %s", "license-public-key.property", e.getMessage()), e);
        }
        finally
        {
            IOUtils.closeQuietly(publicKeyIS);
        }

        return publickey;
    }

    /**
     * Returns an empty string when the source is missing or fails to read; validateLicense then
     * treats the license as invalid.
     */
    public static String getLicenseData(String licenseUrl)
    {
        String license = "";
        InputStream licenseIS = null;
        try
        {
            licenseIS = CustomLicenseUtils.getInputStreamFromPath(licenseUrl);
            if (licenseIS != null) {
                license = IOUtils.toString(licenseIS, "UTF-8").replace("\r", "");
            }
            else {
                logger.warn("AS400 Connector License file is not found!");
            }
        }
        catch (Exception e)
        {
            logger.error(String.format("An error occurred when try to get publicKey data from file '%s' : %s", "license-public-key.property", e.getMessage()), e);
        }
        finally
        {
            IOUtils.closeQuietly(licenseIS);
        }

        return license;
    }

    /**
     * Reads the QSRLNBR system value and trims it; on any failure it returns an empty string,
     * which the license checks receive as the serial.
     */
    public String getSerialNo(AS400 system){
        String serialNo = "";
        try
        {
            SystemValue serialSystemValue = new SystemValue(system, "QSRLNBR");
            serialNo = serialSystemValue.getValue().toString().trim();
        }
        catch (Exception e)
        {
            logger.error(String.format("An error occurred when try to get serialN from as400: %s", e.getMessage()), e);
        }

        return serialNo;
    }

    /**
     * Does nothing when already disconnected. Errors are logged, and system is cleared either way,
     * so the next isConnected reports false.
     */
    public void disconnect() {
        if (system != null) {
            try {
                system.disconnectAllServices();
            } catch (Exception e) {
                logger.warn(String.format("An error occured when try to disconnect all services: %s", e.getMessage()), e);
            }
            this.system = null;
        }
    }

    /**
     * On servers reporting a version above 6 it probes the command service socket; on older ones
     * it runs a command that changes nothing. Any failure tears the connection down and sets
     * lastConnectionFailed, so this check has side effects.
     */
    public boolean isConnected()
    {
        boolean connected = (system != null);
        if (connected)
        {
            try
            {
                if (system.getVersion() > 6)
                    //check socket only if version > 6
                    connected = system.isConnectionAlive(AS400.COMMAND);
                else
                {
                    // Try to execute a command to check if the connection is alive.
                    CommandCall cmd = new CommandCall(system);
                    cmd.run("QSYS/CHGLIBL LIBL(*SAME) CURLIB(*SAME)");
                    connected = true;
                }
            }
            catch (Exception e)
            {
                connected = false;
                logger.debug("AS400 Connector : Transport : Connection check error",e);
            }
        }
        if (!connected && system != null)
        {
            disconnect();
            setLastConnectionFailed(true);
        }
        return connected;
    }

    /**
     * Returns when it is connected or when a final attempt throws. With numberRetry 3 and every
     * attempt failing, attempts 1 and 2 are recorded and followed by a wait, and attempt 3 throws.
     * numberRetry 0 or 1 allows one attempt. The license is checked only if a system exists after
     * the loop; a rejection disconnects and throws AS400LicenseException.
     */
    public ConnectStatus validateOrReconnect(int numberRetry, long waitBeforeReconnect, String processorName) throws Exception {
        ConnectStatus connectStatus = new ConnectStatus();
        // Read before isConnected runs, so a drop found by this call's own check counts as a prior
        // failure only if a reconnect attempt here also fails.
        boolean beforeConnectionFailed = this.isLastConnectionFailed();
        connectStatus.setConnected(isConnected());
        while (!connectStatus.isConnected() && ((numberRetry < 0 || connectStatus.getAttemps() < Math.max(numberRetry, 1)))) {
            connectStatus.incrementAttemps();
            beforeConnectionFailed = tryToReconnect(numberRetry, waitBeforeReconnect, processorName,
                    connectStatus, beforeConnectionFailed);
        }

        if (system != null && !validateLicense(system, licenseUrl)) {
            disconnect();
            throw new AS400LicenseException("AS400 Connector: Invalid or missing license. Contact Example Vendor at licensing@vendor.example to obtain the license");
        }
        // IS_CONNECTED and the "restored" log are added only when connecting after a recorded
        // failure, not on a routine successful check.
        if(beforeConnectionFailed && connectStatus.isConnected()){
            logger.info("AS400 Connector: {}: Connection started or restored", processorName);
            connectStatus.addStatus(ConnectionStatusEnum.IS_CONNECTED);
        }

        return connectStatus;
    }

    /**
     * disconnect runs first so that a half-open system from a previous attempt is released before
     * a new one is built. It returns true after any failed attempt, and that value feeds the
     * restored-connection logic.
     */
    private boolean tryToReconnect(int numberRetry, long waitBeforeReconnect, String processorName, ConnectStatus connectStatus, boolean beforeConnectionFailed) throws ConnectionException {
        try {
            disconnect();
            connect();
            connectStatus.setConnected(isConnected());
        } catch (Exception e) {
            connectStatus.addStatus(e);
            // The exception is thrown only on the last attempt: the one whose count equals
            // numberRetry, or the first one when numberRetry is 0 or 1 (the loop always makes that
            // one). Every other failure is only added to connectStatus and the loop keeps going;
            // the first of them logs a warning.
            if (connectStatus.getAttemps() == Math.max(numberRetry, 1)) {
                //we only throw exception after all retries failed
                throw new ConnectionException("AS400 connector: " + processorName + ": No connection to " + endpoint, e);
            } else if(!beforeConnectionFailed && connectStatus.getAttemps() == 1) {
                logger.warn(String.format("AS400 connector: %s: No connection to %s. Will retry %s times for every %s milliseconds", processorName, endpoint, numberRetry, waitBeforeReconnect), e);
            }
            beforeConnectionFailed = true;

            // The throwing attempt returns before this point, so no wait follows the last failure.
            if (waitBeforeReconnect > 0) {
                waitForDelay(waitBeforeReconnect);
            }
        }
        return beforeConnectionFailed;
    }


    /**
     * Delay for <i>waitTime</i> milliseconds.
     */
    public void waitForDelay(long waitTime)
    {
        Object waitObj = new Object();
        synchronized(waitObj) {
            try {
                waitObj.wait(waitTime);
            }
            catch (InterruptedException ie){
                logger.warn("The wait for connection has been interrupted!", ie);
                // Restore the interrupted status
                Thread.currentThread().interrupt();
            }
        }
    }
    /**
     * A connectionTTL of 0 turns expiry off. With a TTL of 600, a call 601 seconds after the
     * previous one disconnects and reconnects first. That reconnect has no retries or license
     * check, and its failure is only logged, so the returned system can then be null.
     */
    public AS400 getSystem()
    {
        if (connectionTTL != 0 && lastConnectionUse != null
                && lastConnectionUse.plus(Duration.ofSeconds(connectionTTL)).isBefore(Instant.now()))
        {
            if (logger.isDebugEnabled())
            {
                logger.debug(String.format("AS400 Connector : Transport : Connection reached max TTL of %s seconds, reconnecting...", connectionTTL));
            }
            disconnect();
            try
            {
                connect();
            }
            catch (Exception e)
            {
                logger.warn("AS400 Connector : Transport : Reconnection error",e);
            }
        }
        // Updated on every call, so steady use keeps a connection from expiring.
        lastConnectionUse = Instant.now();
        return system;
    }

    public boolean isJobTrace() {
        return jobTrace;
    }

    public void setJobTrace(boolean jobTrace) {
        this.jobTrace = jobTrace;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public void setLibraryListMode(LibraryListMode libraryListMode) {
        this.libraryListMode = libraryListMode;
    }

    public void setUserID(String userID) {
        this.userid = userID;
    }

    /**
     * Stored as given and sent with every sign-on, including TTL reconnects.
     */
    public void setPwd(String pwd) {
        this.password = pwd;
    }

    public void setLibraryList(String libraryList) {
        this.libraryList = libraryList;
    }

    public void setLicenseUrl(String licenseUrl) {
        this.licenseUrl = licenseUrl;
    }

    public boolean isLastConnectionFailed() {
        return lastConnectionFailed;
    }

    public void setLastConnectionFailed(boolean lastConnectionFailed) {
        this.lastConnectionFailed = lastConnectionFailed;
    }

    public void setSecuredConnection(boolean securedConnection) {
        this.secureConnection = securedConnection;
    }

    public int getConnectionRetries() {
        return connectionRetries;
    }

    public void setConnectionRetries(int connectionRetries) {
        this.connectionRetries = connectionRetries;
    }
    public void setSoTimeout(int soTimeout) {
        this.soTimeout = soTimeout;
    }

    public void setIASP(String iASP) {
        IASP = iASP;
    }

    /**
     * Seconds of idle time before getSystem rebuilds the connection; 0 turns this off.
     */
    public void setConnectionTTL(int connectionTTL) {
        this.connectionTTL = connectionTTL;
    }

    public int getReconnectionPeriod() {
        return reconnectionPeriod;
    }

    /**
     * Stored here, but the wait between attempts is taken from the argument that connect passes to
     * validateOrReconnect, in milliseconds.
     */
    public void setReconnectionPeriod(int reconnectionPeriod) {
        this.reconnectionPeriod = reconnectionPeriod;
    }

    /**
     * Takes effect at the next private connect, when secureConnection is true.
     */
    public void setTlsConfiguration(TlsContextFactory tlsConfiguration) {
        this.tlsConfiguration = tlsConfiguration;
    }
}
