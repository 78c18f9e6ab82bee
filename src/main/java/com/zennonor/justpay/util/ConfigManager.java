/*
 * Loads the library's settings from a bundled JSON resource into Constants, settles on a lasting
 * device ID, and moves a keystore identity to a new alias. getStatus is the entry point. It reads
 * res/raw/justpay.json, and only if that works does it move the "JustPayIdentity" entry to the
 * alias named by its certificate's CN and then set Constants.DEVICE_ID. The device ID comes from
 * private preferences if one is saved there. Otherwise it is taken from the SERIALNUMBER of the
 * certificate under the first configured code that has one, and failing that it is a random UUID.
 * Most failures are printed and turned into an empty string, null or false instead of being
 * thrown.
 */
package com.zennonor.justpay.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.zennonor.justpay.classes.CryptoUtil;
import com.zennonor.justpay.classes.PKCSUtil;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.UUID;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.io.Streams;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class ConfigManager {

    /**
     * Single shared instance, created lazily in getInstance.
     */
    private static ConfigManager configManager;
    /**
     * Used both as the name of the private preferences file and as the key inside it that holds
     * the device ID.
     */
    private static final String PREF_UNIQUE_ID = "PREF_UNIQUE_ID";

    /**
     * Clears the stored key material from the default preferences. commit writes synchronously, so
     * the entries are gone by the time this returns.
     */
    private void clearSharedPreferences(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.remove("PrivateKey");
        editor.remove("SecretKey");
        editor.remove("PublicKey");
        editor.commit();
    }

    public static ConfigManager getInstance() {
        if (configManager == null) configManager = new ConfigManager();
        return configManager;
    }

    /**
     * Both preference values are Base64. The decoded "SecretKey" bytes are passed to
     * CryptoUtil.decrypt together with the decoded "PrivateKey" bytes, and the result is read as a
     * PKCS#8 RSA key. Every failure inside the try is caught and gives null, which makes
     * updateAlias leave the keystore unchanged.
     */
    private PrivateKey getPrivateKeyFromSharedPreference(Context context) throws NoSuchAlgorithmException,  InvalidKeySpecException {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        PrivateKey privateKey = null ;
        try {
            byte[] key = Base64.decode(pref.getString("PrivateKey", ""));
            byte[] key_decrypt_secret = Base64.decode(pref.getString("SecretKey", ""));
            byte[] key_decrypt = CryptoUtil.getInstance().decrypt(key_decrypt_secret, key);
            KeyFactory kf = KeyFactory.getInstance("RSA");
            privateKey = kf.generatePrivate(new PKCS8EncodedKeySpec(key_decrypt));
        }catch (Exception e){
            e.printStackTrace();
        }
        return privateKey;
    }

    private void readSharedPreferences(Context context){
        SharedPreferences pref=  PreferenceManager.getDefaultSharedPreferences(context);
        String key_decrypt_secret = pref.getString("SecretKey", "");
    }

    /**
     * The new alias is the CN of the certificate under oldAlias. A blank result, which covers a
     * missing alias, a non-X509 entry or a keystore error, skips the move.
     */
    private void updateAlias(Context context,String oldAlias) {
        String newAlias = getAliasFromCertificate(oldAlias) ;
        if(newAlias.trim().length() > 0){
            updateAlias(context,oldAlias,newAlias);
        }
    }

    /**
     * Returns "" when the alias is absent, when the entry is not an X509 certificate, or when one
     * of the caught keystore exceptions occurs.
     */
    public String getAliasFromCertificate(String alias) {
        String newAlias = "" ;
        try {

            Certificate certificateEle;
            KeyStore mKeyStore = KeyStore.getInstance("AndroidKeyStore");
            mKeyStore.load(null);
            if (mKeyStore.containsAlias(alias)) {
                certificateEle = mKeyStore.getCertificate(alias);
                if (certificateEle instanceof X509Certificate) {
                    X509Certificate x509 = (X509Certificate) certificateEle;
                    JcaX509CertificateHolder certificateHolder = new JcaX509CertificateHolder(x509);
                    RDN[] values = certificateHolder.getSubject().getRDNs(BCStyle.CN);
                    // Only the first CN attribute of the subject is used. For example, a subject
                    // "CN=ABC, O=Org" gives "ABC".
                    ASN1Encodable alias_from_cert = values[0].getFirst().getValue();
                    newAlias =  IETFUtils.valueToString(alias_from_cert);
                }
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
        return newAlias;
    }

    /**
     * The order of lookup is the saved value, then certificates, then a random UUID. Once a value
     * is saved, later calls return it at once without opening the keystore.
     */
    public String getDeviceID(Context context){
        String deviceIdManual = getDeviceIDFromFile(context);
        if(deviceIdManual.trim().length() ==0  ){
            deviceIdManual = getDeviceIDFromCertificates(Constants.JP_CODES) ;
            if(deviceIdManual.trim().length() ==0 ){
                deviceIdManual = getDeviceIDRandom(context);
            }
            // The value is saved even when it came from a certificate, so the ID stays the same
            // after that certificate is removed.
            saveDeviceID(context,deviceIdManual);
        }
        return deviceIdManual;
    }

    /**
     * The ID is taken from the first SERIALNUMBER attribute of the certificate subject. replace
     * removes every "Android-", not just a leading one, so "Android-1a2b" becomes "1a2b".
     */
    public String getDeviceIDFromCertificate(String alias) {
        String deviceID = "";
        try {

            Certificate certificateEle;
            KeyStore mKeyStore = KeyStore.getInstance("AndroidKeyStore");
            mKeyStore.load(null);
            if (mKeyStore.containsAlias(alias)) {
                certificateEle = mKeyStore.getCertificate(alias);
                if (certificateEle instanceof X509Certificate) {
                    X509Certificate x509 = (X509Certificate) certificateEle;
                    JcaX509CertificateHolder certificateHolder = new JcaX509CertificateHolder(x509);
                    RDN[] values = certificateHolder.getSubject().getRDNs(BCStyle.SERIALNUMBER);
                    ASN1Encodable deviceValue = values[0].getFirst().getValue();
                    deviceID = IETFUtils.valueToString(deviceValue);
                    deviceID = deviceID.replace("Android-","");
                }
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
        return deviceID;
    }

    /**
     * Tries the aliases in order and stops at the first non-blank ID. If none has one, the result
     * is the last blank value tried, or "" for an empty array.
     */
    public String getDeviceIDFromCertificates(String[] alias) {
        String deviceID = "";
        for (String sAlias: alias ) {
            deviceID = getDeviceIDFromCertificate(sAlias);
            Log.i("DeviceID","DeviceID from certificate " + deviceID);
            if(deviceID.trim().length() > 0 )   break;
        }
        return deviceID;
    }

    /**
     * Reads the separate private preferences file, not the default preferences used for key
     * material. The result is "" when nothing has been saved.
     */
    public String getDeviceIDFromFile(Context context){
        SharedPreferences sharedPrefs = context.getSharedPreferences(
                PREF_UNIQUE_ID, Context.MODE_PRIVATE);
        String uniqueID = sharedPrefs.getString(PREF_UNIQUE_ID, "");
        return uniqueID;
    }

    /**
     * Returns a new UUID on every call; only the save in getDeviceID makes it last.
     */
    public String getDeviceIDRandom(Context context) {
        return UUID.randomUUID().toString();
    }

    /**
     * readJPJson has to succeed first, because the alias move and the device-ID lookup depend on
     * the Constants it fills. The move runs before the device ID is read, so a certificate that
     * has just been moved under a configured code can supply the ID.
     */
    public boolean getStatus(Context context ){
        JustPay.getInstance().getAllAliases();
        boolean status = readJPJson(context);
        if(status){
            updateAlias(context, "JustPayIdentity");
            Constants.DEVICE_ID = getDeviceID(context);
        }
        return status ;
    }

    /**
     * Needs an exact, case-sensitive match with one of the configured codes. The result is false
     * when no codes are loaded or when justpay_code is null.
     */
    public boolean isJPCodeValid(String justpay_code) {
        boolean status = false ;
        if(Constants.JP_CODES != null){
            for ( String code: Constants.JP_CODES ) {
                if(code.equals(justpay_code))   status = true;
            }
        }
        return status ;
    }

    /**
     * True only when the package named in the config equals the package of the running app.
     */
    public boolean isPackageValid(Context context) {
        boolean status = false ;
        if(Constants.PACKAGE != null){
            if(Constants.PACKAGE.equals( context.getPackageName() ))   status = true;
        }
        return status ;
    }

    /**
     * The file is read as a class-loader resource path, not through Android's resource IDs. Any
     * failure returns false, but Constants fields set before the failure keep their new values.
     * For example, a bad "key_signer" still leaves JP_CODES, PACKAGE, LC_SERVER_URL and
     * KEY_ENCIPHER set.
     */
    public boolean readJPJson(Context context) {
        JSONParser parser = new JSONParser();
        boolean status = false;
        try {
            InputStream is = context.getClassLoader().getResourceAsStream("res/raw/justpay.json");
            byte[] buffer = Streams.readAll(is);
            is.close();
            String fl_string = new String(buffer, StandardCharsets.UTF_8);
            JSONObject json = (JSONObject) parser.parse(fl_string);

            String jp_code = (String) json.get("justpay_code");
            // The codes are split on commas with no trimming, so "A1, B2" gives "A1" and " B2".
            // The first entry becomes the default code.
            Constants.JP_CODES = jp_code.split(",");
            Constants.DEFAULT_JP_CODE = Constants.JP_CODES[0] ;

            Constants.PACKAGE = (String) json.get("package");
            Constants.LC_SERVER_URL = (String) json.get("url");
            // Each of the three certificate strings goes through PKCSUtil.convertToX509Cert, and a
            // failure there ends the load with false.
            Constants.KEY_ENCIPHER = PKCSUtil.getInstance().convertToX509Cert((String) json.get("key_encipher"));
            Constants.KEY_SIGNER = PKCSUtil.getInstance().convertToX509Cert((String) json.get("key_signer"));
            Constants.JUSTPAY_CERTIFICATE = PKCSUtil.getInstance().convertToX509Cert((String) json.get("justpay_cert"));
            Constants.DEVICE_PACKAGE = context.getPackageName();

            if(Constants.DEBUG){
                Log.d("Justpay Code",jp_code);
                Log.d("Default Justpay Code",Constants.DEFAULT_JP_CODE);
                Log.d("Json App Package",Constants.PACKAGE);
                Log.d("App Package", context.getPackageName());
                Log.d("LC_SERVER_URL",Constants.LC_SERVER_URL);
                Log.d("KEY_ENCIPHER",String.valueOf(Constants.KEY_ENCIPHER));
                Log.d("KEY_SIGNER",String.valueOf(Constants.KEY_SIGNER));
                Log.d("JUSTPAY_CERTIFICATE",String.valueOf(Constants.JUSTPAY_CERTIFICATE));
            }
            status = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return status;
    }

    /**
     * commit writes synchronously, so a following getDeviceIDFromFile sees the new value.
     */
    public void saveDeviceID(Context context, String uniqueID){
        SharedPreferences sharedPrefs = context.getSharedPreferences(
                PREF_UNIQUE_ID, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString(PREF_UNIQUE_ID, uniqueID);
        editor.commit();

    }

    /**
     * Pairs the certificate under oldAlias with the private key from preferences and stores them
     * under newAlias. An existing newAlias entry is replaced only once the key has been read.
     * "JustPayIdentity" and the stored keys are removed only after the new entry is written.
     */
    private void updateAlias(Context context, String oldAlias, String newAlias) {
        try {
            KeyStore mKeyStore = KeyStore.getInstance("AndroidKeyStore");
            mKeyStore.load(null);
            if(mKeyStore.containsAlias(oldAlias)) {
                Log.i("UpdateAlias",oldAlias + " found");
                // The cast expects an X509 certificate; anything else throws and is caught below,
                // leaving the keystore as it was. The new entry carries a chain of just this one
                // certificate.
                X509Certificate cert = (X509Certificate) mKeyStore.getCertificate(oldAlias);
                X509Certificate[] chain = new X509Certificate[1];
                chain[0] = cert;

                // The private key comes from preferences, not from the oldAlias entry. When it
                // cannot be read, nothing is written, deleted or cleared.
                PrivateKey privateKey = getPrivateKeyFromSharedPreference(context);
                if (privateKey != null) {
                    // setKeyEntry overwrites any existing entry under newAlias.
                    mKeyStore.setKeyEntry(newAlias, privateKey, null, chain);
                    mKeyStore.deleteEntry("JustPayIdentity");
                    clearSharedPreferences(context);
                    Log.i("UpdateAlias", newAlias + " created");
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


}
