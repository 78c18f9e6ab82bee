package com.zennonor.justpay.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.zennonor.justpay.stubs.JustPayServerStub;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class APIManagerTest {

    private HttpServer server;
    private String url;

    @Before
    public void setUp() throws Exception {
        // Must run first: it fills DEFAULT_JP_CODE and the KEY_ENCIPHER certificate whose public
        // key enciphers each request's AES key.
        ConfigManager.getInstance().readJPJson(RuntimeEnvironment.getApplication());
        Constants.DEVICE_ID = "device-1";
        Constants.SELECTED_JP_CODE = Constants.DEFAULT_JP_CODE;
        // Port 0 picks a free port, so these tests do not clash with the 8787 of the bundled
        // config.
        server = JustPayServerStub.start(0);
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/justpay";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void securedPostReturnsDecryptedData() throws Exception {
        JSONObject body = new JSONObject().put("amount", "10.00");
        JSONObject response = APIManager.getInstance().getSecuredResponse(url, body, "POST");

        assertEquals("success", response.getString("status"));
        JSONObject data = response.getJSONObject("data");
        assertEquals("POST", data.getString("method"));
        assertEquals("10.00", data.getString("amount"));
        assertEquals("device-1", data.getString("device_id"));
        assertEquals("Android", data.getString("platform"));
        assertEquals("com.zennonor.justpay", data.getString("package"));
        assertEquals("JP001", data.getString("justpay_code"));
        // The library writes justpay_code into the caller's own body object, so the caller sees
        // the change after the call.
        assertEquals("JP001", body.getString("justpay_code"));
    }

    @Test
    public void onlyPutSelectsPut() throws Exception {
        assertEquals("PUT", APIManager.getInstance().getSecuredResponse(url, new JSONObject(), "PUT").getJSONObject("data").getString("method"));
        // The method match is case-sensitive: "put" falls back to POST.
        assertEquals("POST", APIManager.getInstance().getSecuredResponse(url, new JSONObject(), "put").getJSONObject("data").getString("method"));
    }

    @Test
    public void callsAtTheSameTimeEachGetTheirOwnAnswer() throws Exception {
        ExecutorService pool = Executors.newFixedThreadPool(4);
        List<Future<JSONObject>> answers = new ArrayList<>();
        // Twelve calls run on four threads. Each answer must carry its own request's amount, which
        // shows the shared APIManager does not cross answers between concurrent calls.
        for (int i = 0; i < 12; i++) {
            JSONObject body = new JSONObject().put("amount", String.valueOf(i));
            answers.add(pool.submit(() -> APIManager.getInstance().getSecuredResponse(url, body, "POST")));
        }
        for (int i = 0; i < 12; i++) {
            assertEquals(String.valueOf(i), answers.get(i).get().getJSONObject("data").getString("amount"));
        }
        pool.shutdown();
    }

    @Test
    public void errorAnswerComesBackUnchanged() throws Exception {
        Constants.SELECTED_JP_CODE = null;
        JSONObject response = APIManager.getInstance().getSecuredResponse(url, new JSONObject(), "POST");

        assertEquals("error", response.getString("status"));
        assertTrue(response.getString("message").contains("justpay_code"));
        assertFalse(response.has("data"));
    }
}
