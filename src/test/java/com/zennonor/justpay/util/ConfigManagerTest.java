package com.zennonor.justpay.util;

import static com.zennonor.justpay.example.JustPayExample.makeIdentity;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zennonor.justpay.classes.CryptoUtil;
import com.zennonor.justpay.classes.IdentityAttributes;
import com.zennonor.justpay.stubs.AndroidKeyStoreStub;

import org.bouncycastle.util.encoders.Base64;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class ConfigManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ConfigManager config = ConfigManager.getInstance();

    @Before
    public void setUp() {
        AndroidKeyStoreStub.install();
        // Asserted, so a missing or unreadable justpay.json fails every test at setup rather than
        // later.
        assertTrue(config.readJPJson(context));
        JustPay.getInstance().removeAllIdentity();
    }

    @Test
    public void readsBundledConfigAndValidates() {
        assertArrayEquals(new String[]{"JP001", "JP002"}, Constants.JP_CODES);
        assertEquals("JP001", Constants.DEFAULT_JP_CODE);
        assertEquals("com.zennonor.justpay", Constants.PACKAGE);
        assertEquals("com.zennonor.justpay", Constants.DEVICE_PACKAGE);
        assertEquals("http://127.0.0.1:8787/justpay", Constants.LC_SERVER_URL);
        assertEquals("RSA", Constants.KEY_ENCIPHER.getPublicKey().getAlgorithm());
        assertTrue(Constants.KEY_SIGNER.getSubjectX500Principal().getName().contains("Signer"));
        assertEquals("CN=JustPay", Constants.JUSTPAY_CERTIFICATE.getSubjectX500Principal().getName());

        assertTrue(config.isJPCodeValid("JP001") && config.isJPCodeValid("JP002"));
        assertFalse(config.isJPCodeValid("JP003"));
        assertTrue(config.isPackageValid(context));
        // Only the package name differs from the real context, so this isolates the comparison
        // isPackageValid makes.
        assertFalse(config.isPackageValid(new ContextWrapper(context) {
            @Override
            public String getPackageName() {
                return "com.example.other";
            }
        }));
    }

    @Test
    public void readJPJsonIsFalseWithoutTheFile() {
        assertFalse(config.readJPJson(new ContextWrapper(context) {
            @Override
            public ClassLoader getClassLoader() {
                // A loader with a null parent and no resources of its own cannot find
                // justpay.json, so readJPJson must report false rather than throw.
                return new ClassLoader(null) {};
            }
        }));
    }

    @Test
    public void readJPJsonReadsAFileThatComesInPieces() {
        assertTrue(config.readJPJson(new ContextWrapper(context) {
            @Override
            public ClassLoader getClassLoader() {
                return new ClassLoader(context.getClassLoader()) {
                    @Override
                    public InputStream getResourceAsStream(String name) {
                        return new FilterInputStream(super.getResourceAsStream(name)) {
                            @Override
                            public int read(byte[] b, int off, int len) throws IOException {
                                // Each read returns at most 100 bytes, so readJPJson passes only
                                // if it keeps reading until end of stream instead of trusting a
                                // single read.
                                return super.read(b, off, Math.min(len, 100));
                            }
                        };
                    }
                };
            }
        }));
    }

    @Test
    public void deviceIdComesFromCertificateThenStaysStored() throws Exception {
        // The first alias has no identity: the second one's certificate gives the ID.
        JustPay.getInstance().saveIdentity(makeIdentity("JP002", "42"));
        // "42" comes from the serialNumber "Android-42" of the JP002 certificate. The next line
        // shows it was also saved.
        assertEquals("42", config.getDeviceID(context));
        assertEquals("42", config.getDeviceIDFromFile(context));

        // Once an ID is saved, the stored value wins over the certificate's.
        config.saveDeviceID(context, "stored");
        assertEquals("stored", config.getDeviceID(context));
    }

    @Test
    public void getStatusWithNothingToMoveGivesSavedRandomDeviceId() {
        // With no identities and no legacy data, getStatus makes a device ID itself and saves it.
        assertTrue(config.getStatus(context));
        assertEquals("", JustPay.getInstance().getAllAliases());
        // The round trip through UUID.fromString shows the ID is a UUID in canonical text form.
        assertEquals(Constants.DEVICE_ID, UUID.fromString(Constants.DEVICE_ID).toString());
        assertEquals(Constants.DEVICE_ID, config.getDeviceIDFromFile(context));
    }

    @Test
    public void getStatusMovesLegacyIdentity() throws Exception {
        IdentityAttributes legacy = makeIdentity("JP002", "7");
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // This rebuilds the legacy layout. The certificate sits alone under "JustPayIdentity". Its
        // private key is AES-GCM encrypted under a random key, and both are kept Base64-encoded in
        // the default shared preferences under SecretKey and PrivateKey, with a PublicKey entry
        // beside them.
        keyStore.setCertificateEntry("JustPayIdentity", legacy.getCertificate());
        byte[] secret = CryptoUtil.getInstance().genSymmetricKey().getEncoded();
        byte[] encryptedKey = CryptoUtil.getInstance().encrypt(secret, legacy.getPrivateKey().getEncoded());
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putString("SecretKey", new String(Base64.encode(secret)))
                .putString("PrivateKey", new String(Base64.encode(encryptedKey)))
                .putString("PublicKey", "public").commit();

        // getStatus must move the identity to the alias from its certificate CN (JP002), delete
        // the legacy entry, empty the preferences, and take device ID 7 from the serialNumber.
        assertTrue(config.getStatus(context));

        assertEquals(legacy.getPrivateKey(), JustPay.getInstance().getIdentity("JP002").getPrivateKey());
        assertEquals(legacy.getCertificate(), JustPay.getInstance().getIdentityCertificate("JP002"));
        assertFalse(JustPay.getInstance().isIdentityExist("JustPayIdentity"));
        assertTrue(pref.getAll().isEmpty());
        assertEquals("7", Constants.DEVICE_ID);
    }

    @Test
    public void legacyIdentityWithoutItsKeyLeavesTheSavedIdentity() throws Exception {
        IdentityAttributes saved = makeIdentity("JP002", "8");
        JustPay.getInstance().saveIdentity(saved);
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // This legacy certificate has no key in the preferences, so there is nothing to move.
        keyStore.setCertificateEntry("JustPayIdentity", makeIdentity("JP002", "7").getCertificate());

        // getStatus still succeeds, keeps the identity already saved, and takes device ID 8 from
        // it.
        assertTrue(config.getStatus(context));
        keyStore.deleteEntry("JustPayIdentity");

        assertEquals(saved.getPrivateKey(), JustPay.getInstance().getIdentity("JP002").getPrivateKey());
        assertEquals("8", Constants.DEVICE_ID);
    }
}
