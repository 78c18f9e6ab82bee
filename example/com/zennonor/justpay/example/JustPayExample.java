/*
 * The library used as an app would, under Robolectric. Not one of the tests; run it with
 * mvn -q test -Dtest=JustPayExample
 */
package com.zennonor.justpay.example;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;
import com.zennonor.justpay.classes.IdentityAttributes;
import com.zennonor.justpay.stubs.AndroidKeyStoreStub;
import com.zennonor.justpay.stubs.JustPayServerStub;
import com.zennonor.justpay.util.APIManager;
import com.zennonor.justpay.util.ConfigManager;
import com.zennonor.justpay.util.Constants;
import com.zennonor.justpay.util.JustPay;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigInteger;
import java.net.URL;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Date;

/**
 * Robolectric supplies the Android Context and the preference and resource support the library
 * uses, so this runs as a JUnit test on a plain JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class JustPayExample {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ConfigManager config = ConfigManager.getInstance();

        // 1. The host's part: the device's keystore, and the JustPay server at the config's url.
        AndroidKeyStoreStub.install();
        System.out.println("1. readJPJson: " + config.readJPJson(context));
        HttpServer server = JustPayServerStub.start(new URL(Constants.LC_SERVER_URL).getPort());
        System.out.println("   JustPay server stand-in at " + Constants.LC_SERVER_URL);

        // 2. Start-up and checks; the app picks its JustPay code.
        System.out.println("2. getStatus: " + config.getStatus(context) + ", DEVICE_ID " + Constants.DEVICE_ID);
        System.out.println("   isJPCodeValid(" + Constants.DEFAULT_JP_CODE + "): " + config.isJPCodeValid(Constants.DEFAULT_JP_CODE));
        // JP999 is not among the bundled codes JP001 and JP002, so this shows the rejecting case.
        System.out.println("   isJPCodeValid(JP999): " + config.isJPCodeValid("JP999"));
        System.out.println("   isPackageValid: " + config.isPackageValid(context));
        // Must be set before step 5. The library sends it as justpay_code, and when it is null the
        // server answers with an error instead of data.
        Constants.SELECTED_JP_CODE = Constants.DEFAULT_JP_CODE;

        // 3. An identity as the JustPay server would issue it.
        IdentityAttributes identity = makeIdentity(Constants.SELECTED_JP_CODE, Constants.DEVICE_ID);
        // The identity is stored under its alias, which makeIdentity sets to the code, so
        // getIdentity(SELECTED_JP_CODE) finds it later.
        JustPay.getInstance().saveIdentity(identity);
        System.out.println("3. getAllAliases: " + JustPay.getInstance().getAllAliases());
        // The ID comes from the certificate serialNumber that makeIdentity builds as "Android-"
        // plus the device ID.
        System.out.println("   getDeviceIDFromCertificates: " + config.getDeviceIDFromCertificates(Constants.JP_CODES));

        // 4. Signing.
        String signed = JustPay.signMessage("pay 10.00 to shop 1", JustPay.getInstance().getIdentity(Constants.SELECTED_JP_CODE));
        // signMessage gives an empty string when signing fails, and substring(0, 40) would then
        // throw StringIndexOutOfBoundsException.
        System.out.println("4. signMessage: " + signed.length() + " Base64 characters, " + signed.substring(0, 40) + "...");

        // 5. A secured call.
        JSONObject response = APIManager.getInstance().getSecuredResponse(Constants.LC_SERVER_URL, new JSONObject().put("amount", "10.00"), "POST");
        System.out.println("5. getSecuredResponse: status " + response.getString("status") + ", data " + response.get("data"));

        // 6.
        server.stop(0);
        System.out.println("6. server stopped");
    }

    /**
     * A key pair and certificate as the JustPay server issues them: CN the code, serialNumber
     * "Android-" and the device ID.
     */
    public static IdentityAttributes makeIdentity(String code, String deviceId) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        X500Name subject = new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.CN, code)
                .addRDN(BCStyle.SERIALNUMBER, "Android-" + deviceId).build();
        Date now = new Date();
        // Issuer equals subject, and the certificate is signed with its own key, so it is
        // self-signed. It has serial 1 and is valid from now for 86400000 ms, which is 24 hours.
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(subject, BigInteger.ONE, now,
                new Date(now.getTime() + 86400000L), subject, pair.getPublic());
        IdentityAttributes identity = new IdentityAttributes();
        // Setting the alias equal to the code is what lets JustPay look the identity up by code.
        identity.setIdentityAlias(code);
        identity.setPrivateKey(pair.getPrivate());
        identity.setCertificate(new JcaX509CertificateConverter()
                .getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate()))));
        return identity;
    }
}
