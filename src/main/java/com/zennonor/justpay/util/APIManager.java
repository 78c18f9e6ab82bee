/*
 * Sends one JSON request to the server and returns the parsed reply, encrypting the request and
 * decrypting the reply's payload with a key made for that call. The caller's request object gets
 * device, platform, package and selected-code fields taken from Constants. Its encrypted form
 * travels as the only field, "data", by PUT or POST. The call blocks until the server answers, so
 * it cannot run on Android's main thread. DEVICE_ID and PACKAGE are filled in by
 * ConfigManager.getStatus, which therefore has to run before any request.
 */
package com.zennonor.justpay.util;

import android.util.Log;

import com.zennonor.justpay.classes.CryptoUtil;

import java.util.concurrent.TimeUnit;

import javax.crypto.SecretKey;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class APIManager {
    private static APIManager manager;

    /**
     * Creates the shared instance on the first call. The class keeps no other fields, so nothing
     * is carried from one request to the next.
     */
    public static APIManager getInstance(){
        if(manager == null) manager = new APIManager() ;
        return manager ;
    }

    /**
     * Only the exact, case-sensitive string "PUT" selects PUT; any other value, including null or
     * "put", sends a POST. The caller's requestBody is changed in place and keeps the four added
     * fields afterwards.
     */
    public JSONObject getSecuredResponse(String url, JSONObject requestBody, String type) throws Exception {
        MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json; charset=utf-8");

        //Appending required fields to request body
        requestBody.put("device_id",Constants.DEVICE_ID);
        requestBody.put("platform",Constants.PLATFORM);
        requestBody.put("package",Constants.PACKAGE);
        requestBody.put("justpay_code",Constants.SELECTED_JP_CODE);

        // A new key is made for every call, and the response below is decrypted with this same key.
        SecretKey symmetricKey = CryptoUtil.getInstance().genSymmetricKey() ;
        // CryptoUtil encrypts the full plain JSON text under symmetricKey. Only that result goes
        // over the wire, wrapped as {"data": <result>}.
        String data = CryptoUtil.getInstance().getSecuredRequestData(symmetricKey,requestBody.toString()) ;
        JSONObject encryptedResquestBody = new JSONObject() ;
        encryptedResquestBody.put("data",data) ;

        if(Constants.DEBUG) {
            Log.e("Server URL", url);
            Log.e("Request", requestBody.toString());
            Log.e("Request(Enc)", encryptedResquestBody.toString());
        }

        final OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(30, TimeUnit.SECONDS);
        builder.readTimeout(30, TimeUnit.SECONDS);
        builder.writeTimeout(30, TimeUnit.SECONDS);
        builder.retryOnConnectionFailure(true);

        RequestBody requestParams = RequestBody.create(MEDIA_TYPE_JSON, encryptedResquestBody.toString());
        Request request = null;
        if("PUT".equals(type)){
            request = new Request.Builder()
                    .url(url)
                    .put(requestParams)
                    .build();
        }else{
            request = new Request.Builder()
                    .url(url)
                    .post(requestParams)
                    .build();
        }

        // The client is built from the builder so the 30-second timeouts and retry setting
        // apply.
        OkHttpClient client = builder.build();
        Response response = client.newCall(request).execute();

        // The HTTP status code is not checked, so an error reply is parsed like any other. A body
        // that is not JSON makes the JSONObject constructor throw, and a reply without "status"
        // makes getString throw.
        String output =  response.body().string() ;
        if(Constants.DEBUG) Log.e("Response",output) ;
        JSONObject obj = new JSONObject(output);
        // Only a reply with status "success" that also has "data" is decrypted. Any other reply is
        // returned exactly as the server sent it.
        if(obj.getString("status").equals("success")){
            if(obj.has("data")){
                String encryptedString = obj.getString("data");
                // Decryption is given the raw bytes of the same key that encrypted this request.
                JSONObject decrypt_obj = CryptoUtil.getInstance().decryptData(encryptedString, symmetricKey.getEncoded());
                if(Constants.DEBUG) Log.e("Response Decrypted",decrypt_obj.toString()) ;
                // Replacing the string with the decrypted object lets callers read "data" as a
                // JSONObject rather than as encrypted text.
                obj.remove("data");
                obj.put("data", decrypt_obj);
            }
        }

        return obj;
    }


}
