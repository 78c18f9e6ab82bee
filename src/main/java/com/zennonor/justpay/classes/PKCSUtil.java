/*
 * Turns a certificate given as Base64 text of its DER bytes into an X509Certificate, through one
 * shared instance created on first use. Input that is not Base64, or bytes that are not a
 * certificate, raise an exception from the decoder or CertificateFactory.
 */
package com.zennonor.justpay.classes;

import org.bouncycastle.util.encoders.Base64;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class PKCSUtil {

    private static PKCSUtil pkcsUtil;

    public static PKCSUtil getInstance() {
        if (pkcsUtil == null) pkcsUtil = new PKCSUtil();
        return pkcsUtil;
    }

    /**
     * Parses a certificate given as Base64 of its DER encoding.
     */
    public X509Certificate convertToX509Cert(String certificate) throws CertificateException {
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        return (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(Base64.decode(certificate)));
    }
}
