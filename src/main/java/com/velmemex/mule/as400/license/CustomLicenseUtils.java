/*
 * Loads license data from a location string and checks license content against a machine serial
 * number. getInputStreamFromPath reads the scheme before the first colon and picks an HTTP(S),
 * file URL, SMB, FTP, S3 or classpath reader, taking any needed credentials from the query string.
 * Paths without a colon are loaded through this class's class loader. The network helpers log
 * failures and return null instead of throwing. validateCustomLicense does not use the stream
 * loading and reports any validation error as false.
 */
package com.velmemex.mule.as400.license;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.S3Object;
import com.google.common.base.Splitter;
import com.velmemex.mule.as400.api.enums.ProtocolTypes;
import com.license4j.License;
import com.license4j.LicenseText;
import com.license4j.LicenseValidator;
import com.license4j.ValidationStatus;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.net.ftp.FTPClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomLicenseUtils {
    private static final Logger logger = LoggerFactory.getLogger(CustomLicenseUtils.class);
    public static final String LICENSE_FILE_NAME_WITH_PUBLIC_KEY = "license-public-key.property";
    public static final String LICENSE_FILE_NAME = "as400-license.lic";
    public static final String ENTERPRISE_LICENSE = "ENTERPRISE";
    public static final int MINUTES_BEFORE_LICENSE_CHECK = 15;
    private static final String ERROR_MESSAGE_FORMAT = "An error occurred when try to get license data from file: '%s': %s";
    public static final String DATA_ENCODING = "UTF-8";

    public static final String MULE_TESTING_MODE = "mule.testingMode";

    private CustomLicenseUtils() {
    }

    /**
     * Valid only when the validator reports LICENSE_VALID and the product edition is either
     * exactly ENTERPRISE or contains serialNo as a substring; e.g. edition "1111,2222" with serial
     * "2222" passes. Any exception, including the one contains raises on a null serialNo, is
     * logged and yields false.
     */
    public static boolean validateCustomLicense(String publickeyStr, String licenseStr, String serialNo) {
        boolean validLicense = false;
        try {
            License license = LicenseValidator.validate(licenseStr, publickeyStr, "AS400_CONNECTOR", null, null, null, null);
            if (license != null) {
                LicenseText licenseText = license.getLicenseText();
                if (licenseText != null) {
                    String validSerialNumbers = licenseText.getLicenseValidProductEdition();
                    validLicense = ValidationStatus.LICENSE_VALID.equals(license.getValidationStatus()) && validSerialNumbers != null && (
                        ENTERPRISE_LICENSE.equals(validSerialNumbers) || validSerialNumbers.contains(serialNo));
                }
            }
        } catch (Exception e) {
            logger.warn("Failed to validate IBM i (AS/400) connector license", e);
        }
        return validLicense;
    }

    public static InputStream getInputStreamFromPath(String path) throws IOException {
        ProtocolTypes protocol = path.contains(":") ?
            ProtocolTypes.valueOf(path.replaceFirst("^(\\w+):.+$", "$1").toUpperCase()) : ProtocolTypes.DEFAULT;
        InputStream inputStream;
        switch (protocol) {
            case HTTP:
            case HTTPS:
                // HTTP, FTP and S3 paths must carry a query string, because their credentials come
                // only from it.
                Map<String, String> httpCredentials = getCredentialsFromPath(path);
                // The query is stripped so the credentials travel in the Authorization header
                // rather than in the URL.
                String httpUrl = path.split("[?]")[0];
                inputStream = getLicenseDataUsingHttp(httpUrl, httpCredentials.get("username"), httpCredentials.get("password"));
                break;

            case FILE:
                inputStream = new URL(path).openStream();
                break;

            case SMB:
                inputStream = new SmbFileInputStream(new SmbFile(path));
                break;

            case FTP:
                URL url = new URL(path);
                String ftpHost = url.getHost();
                String filePath = url.getPath();
                Map<String, String> ftpCredentials = getCredentialsFromPath(path);
                inputStream = getLicenceDataUsingFTP(ftpHost, filePath, ftpCredentials.get("username"), ftpCredentials.get("password"));
                break;

            case S3:
                Map<String, String> s3Credentials = getCredentialsFromPath(path);
                // Expected form is s3:bucket/key?region=..&accessKey=..&secretKey=..; for
                // "s3:b/dir/x.lic?..." the bucket is "b/dir" (everything up to the last slash) and
                // the key is "x.lic".
                String bucketName = path.substring(path.indexOf(":") + 1, path.lastIndexOf("/"));
                String key = path.substring(path.lastIndexOf("/") + 1, path.indexOf("?"));
                inputStream = getLicenseDataUsingS3(bucketName, key, s3Credentials.get("region"), s3Credentials.get("accessKey"), s3Credentials.get("secretKey"));
                break;

            case CLASSPATH:
                // Strips the scheme prefix and resolves with the thread's context class loader,
                // unlike the default branch, which passes the whole path to this class's loader.
                inputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(path.replaceFirst("^\\w+:", ""));
                break;

            default:
                inputStream = CustomLicenseUtils.class.getClassLoader().getResourceAsStream(path);
                break;

        }
        // May be null, because classpath lookups return null for a missing resource and the
        // network helpers return null on failure.
        return inputStream;
    }

    /**
     * Connects, logs in and switches to passive mode before retrieving; the returned stream reads
     * from the client's open data connection.
     */
    private static InputStream getLicenceDataUsingFTP(String ftpUrl, String path, String username, String password) {
        try {
            FTPClient ftpClient = new FTPClient();
            ftpClient.connect(ftpUrl);
            ftpClient.login(username, password);
            ftpClient.enterLocalPassiveMode();

            return ftpClient.retrieveFileStream(path);

        } catch (IOException e) {
            logger.error(String.format(ERROR_MESSAGE_FORMAT, path, e.getMessage()), e);
            return null;
        }
    }

    private static InputStream getLicenseDataUsingS3(String bucketName, String key, String region, String accessKey, String secretKey) {
        try {
            BasicAWSCredentials awsCredentials = new BasicAWSCredentials(accessKey, secretKey);

            // A new client is built on each call, using static credentials from the query string
            // rather than the default provider chain.
            AmazonS3 s3Client = AmazonS3ClientBuilder.standard()
                .withRegion(region)
                .withCredentials(new AWSStaticCredentialsProvider(awsCredentials))
                .build();

            S3Object s3Object = s3Client.getObject(new GetObjectRequest(bucketName, key));

            // The content stream stays tied to the object's HTTP connection, so the caller must
            // read and close it.
            return s3Object.getObjectContent();

        } catch (Exception e) {
            logger.error(String.format(ERROR_MESSAGE_FORMAT, key, e.getMessage()), e);
            return null;
        }
    }

    private static InputStream getLicenseDataUsingHttp(String path, String username, String password) {
        try {
            URL url = new URL(path);
            Base64 base64 = new Base64();
            // Builds HTTP Basic credentials as the Base64 of "username:password", encoded with the
            // platform default charset.
            String encoding = base64.encodeToString((username + ":" + password).getBytes());

            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setDoOutput(true);
            connection.setRequestProperty("Authorization", "Basic " + encoding);

            // getInputStream throws for error statuses such as 401; the exception is logged and
            // the method returns null.
            return connection.getInputStream();

        } catch (Exception e) {
            logger.error(String.format(ERROR_MESSAGE_FORMAT, path, e.getMessage()), e);
            return null;
        }
    }

    private static Map<String, String> getCredentialsFromPath(String path) {
        // Takes the text after the first '?' and splits it on '&' into key=value pairs, e.g.
        // "region=r&accessKey=a" maps region to r. A path without '?' throws
        // ArrayIndexOutOfBoundsException, and Guava rejects entries lacking '=' or repeated keys
        // with IllegalArgumentException.
        String query = path.split("\\?")[1];
        return Splitter.on("&").trimResults().withKeyValueSeparator('=').split(query);
    }
}
