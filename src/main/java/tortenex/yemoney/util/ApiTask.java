/*
 * Runs one request off the main thread and hands the reply text back on it. onPreExecute disables
 * the button and adds the stored client_id for a logged-in client. doInBackground answers either
 * from OfferDatabase or by form-encoding postData and sending it. onPostExecute re-enables the
 * button and passes the reply, type and fromCache to listener. Failures never throw out of the
 * task: they become a JSON reply with an empty success.
 */
package tortenex.yemoney.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Button;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import tortenex.yemoney.LoginActivity;
import tortenex.yemoney.Main2Activity;

/**
 * Sends one request to the server: params[0] is the URL, params[1] "POST" (form body) or "GET"
 * (query string). The reply goes to the listener, or, for a login without one, is handled here.
 */
public class ApiTask extends AsyncTask<String, Void, String> {

    /**
     * Set by the caller after construction and before execute; read only in onPostExecute, where
     * it takes precedence over the built-in login handling.
     */
    public ResponseListener listener;
    private final Context context;
    private final HashMap<String, String> postData;
    private final Button button;
    private final String type;
    // "1" when the reply was built from the local database, "0" when it came from the server
    private String fromCache = "0";

    /**
     * type names the request for the listener and, on the cache path, the OfferDatabase table
     * read; onPreExecute may add client_id to the caller's postData map.
     */
    public ApiTask(Context context, HashMap<String, String> postData, Object unused, Button button, String type) {
        this.context = context;
        this.postData = postData;
        this.button = button;
        this.type = type;
    }

    @Override
    protected void onPreExecute() {
        if (button != null) {
            button.setEnabled(false);
        }
        if (AppHelper.isLoggedIn(context) && !postData.containsKey("client_id")) {
            postData.put("client_id", AppHelper.getValue(context, "client_id"));
        }
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            // Only an isserver value of exactly "0" tries the local copy; an empty table, or a
            // type that is no table, falls through to the server, which then also receives
            // isserver.
            if ("0".equals(postData.get("isserver"))) {
                OfferDatabase db = new OfferDatabase(context);
                JSONArray rows = db.getItems(type);
                db.close();
                if (rows.length() > 0) {
                    fromCache = "1";
                    return new JSONObject().put("success", "1").put("error", "").put("data", rows).toString();
                }
            }
            // Builds key=value pairs joined by '&', both URL-encoded, with a null value sent as
            // empty: {clientpass="1 2"} gives "clientpass=1+2"; the pair order follows HashMap
            // iteration.
            StringBuilder query = new StringBuilder();
            for (Map.Entry<String, String> entry : postData.entrySet()) {
                if (query.length() > 0) {
                    query.append('&');
                }
                query.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
            }
            boolean isPost = params[1].equals("POST");
            HttpURLConnection connection = (HttpURLConnection) new URL(isPost ? params[0] : params[0] + "?" + query).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod(params[1]);
            if (isPost) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream out = connection.getOutputStream();
                out.write(query.toString().getBytes("UTF-8"));
                out.close();
            }
            // HttpURLConnection throws here for error statuses of 400 and up, so such replies,
            // like timeouts, end in the catch reply.
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                reply.write(buffer, 0, n);
            }
            in.close();
            connection.disconnect();
            return reply.toString("UTF-8");
        } catch (Exception e) {
            // quote escapes the message so the reply stays valid JSON; the empty success is what
            // handleLogin treats as failure.
            return "{\"success\":\"\",\"error\":" + JSONObject.quote("تعذر الاتصال بالخادم: " + e.getMessage()) + "}";
        }
    }

    @Override
    protected void onPostExecute(String reply) {
        if (button != null) {
            button.setEnabled(true);
        }
        if (listener != null) {
            listener.onResponse(reply, type, fromCache);
        } else if (type.equals("login")) {
            handleLogin(reply);
        }
    }

    /**
     * Empty success or a non-empty error counts as failure and is shown on LoginActivity.
     * Otherwise it stores the client's id and name and the login and password just sent, which
     * FingerprintAuthenticator reads later. It then opens Main2Activity and finishes context,
     * which must be an Activity for the cast. A missing key or a non-JSON reply ends in the catch.
     */
    private void handleLogin(String reply) {
        try {
            JSONObject json = new JSONObject(reply);
            String error = json.getString("error");
            if (json.getString("success").equals("") || !error.equals("")) {
                LoginActivity.showResult(error);
                return;
            }
            AppHelper.saveValue(context, "client_id", json.getString("client_id"));
            AppHelper.saveValue(context, "client_name", json.getString("client_name"));
            AppHelper.saveValue(context, "clientlogin", postData.get("clientlogin"));
            AppHelper.saveValue(context, "clientpass", postData.get("clientpass"));
            Intent intent = new Intent(context, Main2Activity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
            ((Activity) context).finish();
        } catch (Exception e) {
            LoginActivity.showResult("خطأ اثناء قراءة البيانات");
        }
    }
}
