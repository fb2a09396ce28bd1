/*
 * Static helpers shared by the screens. Values are strings in one private SharedPreferences file,
 * read and written by getValue and saveValue, with "" meaning unset; login state, cached replies
 * and seen-message marks all live there. Server requests run through ApiTask with URLs built from
 * siteUrl, and the ctx passed in receives the reply as its ResponseListener. The rest shows
 * dialogs, parses replies, checks number text and looks up contacts.
 */
package tortenex.yemoney.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.Callable;

import tortenex.yemoney.Main2Activity;

/**
 * Shared helpers of the screens: stored values, requests to the server, dialogs and replies
 * that more than one screen reads.
 */
public class AppHelper {

    /**
     * Reassigned on every getValue and saveValue call; it only holds the last preferences opened.
     */
    public static SharedPreferences sharedPreferences;
    /** Base URL of the company's server, ending with "/"; every request path is appended to it. */
    public static String siteUrl = "http://localhost:8080/";
    public static String apiKey = "yemoney-android";

    /**
     * A key never saved gives "", never null, so callers test for emptiness.
     */
    public static String getValue(Context ctx, String key) {
        sharedPreferences = ctx.getSharedPreferences("name_shared", Context.MODE_PRIVATE);
        return sharedPreferences.getString(key, "");
    }

    public static void saveValue(Context ctx, String key, String value) {
        sharedPreferences = ctx.getSharedPreferences("name_shared", Context.MODE_PRIVATE);
        sharedPreferences.edit().putString(key, value).apply();
    }

    /**
     * The two params ApiTask reads, full URL then method, in the form askServer passes them to
     * execute.
     */
    public static String[] buildRequest(String path, String method) {
        return new String[]{siteUrl + path, method};
    }

    /**
     * Logged in means a non-empty client_id, which ApiTask.handleLogin stores.
     */
    public static boolean isLoggedIn(Context ctx) {
        return !getValue(ctx, "client_id").equals("");
    }

    public static HashMap<String, String> getUserData(Context ctx) {
        HashMap<String, String> user = new HashMap<>();
        user.put("client_id", getValue(ctx, "client_id"));
        user.put("client_name", getValue(ctx, "client_name"));
        return user;
    }

    public static HashMap<String, String> getUserInfo(Context ctx) {
        return getUserData(ctx);
    }

    /**
     * Only sends the request; whatever follows happens in ctx's onResponse for type "logout".
     */
    public static void logout(Context ctx) {
        askServer(ctx, "android/logout", "logout");
    }

    /** Sends a request without data; the reply goes to the screen, which is the listener. */
    private static void askServer(Context ctx, String path, String type) {
        // Even with an empty map the server gets client_id, since onPreExecute adds it for a
        // logged-in client.
        ApiTask task = new ApiTask(ctx, new HashMap<String, String>(), null, null, type);
        // ctx must implement ResponseListener, or this cast throws ClassCastException.
        task.listener = (ResponseListener) ctx;
        task.execute(buildRequest(path, "POST"));
    }

    /** The FontAwesome glyph kept in strings.xml under that name. */
    public static String getIcon(Context ctx, String name) {
        // An unknown name makes getIdentifier return 0, and getString(0) then throws
        // Resources.NotFoundException.
        return ctx.getString(ctx.getResources().getIdentifier(name, "string", ctx.getPackageName()));
    }

    public static void showMessage(Context ctx, String title, String msg) {
        new AlertDialog.Builder(ctx).setTitle(title).setMessage(msg).setPositiveButton("موافق", null).show();
    }

    public static void showAlert(Context ctx, String title, String msg) {
        showMessage(ctx, title, msg);
    }

    /** Asks before a payment; OK runs onConfirm, cancel does nothing. */
    public static void showConfirmDialog(Context ctx, String type, String title, String service, String amount, String numberLine, final Callable<Void> onConfirm) {
        String msg = "الخدمة: " + service + "\nالمبلغ: " + amount + "\nالرقم: " + numberLine + "\nهل توافق؟";
        new AlertDialog.Builder(ctx).setTitle(title).setMessage(msg)
                .setPositiveButton("موافق", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // An exception from onConfirm is only printed; the dialog closes
                            // either way.
                            onConfirm.call();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                })
                .setNegativeButton("الغاء", null).show();
    }

    public static void setupHeader(Activity activity, String title, String page) {
        activity.setTitle(title);
    }

    public static void setScreenTitle(Activity activity, String title, String page) {
        setupHeader(activity, title, page);
    }

    /** Asks the server for the message shown when no ad pops up. */
    public static void afterAdsShown(Context ctx) {
        askServer(ctx, "android/getrad", "getrad");
    }

    /** Shows the message of the reply once: closing it marks its id as seen. */
    public static void handleRadResponse(Context ctx, JSONObject json) throws Exception {
        // Any stored value under "adid" + id, e.g. "adid2" for ad_id "2", suppresses the popup; a
        // missing ad_id or ad_text throws JSONException to the caller.
        String id = json.getString("ad_id");
        if (getValue(ctx, "adid" + id).equals("")) {
            Main2Activity.showNotePopup(ctx, json.getString("ad_text"), id);
        }
    }

    public static void handleAdsResponse(JSONObject json, Context ctx) {
        // Overwrites the previous copy kept under the key "getads".
        cacheResponse(ctx, "getads", json.toString());
    }

    public static void cacheResponse(Context ctx, String service, String response) {
        saveValue(ctx, service, response);
    }

    public static void updateBalance(Context ctx, String balance, TextView label) {
        label.setText(balance);
    }

    /** The "data" array of a reply, each item with its values as strings. */
    public static ArrayList<HashMap<String, String>> jsonToList(JSONObject json) throws Exception {
        ArrayList<HashMap<String, String>> list = new ArrayList<>();
        JSONArray data = json.getJSONArray("data");
        for (int i = 0; i < data.length(); i++) {
            JSONObject row = data.getJSONObject(i);
            HashMap<String, String> item = new HashMap<>();
            Iterator<String> keys = row.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                item.put(key, row.get(key).toString());
            }
            list.add(item);
        }
        return list;
    }

    public static boolean isNumber(String s) {
        // Whole-string match: "12" and "12.5" pass, while "", ".5", "12." and "-3" fail.
        return s.matches("[0-9]+(\\.[0-9]+)?");
    }

    public static boolean isDigits(String s) {
        // Digits only, no sign or point; "" fails.
        return s.matches("[0-9]+");
    }

    /** The name of the device contact with that number; "" when none or without READ_CONTACTS. */
    public static String findContactName(String number, String tag, Context ctx) {
        // Returns before any query when the number is empty or the permission is missing.
        if (number.isEmpty() || ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            return "";
        }
        // PhoneLookup matches by phone number; Uri.encode escapes characters such as "+" and "#"
        // in the path segment.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        Cursor cursor = ctx.getContentResolver().query(uri, new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
        if (cursor == null) {
            return "";
        }
        try {
            // Only the first match's name is used, and the cursor is closed on every path.
            return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup.DISPLAY_NAME)) : "";
        } finally {
            cursor.close();
        }
    }

    /** True when READ_CONTACTS is granted, else it asks for it and returns false. */
    public static boolean hasContactsPermission(Activity activity) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        // The user's answer arrives later in the activity's onRequestPermissionsResult with
        // request code 2, so this call returns false even if the permission is then granted.
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_CONTACTS}, 2);
        return false;
    }
}
