/*
 * Decrypts an RSA-encrypted license body with a public key bundled as a classpath resource, then
 * checks its properties against a serial number and the current day. validateLicense skips the
 * header line and passes the rest to decryptLicenseFromPath. That method loads the key, decrypts
 * the Base64 text and parses the result as Java properties. Inside validateLicense every failure,
 * including missing keys and malformed dates, ends as false.
 */
package com.velmemex.mule.as400.license;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Security;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;
import java.util.Properties;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseUtil {
    /**
     * Shared by all calls on this instance and reinitialized on every decryptText call.
     */
    private final Cipher cipher;
    private static final String DATE_FORMAT = "dd/MM/yyyy";
    public static final String ENTERPRISE_LICENSE = "ENTERPRISE";

    private static final Logger logger = LoggerFactory.getLogger(LicenseUtil.class);

    public LicenseUtil() throws NoSuchAlgorithmException, NoSuchPaddingException {
        // Registers Bouncy Castle before requesting the OAEP SHA-256 transformation; later
        // constructions add nothing, since a provider with the same name is already installed.
        Security.addProvider(new BouncyCastleProvider());
        cipher = Cipher.getInstance("RSA/ECB/OAEPWITHSHA-256ANDMGF1PADDING");
    }

    public PublicKey getPublic(String filename) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
        // The resource must hold a DER X.509 SubjectPublicKeyInfo key; a missing resource fails
        // with NullPointerException.
        byte[] keyBytes = IOUtils.toByteArray(
            Objects.requireNonNull(this.getClass().getClassLoader().getResourceAsStream(filename)));
        X509EncodedKeySpec spec = new X509EncodedKeySpec(keyBytes);
        KeyFactory kf = KeyFactory.getInstance("RSA");
        return kf.generatePublic(spec);
    }

    public String decryptText(String msg, PublicKey key)
        throws InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        this.cipher.init(Cipher.DECRYPT_MODE, key);
        // decodeBase64 discards characters outside the Base64 alphabet, so the line break kept by
        // validateLicense does not disturb decoding.
        return new String(this.cipher.doFinal(Base64.decodeBase64(msg)), StandardCharsets.UTF_8);
    }

    private Properties decryptLicenseFromPath(String licensePath) throws NoSuchPaddingException, NoSuchAlgorithmException,
        IOException, InvalidKeySpecException, IllegalBlockSizeException, BadPaddingException, InvalidKeyException {
        LicenseUtil licenseUtil = new LicenseUtil();
        PublicKey publicKey = licenseUtil.getPublic("publicKey");
        // The argument is used directly as Base64 ciphertext and is not read from any location;
        // empty input yields empty Properties, which validateLicense treats as invalid.
        String encryptedMsg = licensePath;
        Properties prop = new Properties();
        if (!encryptedMsg.isEmpty()) {
            String decryptedMsg = licenseUtil.decryptText(encryptedMsg, publicKey);
            prop.load(new StringReader(decryptedMsg));
        }
        return prop;
    }

    public static boolean validateLicense(String serialNumber, String licenseData) {
        boolean validLicense = false;
        try {
            LicenseUtil licenseUtil = new LicenseUtil();

            // drop everything before the first line break
            licenseData = licenseData.substring(licenseData.indexOf('\n'));
            // Text without a line break makes substring(-1) throw, which the catch turns into
            // false; otherwise the kept text still begins with the break itself.
            Properties prop = licenseUtil.decryptLicenseFromPath(licenseData);
            if (prop.isEmpty()) {
                return false;
            }

            // A missing property makes toString throw NullPointerException, which the catch turns
            // into false.
            String sn = prop.get("as400.serial").toString();
            String startDate = prop.get("license.startdate").toString();
            String endDate = prop.get("license.enddate").toString();
            String productId = prop.get("product.id").toString();

            Date licenseStartDate = stringToDate(startDate);
            Date licenseEndDate = stringToDate(endDate);
            Date currentDate = new Date();

            SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT);
            // Formatting and reparsing drops the time of day, so the comparisons below work on
            // calendar days at local midnight.
            currentDate = stringToDate(formatter.format(currentDate));

            // The serial must match (a substring of as400.serial, or exactly ENTERPRISE), and
            // today must fall on or after the start date and before the end date. On the end date
            // itself, the license passes only when product.id contains the marker checked here.
            return serialNumber != null && (sn.contains(serialNumber) || ENTERPRISE_LICENSE.equals(sn))
                && (currentDate.after(licenseStartDate) || currentDate.equals(licenseStartDate)) && (currentDate.before(licenseEndDate) || (
                currentDate.equals(licenseEndDate) && productId.contains("MULESOFT")));

        } catch (Exception e) {
            logger.warn("Failed to validate IBM i (AS/400) connector license", e);
        }
        return validLicense;
    }

    private static Date stringToDate(String sDate) throws ParseException {
        // Parses in the default time zone with a lenient SimpleDateFormat, so out-of-range day or
        // month values roll over instead of failing.
        return new SimpleDateFormat(DATE_FORMAT).parse(sDate);
    }
}
