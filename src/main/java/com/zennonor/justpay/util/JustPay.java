/*
 * Manages identities in the Android keystore, each a private key and certificate under one alias,
 * and signs messages as CMS structures. Every method opens the keystore afresh with getInstance
 * and load(null), so no keystore state is held between calls. Errors are logged and turned into
 * "", null, false or no change, not thrown. signMessage works on an IdentityAttributes that
 * getIdentity builds from a keystore entry, and saveIdentity and updateIdentity store one back.
 * removeAllIdentity depends on Constants.JP_CODES, which ConfigManager.readJPJson sets.
 */
package com.zennonor.justpay.util;

import android.util.Log;

import com.zennonor.justpay.classes.IdentityAttributes;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.encoders.Base64;

public class JustPay {

    private static JustPay justPay;
    private static final String PREF_UNIQUE_ID = "PREF_UNIQUE_ID";

    /**
     * Creates the shared instance on first use; the class keeps no other instance state.
     */
    public static JustPay getInstance(){
        if(justPay == null) justPay = new JustPay() ;
        return justPay ;
    }

    /**
     * Returns Base64 text of a DER-encoded CMS SignedData, signed with SHA512withRSA by the
     * identity's private key and carrying its certificate. The result is "" on any failure,
     * including a null identity, so callers must treat "" as failure.
     */
    public static String signMessage(String message, IdentityAttributes identity) {
        String signedMessage = "" ;
        try {
            Signature signature = Signature.getInstance("SHA512withRSA");
            signature.initSign(identity.getPrivateKey());
            signature.update(message.getBytes());
            X509Certificate cert = identity.getCertificate() ;

            List<X509Certificate> certList = new ArrayList<X509Certificate>();
            // getBytes uses the platform default charset, which on Android is UTF-8.
            CMSProcessableByteArray msg = new CMSProcessableByteArray(message.getBytes());

            certList.add(cert) ;
            JcaCertStore certs = new JcaCertStore(certList);

            CMSSignedDataGenerator sgen = new CMSSignedDataGenerator();
            ContentSigner sigGen = new JcaContentSignerBuilder("SHA512WithRSA").build(identity.getPrivateKey());

            // The signer info is built from the identity's certificate, so a verifier can match
            // the signature to the certificate embedded by addCertificates.
            sgen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build()).build(sigGen,cert));
            sgen.addCertificates(certs);

            // Passing true puts the message itself inside the output, so a verifier needs no
            // separate copy of it.
            CMSSignedData csd = sgen.generate(msg, true);//signed data was calculated at this line
            byte[] csdBytes = csd.getEncoded();
            signedMessage = new String(Base64.encode(csdBytes));

        } catch (Exception e) {
            Log.e("Signing Error",String.valueOf(e.getLocalizedMessage()));
            signedMessage = "" ;
        }
        return signedMessage;
    }

    /**
     * Returns the aliases separated by single spaces, for example "A B" for aliases A and B. The
     * result is "" for an empty keystore or on error.
     */
    public String getAllAliases() {
        String aliases = "";
        try{
            KeyStore mKeyStore = KeyStore.getInstance("AndroidKeyStore");
            mKeyStore.load(null);
            Enumeration<String> aliasesEnum =  mKeyStore.aliases() ;
            while(aliasesEnum.hasMoreElements()){
                aliases = aliases + " " + aliasesEnum.nextElement();
            }
        } catch (Exception e) {
            Log.e("Error","Error getting all identities");
            e.printStackTrace();
        }
        return aliases.trim() ;
    }


    /**
     * Returns null when the alias is absent or on any error. An alias that holds no private key
     * fails the cast to PrivateKeyEntry, which is caught and also gives null.
     */
    public IdentityAttributes getIdentity(String identityAlias) {
        KeyStore.PrivateKeyEntry identity = null;
        X509Certificate certificate = null;
        IdentityAttributes identityAttributes = null;
        try{
            KeyStore mKeyStore = KeyStore.getInstance("AndroidKeyStore");
            mKeyStore.load(null);
            if(mKeyStore.containsAlias(identityAlias)){
                // A null protection parameter is passed to getEntry.
                identity = (KeyStore.PrivateKeyEntry) mKeyStore.getEntry(identityAlias,null);
                certificate = (X509Certificate) mKeyStore.getCertificate(identityAlias);
                identityAttributes = new IdentityAttributes();
                identityAttributes.setPrivateKey(identity.getPrivateKey());
                identityAttributes.setCertificate(certificate);
                identityAttributes.setIdentityAlias(identityAlias);
            }
        } catch (Exception e) {
            Log.e("Error","Error retrieving identity attributes");
            e.printStackTrace();
        }
        return identityAttributes;
    }

    /**
     * Returns the certificate, or null when the alias is absent or one of the four caught
     * exceptions occurs.
     */
    public Certificate getIdentityCertificate(String identityAlias) {
        Certificate certificate = null;
        try {
            KeyStore mKeyStore = KeyStore.getInstance("AndroidKeyStore");
            mKeyStore.load(null);
            if (mKeyStore.containsAlias(identityAlias)) {
                certificate = mKeyStore.getCertificate(identityAlias);
            }
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return certificate;
    }

    /**
     * A keystore error also gives false, so the caller cannot tell it apart from an alias that is
     * not there.
     */
    public boolean isIdentityExist(String identityAlias){
        boolean isExist = false;
        try{
            KeyStore mKeyStore = KeyStore.getInstance("AndroidKeyStore");
            mKeyStore.load(null);
            isExist = mKeyStore.containsAlias(identityAlias);
        } catch (Exception e) {
            Log.e("Error","Error checking identity exist");
            e.printStackTrace();
        }
        return isExist;
    }

    /**
     * Needs Constants.JP_CODES to be loaded first; a null array throws before any entry is
     * removed. Each code is treated as an alias, and codes with no entry are skipped.
     */
    public void removeAllIdentity(){
        for (String alias:Constants.JP_CODES) {
            removeIdentity(alias);
        }
    }

    /**
     * Does nothing when the alias is absent; errors are logged and swallowed.
     */
    public void removeIdentity(String identityAlias){
        try {
            KeyStore mKeyStore = KeyStore.getInstance("AndroidKeyStore");
            mKeyStore.load(null);
            if(mKeyStore.containsAlias(identityAlias)){
                mKeyStore.deleteEntry(identityAlias);
            }
        } catch (Exception e) {
            Log.e("Error","Error removing identity");
            e.printStackTrace();
        }
    }

    /**
     * Stores the key with a null password and a one-certificate chain, replacing any entry under
     * the same alias. The attributes are read before the try, so a null identityAttributes throws
     * out of this method.
     */
    public void saveIdentity(IdentityAttributes identityAttributes){
        String alias = identityAttributes.getIdentityAlias();
        X509Certificate cert = identityAttributes.getCertificate();
        X509Certificate[] chain = new X509Certificate[1];
        chain[0] = cert;
        try {
            KeyStore mKeyStore = KeyStore.getInstance("AndroidKeyStore");
            mKeyStore.load(null);
            PrivateKey privateKey = identityAttributes.getPrivateKey();
            mKeyStore.setKeyEntry(alias, privateKey, null, chain);
        } catch (Exception e) {
            Log.e("Error","Error saving identity attributes");
            e.printStackTrace();
        }
    }

    /**
     * Does the same as saveIdentity, overwriting the alias entry, and differs only in its error
     * message.
     */
    public void updateIdentity(IdentityAttributes identityAttributes){
        String alias = identityAttributes.getIdentityAlias();
        X509Certificate cert = identityAttributes.getCertificate();
        X509Certificate[] chain = new X509Certificate[1];
        chain[0] = cert;
        try {
            KeyStore mKeyStore = KeyStore.getInstance("AndroidKeyStore");
            mKeyStore.load(null);
            PrivateKey privateKey = identityAttributes.getPrivateKey();
            mKeyStore.setKeyEntry(alias, privateKey, null, chain);
        } catch (Exception e) {
            Log.e("Error","Error updating identity attributes when renewing");
            e.printStackTrace();
        }
    }

}
