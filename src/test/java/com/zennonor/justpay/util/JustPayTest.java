package com.zennonor.justpay.util;

import static com.zennonor.justpay.example.JustPayExample.makeIdentity;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zennonor.justpay.classes.IdentityAttributes;
import com.zennonor.justpay.stubs.AndroidKeyStoreStub;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.util.encoders.Base64;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class JustPayTest {

    private final JustPay justPay = JustPay.getInstance();

    @Before
    public void setUp() {
        AndroidKeyStoreStub.install();
        ConfigManager.getInstance().readJPJson(RuntimeEnvironment.getApplication());
        justPay.removeAllIdentity();
    }

    @Test
    public void savesUpdatesAndRemovesIdentities() throws Exception {
        IdentityAttributes first = makeIdentity("JP001", "1");
        justPay.saveIdentity(first);
        IdentityAttributes stored = justPay.getIdentity("JP001");
        assertEquals("JP001", stored.getIdentityAlias());
        assertEquals(first.getPrivateKey(), stored.getPrivateKey());
        assertEquals(first.getCertificate(), stored.getCertificate());
        assertTrue(justPay.isIdentityExist("JP001"));

        IdentityAttributes renewed = makeIdentity("JP001", "2");
        // updateIdentity replaces the entry under the same alias, so the renewed certificate is
        // the one found.
        justPay.updateIdentity(renewed);
        assertEquals(renewed.getCertificate(), justPay.getIdentityCertificate("JP001"));

        justPay.saveIdentity(makeIdentity("JP002", "3"));
        justPay.saveIdentity(makeIdentity("Other", "4"));
        justPay.removeIdentity("JP002");
        assertFalse(justPay.isIdentityExist("JP002"));
        // Aliases come back as one space-separated string in no fixed order, hence the comparison
        // as sets.
        assertEquals(new HashSet<>(Arrays.asList("JP001", "Other")), new HashSet<>(Arrays.asList(justPay.getAllAliases().split(" "))));

        // Only the JustPay codes are removed here; "Other" is not one and stays, so the test
        // deletes it by hand to leave the shared keystore empty.
        justPay.removeAllIdentity();
        assertEquals("Other", justPay.getAllAliases());
        justPay.removeIdentity("Other");
    }

    @Test
    public void failedSaveKeepsTheStoredIdentity() throws Exception {
        IdentityAttributes first = makeIdentity("JP001", "1");
        justPay.saveIdentity(first);
        IdentityAttributes keyless = makeIdentity("JP001", "2");
        keyless.setPrivateKey(null);
        // Saving without a private key fails without an exception reaching the caller, and the
        // earlier entry for JP001 stays intact.
        justPay.saveIdentity(keyless);
        assertEquals(first.getCertificate(), justPay.getIdentity("JP001").getCertificate());
    }

    @Test
    public void absentAliasGivesNothing() {
        assertNull(justPay.getIdentity("JP001"));
        assertNull(justPay.getIdentityCertificate("JP001"));
        assertFalse(justPay.isIdentityExist("JP001"));
        // An absent alias gives an empty string here, not null.
        assertEquals("", ConfigManager.getInstance().getAliasFromCertificate("JustPayIdentity"));
        assertEquals("", ConfigManager.getInstance().getDeviceIDFromCertificate("JP001"));
    }

    @Test
    public void signedMessageVerifiesAgainstTheIdentity() throws Exception {
        IdentityAttributes identity = makeIdentity("JP001", "1");
        String signed = JustPay.signMessage("pay 10.00", identity);

        CMSSignedData data = new CMSSignedData(Base64.decode(signed));
        // The signed data carries the message inside it, so the content can be read back from the
        // signature alone.
        assertArrayEquals("pay 10.00".getBytes(), (byte[]) data.getSignedContent().getContent());
        // The signer's certificate is embedded in the signed data and must be the identity's own.
        X509CertificateHolder holder = (X509CertificateHolder) data.getCertificates().getMatches(null).iterator().next();
        assertEquals(identity.getCertificate(), new JcaX509CertificateConverter().getCertificate(holder));
        SignerInformation signer = data.getSignerInfos().getSigners().iterator().next();
        assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(identity.getCertificate())));
    }

    @Test
    public void failedSigningGivesEmptyString() throws Exception {
        IdentityAttributes identity = makeIdentity("JP001", "1");
        // A null key makes signing fail, and signMessage then gives an empty string instead of
        // throwing.
        identity.setPrivateKey(null);
        assertEquals("", JustPay.signMessage("pay 10.00", identity));
    }
}
