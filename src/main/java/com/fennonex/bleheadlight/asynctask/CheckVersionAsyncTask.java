package com.fennonex.bleheadlight.asynctask;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.fennonex.bleheadlight.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the app's store page at the given URL and, when the version it lists is newer than the
 * running one, tells the user with a toast. Any failure ends quietly.
 */
public class CheckVersionAsyncTask extends AsyncTask<String, Void, String> {

    // "Current Version", then any tags, spaces or colons, then a dotted version such as 1.2.3.
    private static final Pattern VERSION = Pattern.compile("Current Version(?:<[^>]*>|\\s|:)*(\\d+(?:\\.\\d+)+)", Pattern.CASE_INSENSITIVE);

    private Context context;
    private String currentVersionName;

    public CheckVersionAsyncTask(Context context, String currentVersionName) {
        this.context = context;
        this.currentVersionName = currentVersionName;
    }

    @Override
    protected String doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder page = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                page.append(line).append('\n');
            }
            reader.close();
            Matcher matcher = VERSION.matcher(page);
            return matcher.find() ? matcher.group(1) : null;
        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(String storeVersion) {
        if (storeVersion != null && isNewer(storeVersion, currentVersionName)) {
            Toast.makeText(context, context.getString(R.string.text_new_app_version, storeVersion), Toast.LENGTH_LONG).show();
        }
    }

    // Compares part by part as numbers, so "1.10" is newer than "1.9"; a missing part counts as 0.
    private static boolean isNewer(String store, String current) {
        String[] a = store.split("\\.");
        String[] b = current.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? Integer.parseInt(a[i]) : 0;
            int y = i < b.length ? Integer.parseInt(b[i]) : 0;
            if (x != y)
                return x > y;
        }
        return false;
    }
}
