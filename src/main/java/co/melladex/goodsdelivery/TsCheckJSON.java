/*
 * Keeps one timestamp, under "last_alerted_date", in a small JSON file in the app's files
 * directory, and tells whether it is older than a given number of seconds. The constructor loads
 * the file once into jobj. setTs updates jobj and rewrites the whole file, while getTs parses the
 * value already in memory. A missing or unreadable file starts as an empty object, so isOlderThan
 * returns true until setTs is called.
 */
package co.melladex.goodsdelivery;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class TsCheckJSON {
    private JSONObject jobj;
    private Context ctx;
    private final String key = "last_alerted_date";
    /**
     * Seconds precision with no zone field, so formatting and parsing both use the device's
     * default time zone.
     */
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    private String fname;

    public TsCheckJSON(Context ctxt, String fname) {
        this.fname = fname;
        ctx = ctxt;
        File file = new File(ctx.getFilesDir(), fname);
        try {
            BufferedReader reader = new BufferedReader(new FileReader(file));
            int fsize = (int) file.length();
            char[] buffer;
            buffer = new char[fsize + 1];
            reader.read(buffer, 0, fsize);
            jobj = new JSONObject(new String(buffer));
            reader.close();
        } catch (IOException | JSONException e) {
            // On any read or parse failure the object starts empty; the file on disk is not
            // changed until the next setTs.
            jobj = new JSONObject();
            e.printStackTrace();
        }
    }

    public void setTs(Date dt) {
        File file = new File(ctx.getFilesDir(), fname);
        try {
            // jobj is updated before the write, so a failed write still leaves the new value in
            // memory for this instance.
            jobj.put(key, format.format(dt));
            // FileWriter truncates the file, so it always holds exactly the current jobj.
            BufferedWriter writer = new BufferedWriter(new FileWriter(file));
            writer.write(jobj.toString());
            writer.close();
        } catch (JSONException | IOException e) {
            e.printStackTrace();
        }
    }

    public Date getTs() {
        // Returns null when the key is missing or its text does not match the date format.
        if (jobj.has(key) == true) {
            try {
                return (format.parse(jobj.getString(key)));
            } catch (JSONException | ParseException e) {
                e.printStackTrace();
                return (null);
            }
        }
        return (null);
    }

    public JSONObject getJSON() {
        return (jobj);
    }

    /**
     * Only the file is deleted; jobj keeps its contents, so getTs on this instance still returns
     * the old value.
     */
    public void remove() {
        File file = new File(ctx.getFilesDir(), fname);
        file.delete();
    }

    // timeDiff is in seconds; true when no timestamp is stored
    public boolean isOlderThan(long timeDiff) {
        Date earlier = getTs();
        if (earlier == null) {
            return (true);
        } else {
            Date now = new Date();
            // Example: stored 10:00:00 and now 10:05:30 gives 330 seconds, so isOlderThan(300) is
            // true and isOlderThan(600) is false; exactly equal counts as older.
            long secs = (now.getTime() - earlier.getTime()) / 1000;
            if (secs < timeDiff) {
                return (false);
            }
            return (true);
        }

    }
}
