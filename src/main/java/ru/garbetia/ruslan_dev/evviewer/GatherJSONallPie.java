/*
 * Shows a pie chart of how many cases the report server returns per assigned group. onCreate
 * builds the request URL from the userID and userPswd extras and starts GetCases. Its
 * doInBackground fetches the report through HttpHandler, walks the XML with a pull parser and
 * counts records per CTI_ASSIGNEDGROUP value. onPostExecute hands the map to PieView and
 * invalidates it, so onDraw repaints the slices and the legend. The url field is written in
 * onCreate before the task starts and is read on the worker thread, so that order must stay.
 */
package ru.garbetia.ruslan_dev.evviewer;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.InputStream;
import java.io.StringReader;
import java.util.LinkedHashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class GatherJSONallPie extends AppCompatActivity {
    private static final String TAG = GatherJSONallPie.class.getSimpleName();
    /**
     * Overwritten in onCreate before GetCases is executed; doInBackground only ever sees the built
     * request.
     */
    private String url = "Null";
    /**
     * Created in onPreExecute and dismissed in onPostExecute, both on the main thread.
     */
    private ProgressDialog pDialog;
    /**
     * Kept so that GetCases can replace its counts and ask it to redraw.
     */
    private PieView pie;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Кейсы по группам");
        // The chart is the whole content view with no layout resource, which is why the tests
        // reach it as the first child of android.R.id.content.
        pie = new PieView(this);
        setContentView(pie);
        //получили данные пароля авторизации
        String userID = getIntent().getStringExtra("userID");
        String userPswd = getIntent().getStringExtra("userPswd");
        // The credentials go through GatherJSONall.encodeParam before being put into the query
        // string; EvServer answers id=3646 with every case.
        url = "https://ev.example/evj/ExtraView/ev_api.action?user_id=" + GatherJSONall.encodeParam(userID) + "&password=" + GatherJSONall.encodeParam(userPswd) + "&statevar=run_report&id=3646&page_length=1000&record_start=1&record_count=1000";
        // execute returns at once and the fetch runs off the main thread, so the chart first draws
        // with an empty map.
        new GetCases().execute(); //запуск парсинга
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_back, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the undo item closes the screen; every item is still passed on to the superclass.
        if (item.getItemId() == R.id.action_undo) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Async task class to count the cases per assigned group
     */
    private class GetCases extends AsyncTask<Void, Void, LinkedHashMap<String, Integer>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog cannot be cancelled, so the screen stays blocked until onPostExecute.
            // That always happens, because doInBackground returns a map even after a failed fetch.
            pDialog = new ProgressDialog(GatherJSONallPie.this);
            pDialog.setMessage("Please wait...");
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected LinkedHashMap<String, Integer> doInBackground(Void... arg0) {
            // Insertion order is the order in which groups first appear, and it fixes both slice
            // and legend order; the pie test expects "{UC=3, IPTV=2, =1}".
            LinkedHashMap<String, Integer> groups = new LinkedHashMap<>(); //число кейсов по группам
            HttpHandler sh = new HttpHandler();
            // CallServer gives null on any connection error and also on a refused login, since an
            // HTTP error status makes getInputStream throw.
            InputStream inputStream = sh.CallServer(url);
            if (inputStream != null) {
                try {
                    XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
                    XmlPullParser parser = pullParserFactory.newPullParser();
                    // The whole body is read into a string first and parsed from memory.
                    parser.setInput(new StringReader(sh.StreamToString(inputStream)));
                    // text holds the latest character data; group holds the current record's group
                    // until that record closes.
                    String text = "";
                    String group = "";
                    int eventType = parser.getEventType();
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        if (eventType == XmlPullParser.START_TAG) {
                            // Reset on each start tag, so an empty element yields "" instead of
                            // the text of the element before it, such as the whitespace between
                            // tags.
                            text = ""; // у пустого элемента нет TEXT
                        } else if (eventType == XmlPullParser.TEXT) {
                            text = parser.getText();
                        } else if (eventType == XmlPullParser.END_TAG && parser.getName().equalsIgnoreCase("CTI_ASSIGNEDGROUP")) {
                            // The group is taken when its closing tag arrives, from the text
                            // collected since its start tag.
                            group = text;
                        } else if (eventType == XmlPullParser.END_TAG && parser.getName().equalsIgnoreCase("PROBLEM_RECORD")) {
                            // Counted when each record closes. A record with no group element or
                            // an empty one is counted under the key "", and group is then cleared
                            // so the next record cannot inherit it. Example: records UC, UC, empty
                            // give {UC=2, =1}.
                            Integer count = groups.get(group);
                            groups.put(group, count == null ? 1 : count + 1);
                            group = "";
                        }
                        eventType = parser.next();
                    }
                } catch (Exception e) {
                    // Parse errors are only logged; the counts gathered up to that point are still
                    // returned and drawn.
                    Log.d(TAG, "Error in ParseXML()", e);
                }
            } else {
                // A Toast must be shown from the main thread, so it is posted there. The empty map
                // is returned and the chart stays blank.
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(getApplicationContext(),
                                "Нет доступа к серверу. Убедитесь что есть подключение к WiFi EXAMPLE",
                                Toast.LENGTH_LONG)
                                .show();
                    }
                });
            }
            return groups;
        }

        @Override
        protected void onPostExecute(LinkedHashMap<String, Integer> result) {
            super.onPostExecute(result);
            // Dismissed before the data is set, whether or not any groups were found.
            if (pDialog.isShowing())
                pDialog.dismiss();
            // The package-visible field is replaced as a whole; invalidate schedules onDraw on the
            // main thread.
            pie.counts = result;
            pie.invalidate();
        }
    }

    /**
     * Круговая диаграмма: сектор и подпись "группа: число" для каждой группы
     */
    static class PieView extends View {
        /**
         * Colours repeat in turn, so the ninth group reuses the first colour.
         */
        private static final int[] COLORS = {0xFF3F51B5, 0xFFE91E63, 0xFF4CAF50, 0xFFFF9800,
                0xFF9C27B0, 0xFF00BCD4, 0xFF795548, 0xFF607D8B};
        /**
         * Empty until GetCases finishes, so early draws paint nothing and the tests can poll it
         * for the result.
         */
        LinkedHashMap<String, Integer> counts = new LinkedHashMap<>();
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        PieView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Every stored count is at least 1, so total is at least 1 whenever the loop below
            // runs, and the division there cannot be by zero.
            int total = 0;
            for (int count : counts.values()) {
                total += count;
            }
            // Pie diameter: the smaller of the width and half the height, minus 20 px of margin on
            // each side; the lower half is left for the legend. Example: 720×1280 px gives
            // min(720, 640) − 40 = 600.
            float size = Math.min(getWidth(), getHeight() / 2f) - 40;
            RectF oval = new RectF(20, 20, 20 + size, 20 + size);
            // 16 sp converted to pixels; it sets the text size, the size of the colour square and
            // the legend line spacing.
            float text = getResources().getDisplayMetrics().scaledDensity * 16;
            paint.setTextSize(text);
            // drawArc measures angles clockwise from 3 o'clock, so −90 starts the first slice at
            // 12 o'clock.
            float start = -90;
            // First legend baseline: the oval ends at 20 + size, then a 20 px gap, then one text
            // height.
            float y = size + 40 + text;
            int i = 0;
            for (Map.Entry<String, Integer> group : counts.entrySet()) {
                // Share of the full circle. For {UC=3, IPTV=2, ""=1}, total 6 gives slices of 180,
                // 120 and 60 degrees.
                float sweep = 360f * group.getValue() / total;
                paint.setColor(COLORS[i++ % COLORS.length]);
                // useCenter true draws a wedge to the centre rather than only an arc.
                canvas.drawArc(oval, start, sweep, true, paint);
                // A square swatch of text height in the slice colour, with its bottom on the
                // label's baseline.
                canvas.drawRect(20, y - text, 20 + text, y, paint);
                paint.setColor(Color.BLACK);
                // Label "group: count"; the empty group shows as ": 1".
                canvas.drawText(group.getKey() + ": " + group.getValue(), 30 + text, y, paint);
                start += sweep;
                // Each legend line is 1.5 text heights below the one before.
                y += text * 1.5f;
            }
        }
    }
}
