/*
 * Stand-in for the JustPay server, which can't be had here: a small HTTP server on this machine
 * holding the private key of justpay.json's key_encipher certificate. For any path, POST or PUT,
 * it recovers the request's AES key, decrypts the request and answers, under the same key, the
 * request's fields and the HTTP method it got; a request it cannot read, or that lacks device_id,
 * platform, package or justpay_code, gets {"status":"error","message":...}.
 */
package com.zennonor.justpay.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zennonor.justpay.classes.CryptoUtil;

import org.bouncycastle.util.encoders.Base64;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.Cipher;

public class JustPayServerStub {

    private static final String KEY_ENCIPHER_PRIVATE_KEY = "MIIEvQIBADANBgkqhkiG9w0BAQEFAASCBKcwggSjAgEAAoIBAQC+tzYPWsgssM60hkLJ2G/44qRGi8BvST9irQRFOqJL2YRT4fwW8LNzzMVD5KwhmtUtbw0EPxg3hQrSS4+jh5o0+ioMmwhIscvx6xD6rH9pYYK67p/1zPBQJglrhVs/DiRgM1wN9fGcvTvOu2Dt31jBWe6tFVvwqGMH20ZN005okquXC61HO/9jgd3151R9HAmaXQq7GPgik49KyAQpxiRQgS2BUdjphkhjxH+SzL+2swjGckA/yc8dYfXXHMKoMw+J85352TL1uNmAg3W3Z/JpBXvcT4cg+8lI2xt6mcr12shGV1Dj+syT8bjPwJ/PYsUOOFCuuR1tZgrNVj5Tw0p9AgMBAAECggEAGp2C492tdd8u2a6q/3Q/HCK0/ktejalROTogEHFAWQmAGBy/i4wH3y9CkFkHVKFBAtguntsXTBg7DGITJ6Uy9hW7bIruOwblCVvewLz2AwTis6e9lxYEq4rDYcf4lfIpTWudey1JjLAz+oPX4Rp8Tm94iZsje5BkUaJeS1oj5R/k4vokbZlGmYYdHGT5eODPvUsduCpNiBCMkofI2AcWAXYyLi4wRpzIFLk26agMioXfdPpI6Cde1ENxb4xK6OBgR6mgknKxnrRjw3xk7wnHNK1k4qpJxrp1PVtJUZ1Zl+7UemdAZH5iIenp76kZC84j/OUXWa7CrtQRmROmRLqtwQKBgQD1buElbRHrDo56srd6JqUzdjyJEnfDyE/BMhdWBCa6XQDdkbav2XxCVZvuyHn25p5R48UTD37J/nLhPk/Dg8ayK0KbfJKzfzkNjxvY3LG//D8lDHHHQw1g1FWvm1iwPBrDu9FtJT1ZC/XgvZaCQB2Ba4aCMZX3i3S9FyTehbB7GQKBgQDG7T7eSzKjkHA1AhQzvj6dUVXiPuGll2TCiMDupF13tQVjdnQStDN8aZhB45mJ39scWtGC4gYxMBzE6JS5IjQ9WQo8ig8+NMcMC2AZe7+YTBCxnHFqE3E8Z0uEs8tmJtg+81OYvO1MHMeBl7Sl50uKMsJCEUJgAIsDyPetKOdbBQKBgQCb3mgkUamAg4UfDWMSs3pVPXDiiJUBBLUJ+Brz6L0DvE7xaDoCYffVVPMr6avzjrDbRvEA0uVtuSgSPnV/sK++tVSe1LWCQ3jjUJCZ4EcOq08a41Va/A2CAjfMx7bCbdl9l0lArNbSN5NWwHDWlYtnhvcstfsM9EcWU515qKPU+QKBgG6CrkJgFCm5vBw2o3J7Zd2Pqd6egEy15kwMHOJ2fVZbQjsXOzSI13FuWB+CiXGG4vrFmU7UsgvxZoodi0GuNsc+B+nJ6N3uBAY065Y8oRvCZiPFfVwooOelmtaF66E8QzX1h6N6kXmPI2ZjGQBxlg2YVULOw8kBhDj+FFomNyDhAoGAYkKe0p7UUeeOdswiA4qD6Lok6HIF8ja2T7rAhjtgYB8FCM8KciVX5G7vd+CGlN3pxBaQXpdnAWKVK13SI5yKvPfIM0191jLdltbugsYuv8grktMAeJiPouXOibaipWszwTwk5uycb7zsmtdz21DChNi8dhk+QSOo7bsl3Z48VNA=";
    private static final String[] REQUIRED = {"device_id", "platform", "package", "justpay_code"};

    /** Serves on 127.0.0.1 at the port given (0 for a free one) until stopped. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", JustPayServerStub::handle);
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String answer;
        try {
            answer = answer(exchange);
        } catch (Exception e) {
            answer = "{\"status\":\"error\",\"message\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String answer(HttpExchange exchange) throws Exception {
        String data = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getString("data");
        String[] parts = data.split(":");
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(KEY_ENCIPHER_PRIVATE_KEY))));
        byte[] key = rsa.doFinal(Base64.decode(parts[0]));
        JSONObject request = CryptoUtil.getInstance().decryptData(parts[1], key);
        for (String field : REQUIRED) {
            if (!request.has(field)) throw new IllegalArgumentException(field + " is missing");
        }
        request.put("method", exchange.getRequestMethod());
        byte[] reply = CryptoUtil.getInstance().encrypt(key, request.toString().getBytes(StandardCharsets.UTF_8));
        return new JSONObject().put("status", "success").put("data", new String(Base64.encode(reply))).toString();
    }
}
