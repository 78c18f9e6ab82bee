/*
 * Holds one identity's alias, private key and X.509 certificate as a plain mutable bean with no
 * checks. JustPay.saveIdentity takes such an object and getIdentity returns one, and the example
 * sets the alias to the JustPay code.
 */
package com.zennonor.justpay.classes;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * An identity kept in the AndroidKeyStore: its alias, private key and certificate.
 */
public class IdentityAttributes {

    private String identityAlias;
    /**
     * May be null. The tests clear it to make saving and signing fail.
     */
    private PrivateKey privateKey;
    private X509Certificate certificate;

    public String getIdentityAlias() {
        return identityAlias;
    }

    public void setIdentityAlias(String identityAlias) {
        this.identityAlias = identityAlias;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    public void setPrivateKey(PrivateKey privateKey) {
        this.privateKey = privateKey;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    public void setCertificate(X509Certificate certificate) {
        this.certificate = certificate;
    }
}
