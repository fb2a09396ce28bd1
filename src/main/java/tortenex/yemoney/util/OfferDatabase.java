package tortenex.yemoney.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Local copy of the unit and package lists, one table per service name, each row kept as the
 * JSON text of one list item.
 */
public class OfferDatabase extends SQLiteOpenHelper {

    public String mobileUnitsTable = "getmobile";
    public String whyUnitsTable = "getwhy";
    public String sabaUnitsTable = "getsaba";
    public String mtnUnitsTable = "getmtn";
    public String mobileOffersTable = "getmobileoffers";
    public String mtnOffersTable = "getmtnoffers";
    /**
     * Used for create, drop and the name check in getItems. A new table needs a name here and a
     * version raise, since onCreate runs only for a new file.
     */
    private static final String[] TABLES = {"getmobile", "getwhy", "getsaba", "getmtn", "getmobileoffers", "getmtnoffers", "getsabaoffers"};

    public OfferDatabase(Context context) {
        // Raising the version runs onUpgrade, which drops every table and its saved rows.
        super(context, "offers.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String table : TABLES) {
            db.execSQL("CREATE TABLE " + table + " (id INTEGER PRIMARY KEY AUTOINCREMENT, item TEXT)");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (String table : TABLES) {
            db.execSQL("DROP TABLE IF EXISTS " + table);
        }
        onCreate(db);
    }

    /** Replaces the rows of the table with the items of the list. */
    public void saveItems(String table, ArrayList<HashMap<String, String>> items) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // The delete and the inserts share one transaction, so a failure keeps the old rows.
            db.delete(table, null, null);
            for (HashMap<String, String> item : items) {
                ContentValues values = new ContentValues();
                // Each value is stored as a JSON string.
                values.put("item", new JSONObject(item).toString());
                db.insert(table, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** The rows of the table in the order they were saved; empty for a name that is no table. */
    public JSONArray getItems(String table) {
        JSONArray items = new JSONArray();
        // Only names in TABLES are queried; any other name gives an empty array.
        if (!Arrays.asList(TABLES).contains(table)) {
            return items;
        }
        // Ordered by id, which is insertion order.
        Cursor cursor = getReadableDatabase().query(table, new String[]{"item"}, null, null, null, null, "id");
        try {
            while (cursor.moveToNext()) {
                items.put(new JSONObject(cursor.getString(0)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            cursor.close();
        }
        return items;
    }
}
