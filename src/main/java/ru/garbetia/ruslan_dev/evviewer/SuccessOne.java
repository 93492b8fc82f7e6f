/*
 * Activity that shows one case's details, fetched as XML from a server API for the case ID passed
 * in the Intent. onCreate reads the user ID, password and focusID, binds the views and starts
 * GetCase. GetCase builds a report URL, downloads it through HttpHandler, and walks the XML with
 * XmlPullParser, putting one map per PROBLEM_RECORD into caseListArrayAll and copying each field
 * into activity fields. Its onPostExecute shows those fields and enables the status view when
 * clickPO is set. Clicking the status then runs SetVR, which sends a status update. These shared
 * fields are written on the background thread and read on the UI thread in onPostExecute.
 */
package ru.garbetia.ruslan_dev.evviewer;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class SuccessOne extends AppCompatActivity {

    /**
     * url holds the last request URL built by either task.
     */
    private String url = "Null", url2 = "Null";
    private static final String TAG = "SuccessOne";
    /**
     * Plain fields overwritten by every matching element, so with several records the last value
     * of each tag is the one displayed.
     */
    private String client, res, desc, reqtype, proir, status, date_created, comments;
    private ProgressDialog pDialog, pDialog2;
    public TextView txtfocusID;
    private String userID = "Null";
    private String userPswd = "Null";
    private String focusID = "Null";
    private TextView txtfocusproir, txtfocusstatus, txtfocusdesc, txtfocusclient, txtfocusreqtype, txtfocusdate, txtfocuscomments;

    /**
     * One map per PROBLEM_RECORD with keys caseID, client, desc, reqtype, proir, status,
     * date_created and comments.
     */
    private ArrayList<HashMap<String, String>> caseListArrayAll;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_success_one);

        Intent intent = getIntent();
        userID = intent.getStringExtra ("userID");
        userPswd = intent.getStringExtra ("userPswd");
        focusID = intent.getStringExtra ("focusID");

        setTitle("Кейс: " + focusID);
        txtfocusproir = findViewById(R.id.focusprior);
        txtfocusstatus = findViewById(R.id.focusstatus);
        txtfocusdesc = findViewById(R.id.focusdesc);
        txtfocusclient = findViewById(R.id.focusclient);
        txtfocusreqtype = findViewById(R.id.focusreqtype);
        txtfocusdate = findViewById(R.id.focusdate);
        txtfocuscomments = findViewById(R.id.focuscomments);

        // The status view starts non-clickable; GetCase.onPostExecute enables it when clickPO is
        // true.
        txtfocusstatus.setClickable(false);

        final Button button = findViewById(R.id.btnOpen);

        caseListArrayAll = new ArrayList<>();
        // The task runs asynchronously, so the detail fields stay null until its onPostExecute.
        new GetCase().execute();

        // Capture button clicks
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // The user and case IDs go through GatherJSONall.encodeParam before being placed
                // into the query string.
                String urlfocus = "https://ev.corp.example/evj/link.html?user_id=" + GatherJSONall.encodeParam(userID) + "&p_action=doRunDetailed&p_option=search.SearchReportDetailDisplay&p_id=" + GatherJSONall.encodeParam(focusID) + "&p_from_action=Search&p_from_option=Search";
                // Hands the https link to whichever app handles web URIs; startActivity throws
                // ActivityNotFoundException if none exists.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(urlfocus));
                startActivity(i);
            }
        });

        txtfocusstatus.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // clickPO is read at click time, so only a case whose last parsed STATUS matched
                // the specific value triggers the update.
                if (clickPO) {
                    new SetVR().execute();
                    // Set immediately, before the request finishes; SetVR's failure path restores
                    // the parsed status text.
                    txtfocusstatus.setText("Статус изменен");
                } else {
                    Log.d(TAG, "onClick: переход отключен");
                }
            }
        });

    }

    /**
     * Written on the background thread in GetCase and read in the click handler and onPostExecute.
     */
    private boolean clickPO = false;

    // /////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Async task class to update the case status by making HTTP call ////////
    // /////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    private class SetVR extends AsyncTask<Void, Void, Void> {
        HttpHandler nh;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Showing progress dialog
            pDialog2 = new ProgressDialog(SuccessOne.this);
            pDialog2.setMessage("Please wait...");
            // Non-cancelable, so the user waits until onPostExecute dismisses it.
            pDialog2.setCancelable(false);
            pDialog2.show();
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            // Sends the credentials and case ID in the query string along with fixed STATUS and
            // work-time parameters.
            url = "https://ev.corp.example/evj/ExtraView/ev_api.action?user_id=" + GatherJSONall.encodeParam(userID) + "&password=" + GatherJSONall.encodeParam(userPswd) + "" +
                    "&statevar=update&id=" + GatherJSONall.encodeParam(focusID) + "&STATUS=CTI_STATUS_INWOKR&CTI_WORKTIMEMININTERFACE=1";

            nh = new HttpHandler();
            // A null stream is treated as no server access; a non-null response is read into res
            // but its content is not inspected.
            InputStream streamData = nh.CallServer(url);

            if (streamData != null) {
                res = nh.StreamToString(streamData);
            } else {
                // View and Toast calls must run on the main thread, so they are posted from the
                // worker thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        txtfocusstatus.setText(status); // статус не изменен
                        Toast.makeText(getApplicationContext(),
                                "Нет доступа к серверу. Убедитесь что есть подключение к WiFi Corp",
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread after doInBackground whether the request succeeded or not.
            super.onPostExecute(result);
            // Dismiss the progress dialog
            if (pDialog2.isShowing())
                pDialog2.dismiss();

        }
    }

    // /////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Async task class to load the case details (XML) by making HTTP call ////////
    // /////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    private class GetCase extends AsyncTask<Void, Void, Void> {
        HttpHandler nh;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Showing progress dialog
            pDialog = new ProgressDialog(SuccessOne.this);
            pDialog.setMessage("Please wait...");
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            // Report query filtered by ITEM_ID, with paging fixed at 100 records starting from
            // record 1.
            url = "https://ev.corp.example/evj/ExtraView/ev_api.action?user_id=" + GatherJSONall.encodeParam(userID) + "&password=" + GatherJSONall.encodeParam(userPswd) + "" +
                    "&statevar=run_report&id=3641&page_length=100&record_start=1&record_count=100&ITEM_ID=" + GatherJSONall.encodeParam(focusID);

            // Reset so a repeated run does not append to earlier results.
            caseListArrayAll = new ArrayList<>();

            nh = new HttpHandler();
            InputStream streamData = nh.CallServer(url);
            // Used only if field tags arrive before any PROBLEM_RECORD start; each record start
            // replaces it.
            HashMap<String, String> caseList = new HashMap<>();
            if (streamData != null) {
                res = nh.StreamToString(streamData);
                try {
                    XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
                    pullParserFactory.setNamespaceAware(true);
                    XmlPullParser parser = pullParserFactory.newPullParser();
                    parser.setInput(new StringReader(res));
                    int eventType = parser.getEventType();
                    String currentTag = "", text = "";
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        // getName returns null for TEXT and document events, but currentTag is
                        // dereferenced only in the START_TAG and END_TAG branches, where it is
                        // set.
                        currentTag = parser.getName();

                        switch (eventType) {
                            case XmlPullParser.START_TAG:
                                // Without this reset, an empty element such as PRIORITY written as
                                // a self-closing tag would take the whitespace text seen between
                                // the previous end tag and this start tag.
                                text = ""; // у пустого элемента нет TEXT
                                if (currentTag.equalsIgnoreCase("PROBLEM_RECORD")) {
                                    caseList = new HashMap<>();
                                }
                                break;
                            case XmlPullParser.TEXT:
                                // The element's value is the last TEXT event seen before its end
                                // tag.
                                text = parser.getText();
                                break;

                            case XmlPullParser.END_TAG:

                                // Finishing a record stores its map and starts a fresh one so
                                // later fields cannot overwrite it.
                                if (currentTag.equalsIgnoreCase("PROBLEM_RECORD")) {
                                    caseListArrayAll.add(caseList);
                                    caseList = new HashMap<>();
                                }
                                else if (currentTag.equalsIgnoreCase("ID")) {
                                    caseList.put("caseID", text);
                                }
                                else if (currentTag.equalsIgnoreCase("CTI_CUST_LIST")) {
                                    client = text;
                                    caseList.put("client", client);
                                }
                                else if (currentTag.equalsIgnoreCase("SHORT_DESCR")) {
                                    desc = text;
                                    caseList.put("desc", desc);
                                }
                                else if (currentTag.equalsIgnoreCase("CTI_REQTYPE")) {
                                    reqtype = text;
                                    caseList.put("reqtype", reqtype);
                                }
                                else if (currentTag.equalsIgnoreCase("PRIORITY")) {
                                    proir = text;
                                    caseList.put("proir", proir);
                                }
                                else if (currentTag.equalsIgnoreCase("STATUS")) {
                                    status = text;
                                    caseList.put("status", status);
                                    // Recomputed for every STATUS element, so with several records
                                    // the last one decides.
                                    clickPO = status.equals("Получен ответ");
                                }
                                else if (currentTag.equalsIgnoreCase("DATE_CREATED")) {
                                    date_created = text;
                                    caseList.put("date_created", date_created);
                                }
                                else if (currentTag.equalsIgnoreCase("CTI_LAST_COMMENT")) {
                                    comments = text;
                                    caseList.put("comments", comments);
                                }
                                break;

                            default:
                                break;
                        }
                        eventType = parser.next();
                    }

                    } catch (Exception e) {
                    // On a parse error, fields set before the failure are kept and still
                    // displayed.
                    Log.d(TAG, "Error in ParseXML()", e);
                }
            } else {
                // On no response, the fields stay null and the views below show empty text.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(),
                                "Нет доступа к серверу. Убедитесь что есть подключение к WiFi Corp",
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Dismiss the progress dialog
            if (pDialog.isShowing())
                pDialog.dismiss();
            // TextView.setText(null) displays empty text, so missing tags leave blank fields.
            txtfocusproir.setText(proir);
            txtfocusstatus.setText(status);
            txtfocusdesc.setText(desc);
            txtfocusclient.setText(client);
            txtfocusreqtype.setText(reqtype);
            txtfocusdate.setText(date_created);
            txtfocuscomments.setText(comments);
            // Only enables the click; a non-matching status leaves the view as it was.
            if (clickPO) {
                txtfocusstatus.setClickable(true);
            }
        }

    }
}
