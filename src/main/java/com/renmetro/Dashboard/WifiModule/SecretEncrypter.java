/*
 * Encrypts a secret with the public key of a certificate supplied as Base64 text, after checking
 * that certificate against an intermediate and a root loaded from raw resources. encrypt is the
 * only entry point: it parses all three certificates with one X.509 factory, verifies the chain,
 * matches the serial number in the leaf subject and only then encrypts, returning Base64
 * ciphertext. Each failing stage becomes a WirelessOnboardingException with its own
 * ConnectionError, so callers can tell which stage stopped the flow.
 */
package com.renmetro.Dashboard.WifiModule;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.renmetro.Dashboard.R;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.security.auth.x500.X500Principal;

public class SecretEncrypter {

    public static String encrypt(Context context, String secret, String encodedCertificate, String serialNumber) throws WirelessOnboardingException {
        CertificateFactory cf;
        try {
            cf = CertificateFactory.getInstance("X.509");
        } catch (CertificateException e) {
            throw new WirelessOnboardingException(ConnectionError.OS_DOES_NOT_SUPPORT_X509_CERT_TYPE,e);
        }

        Certificate appleLeafCert = createCertFromEncodedString(cf, encodedCertificate);

        Certificate intermediateCert = createCertFromResource(context, cf, R.raw.intermediate_cert);

        Certificate appleRootCA = createCertFromResource(context, cf, R.raw.cisco_root_ca);

        // Throws NoSuchAlgorithmException & InvalidKeyException & NoSuchProviderException &
        // SignatureException.
        try {
            // Verification runs top-down: the root's key checks the intermediate's signature
            // first, and only after that does the intermediate's key check the leaf, so a leaf
            // passes only if it chains to the bundled root.
            intermediateCert.verify(appleRootCA.getPublicKey());
        } catch (Exception e) {
            throw new WirelessOnboardingException(ConnectionError.FAILED_TO_VALIDATE_ROOT_AGAINST_INTERMEDIATE,e);
        }

        try {
            appleLeafCert.verify(intermediateCert.getPublicKey());
        } catch (Exception e) {
            throw new WirelessOnboardingException(ConnectionError.FAILED_TO_VALIDATE_LEAF_AGAINST_INTERMEDIATE,e);
        }

        // The serial is compared only after the chain verifies, so the subject being read belongs
        // to a certificate signed by the intermediate.
        validateSerialNumber(appleLeafCert, serialNumber);

        byte[] encryptedPassArray = encryptSecretUsingCert(appleLeafCert, secret);
        return Base64.encodeToString(encryptedPassArray, Base64.NO_WRAP);
    }

    private static Certificate createCertFromEncodedString(CertificateFactory cf, String encodedCertificate) throws WirelessOnboardingException {
        byte[] certBytes = Base64.decode(encodedCertificate, Base64.NO_WRAP);
        InputStream certIs = new ByteArrayInputStream(certBytes);

        try {
            return cf.generateCertificate(certIs);
        } catch (CertificateException e) {
            throw new WirelessOnboardingException(ConnectionError.FAILED_TO_CREATE_LEAF_CERT,e);
        } finally {
            try {
                certIs.close();
            } catch (IOException e) {
                Log.d("DashboardMobile", "Could not close input stream");
            }
        }
    }

    private static Certificate createCertFromResource(Context context, CertificateFactory cf, int resourceId) throws WirelessOnboardingException {
        // Both the intermediate and the root are loaded through this method, so a parse failure in
        // either one reports the same shared error code.
        InputStream caIs = context.getResources().openRawResource(resourceId);
        try {
            return cf.generateCertificate(caIs);
        } catch (CertificateException e) {
            throw new WirelessOnboardingException(ConnectionError.FAILED_TO_CREATE_ROOT_OR_INTERMEDIATE_CERT,e);
        } finally {
            try {
                caIs.close();
            } catch (IOException e) {
                Log.d("DashboardMobile", "Could not close input stream");
            }
        }
    }

    private static void validateSerialNumber(Certificate appleLeafCert, String serialNumber) throws WirelessOnboardingException {
        // The serial may appear in any attribute, but must be that attribute's whole value, so a
        // value that merely contains it, or an empty serial, names no device.
        String subject = ((X509Certificate)appleLeafCert).getSubjectX500Principal().getName(X500Principal.RFC2253);
        // Each match consumes one type=value attribute and captures its value, which may contain
        // backslash escapes such as \, and ends at an unescaped comma or plus. For the subject
        // CN=ABC123,O=Example+OU=Lab, the captures are ABC123, Example and Lab. The serial ABC123
        // matches, while ABC or ABC12 do not.
        Matcher attribute = Pattern.compile("[^=,+]+=((?:\\\\.|[^\\\\,+])*)[,+]?").matcher(subject);
        boolean matched = false;
        while (attribute.find()) {
            // The OR keeps matched true once any attribute equals the serial, while the loop still
            // scans the remaining attributes.
            matched |= !serialNumber.isEmpty() && attribute.group(1).equals(serialNumber);
        }
        if(!matched) {
            throw new WirelessOnboardingException(ConnectionError.MISMATCHED_SERIALS);
        }
    }

    private static byte[] encryptSecretUsingCert(Certificate appleLeafCert, String secret) throws WirelessOnboardingException {
        Cipher c;
        try {
            // PKCS#1 padding limits the secret to the key size in bytes minus 11. With a 2048-bit
            // key that is 256 - 11 = 245 bytes. A longer secret makes doFinal throw, which is
            // reported as COULD_NOT_ENCRYPT_SECRET.
            c = Cipher.getInstance("RSA/NONE/PKCS1Padding");
        } catch (NoSuchAlgorithmException e) {
            throw new WirelessOnboardingException(ConnectionError.ENCRYPTION_ALGO_NOT_SUPPORTED,e);
        } catch (NoSuchPaddingException e) {
            throw new WirelessOnboardingException(ConnectionError.ENCRYPTION_PADDING_NOT_SUPPORTED,e);
        }

        try {
            c.init(Cipher.ENCRYPT_MODE, appleLeafCert.getPublicKey());
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }
        try {
            return c.doFinal(secret.getBytes());
        } catch (Exception e) {
            throw new WirelessOnboardingException(ConnectionError.COULD_NOT_ENCRYPT_SECRET,e);
        }
    }

}
