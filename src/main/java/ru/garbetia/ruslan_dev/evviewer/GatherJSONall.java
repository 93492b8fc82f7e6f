/*
 * Lists the cases of one assigned group from a report request and counts two of their statuses.
 * onCreate builds the report request with the encoded user and password, turns the saved
 * "chPosition" index into a group name in chPositionStr, and starts GetCases. GetCases shows a
 * blocking progress dialog and downloads the response in the background. It pull-parses each
 * PROBLEM_RECORD element into a map, keeps every record in caseListArrayAll, and puts those whose
 * CTI_ASSIGNEDGROUP equals chPositionStr into caseListArraySelect. onPostExecute binds the
 * selected list and the counts. A swipe reruns the task; tapping a row passes that record to
 * SuccessOne, and a menu item opens GatherJSONallPie with the credentials.
 */
package ru.garbetia.ruslan_dev.evviewer;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class GatherJSONall extends AppCompatActivity {
    private static final String TAG = GatherJSONall.class.getSimpleName();
    /**
     * Built in onCreate from the intent credentials; every GetCases run requests this same
     * request.
     */
    private String url = "Null";
    private String assignGroup = "Операторские решения";
    private String userID = "Null";
    private String userPswd = "Null";
    // отметка чек-бокса пользователя
    private boolean userSaveCheck = false;
    private static final String MY_PREFS_NAME = "";            //имя для хранения данных

    /**
     * Every parsed record, whatever its group; only filled here, the list shows the selected list.
     */
    private ArrayList<HashMap<String, String>> caseListArrayAll;//общий лист из XML
    /**
     * Records of the chosen group; backs the ListView and is indexed by click position.
     */
    private ArrayList<HashMap<String, String>> caseListArraySelect; //выбранный лист из XML
    private ListView lv;
    private ProgressDialog pDialog;
    private TextView statPo;
    private TextView statVr;
    /**
     * Status counters for the selected records only, reset at the start of each run.
     */
    private int statpoCount = 0;
    private int statvrCount = 0;
    private SharedPreferences sPrefname;
    /**
     * Stays at its initial value when the preference is missing (default 99) or outside 0 to 7.
     */
    private String chPositionStr = "";
    private SwipeRefreshLayout mSwipeRefreshLayout;


    public GatherJSONall() {
    }

    // кодирование значения для параметра запроса
    static String encodeParam(String value) {
        if (value == null) {
            return "null";
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gather_jsonall);
        //получили данные пароля авторизации с главного экрана
        userID = getIntent().getStringExtra("userID");
        userPswd = getIntent().getStringExtra("userPswd");
        userSaveCheck = getIntent().getBooleanExtra("userSave", false);
        // User and password are encoded so characters such as '&' or spaces cannot split the
        // query; for example "a b&c" is sent as "a+b%26c".
        url = "https://ev.example/evj/ExtraView/ev_api.action?user_id=" + encodeParam(userID) + "&password=" + encodeParam(userPswd) + "&statevar=run_report&id=3646&page_length=1000&record_start=1&record_count=1000";
        // Only the user is logged, not the request that holds the password.
        Log.d(TAG, "url requested for user: " + userID);

        //инициализация списков
        caseListArrayAll = new ArrayList<>();
        caseListArraySelect = new ArrayList<>();

        //обработка SwipeRefreshLayout
        mSwipeRefreshLayout = findViewById(R.id.swipe_container);
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // The adapter is cleared first, and the swipe spinner stops at once
                        // because the progress dialog of the new task takes its place.
                        lv.setAdapter(null);
                        new GetCases().execute(); //запуск парсинга
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                }
        );

        lv = findViewById(R.id.list);
        statPo = findViewById(R.id.statpo);
        statVr = findViewById(R.id.statvr);

        //читаем sharedPreferences
        try {
            sPrefname = getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE);
            // Index of the chosen group; 99 when never saved, which matches none of the branches
            // below.
            int chPosition = sPrefname.getInt("chPosition", 99);


            // Each name must equal the CTI_ASSIGNEDGROUP text exactly, since the filter uses
            // case-sensitive equals.
            if (chPosition == 0) {
                chPositionStr = "IPCC";
            } else if (chPosition == 1) {
                chPositionStr = "IPTV";
            } else if (chPosition == 2) {
                chPositionStr = "Operators";
            } else if (chPosition == 3) {
                chPositionStr = "UC";
            } else if (chPosition == 4) {
                chPositionStr = "Портальные решения";
            } else if (chPosition == 5) {
                chPositionStr = "ИТ-Инфраструктура";
            } else if (chPosition == 6) {
                chPositionStr = "Группа IPTV и Операторских решений";
            } else if (chPosition == 7) {
                chPositionStr = "Сетевые решения";
            }
            Log.d(TAG, "chPositionStr: " + chPositionStr);
        } catch (Exception e) {
            Log.w(TAG, "Failed to read SharedPreferences.");
        }
        // Must run after chPositionStr is set, because the background filter reads that field.
        new GetCases().execute(); //запуск парсинга

        setTitle("Список кейсов группы: " + chPositionStr);


        //функция нажатия ListItem
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
                //Создаем объект HashMap и получаем необходимые значения
                HashMap<String, String> caseItem = caseListArraySelect.get(position);//получаем позицию выбора из листа - из массива HashMap структуру, которая соответствует выбранной позиции

                String correctID = caseItem.get("caseID");
                Log.d(TAG, "onCreate: " + correctID);

                String correctProir = caseItem.get("proir");
                String correctStatus = caseItem.get("status");
                String correctDesc = caseItem.get("desc");
                String correctClient = caseItem.get("client");
                String correctReqtype = caseItem.get("reqtype");
                String correctDate_created = caseItem.get("date_created");

                //Передаем данные через намерение
                Intent intent = new Intent(GatherJSONall.this, SuccessOne.class);
                intent.putExtra("focusID", correctID);
                intent.putExtra("focusproir", correctProir);
                intent.putExtra("focusstatus", correctStatus);
                intent.putExtra("focusdesc", correctDesc);
                intent.putExtra("focusclient", correctClient);
                intent.putExtra("focusreqtype", correctReqtype);
                intent.putExtra("focusdate", correctDate_created);
                //передаем также сюда массив для отработки в SuccessOne
                intent.putExtra("focuscese", caseItem);
                //передаем пароль и имя пользователя
                intent.putExtra("userID", userID);
                intent.putExtra("userPswd", userPswd);

                startActivity(intent);
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_back_plus, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();

        switch (id) {
            case R.id.action_undo:
                finish();
                break;
            // Opens the pie view, passing the same credentials used for this report.
            case R.id.to_pie:
                Intent intent = new Intent(this, GatherJSONallPie.class); //при нажатии на кнопку вызываем новое окно
                intent.putExtra("userID", userID);
                intent.putExtra("userPswd", userPswd);
                startActivity(intent);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Closes the activity directly instead of the default back handling.
        finish();
    }

    /**
     * Async task class to get XML by making HTTP call
     */
    private class GetCases extends AsyncTask<Void, Void, Void> {

        HttpHandler sh;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Showing progress dialog
            pDialog = new ProgressDialog(GatherJSONall.this);
            pDialog.setMessage("Please wait...");
            // Not cancelable, so the user waits until onPostExecute dismisses it.
            pDialog.setCancelable(false);
            pDialog.show();

        }

        @Override
        protected Void doInBackground(Void... arg0) {
            statpoCount = 0;
            statvrCount = 0;
            // New lists for each run, so a refresh never appends to the previous result.
            caseListArrayAll = new ArrayList<>(); //обновление массива
            caseListArraySelect = new ArrayList<>(); //обновление массива
            sh = new HttpHandler();
            // A null stream means no response, which leads to the toast in the else branch.
            InputStream inputStream = sh.CallServer(url);
            //элементы списка пакета данных HashMap
            HashMap<String, String> caseItem = new HashMap<>();
            String caseID;
            String proir;
            // Status and group keep the last value read, since they are only assigned when their
            // element ends and are checked at the end of the record.
            String status = "";
            String desc;
            //Переменные по выбору клиентов выбор по группе назначения
            String group_assign = "";
            /*
            Список назначений:
            1. Портальные решения
            2. ИТ-Инфраструктура
            3. Группа IPTV и Операторских решений

             */

            //строка XML для разбора
            String stringXml = null;
            if (inputStream != null) {
                stringXml = sh.StreamToString(inputStream);

                //теперь парсим строку на листы таблицы
                XmlPullParserFactory pullParserFactory;
                try {
                    pullParserFactory = XmlPullParserFactory.newInstance();
                    pullParserFactory.setNamespaceAware(true);
                    XmlPullParser parser = pullParserFactory.newPullParser();
                    parser.setInput(new StringReader(stringXml));
                    int eventType = parser.getEventType();
                    // Holds the text read since the latest start tag; an end tag stores it under
                    // the matching key.
                    String currentTag = "";

                    while (eventType != XmlPullParser.END_DOCUMENT) {

                        // Null for TEXT events, but it is only used in the start and end tag
                        // branches.
                        String tag = parser.getName();
                        switch (eventType) {
                            case XmlPullParser.START_TAG:
                                // Keeps an empty element from storing the text of the element
                                // before it.
                                currentTag = ""; // у пустого элемента нет TEXT
                                if (tag.equalsIgnoreCase("PROBLEM_RECORD")) {
                                    //тег PROBLEM_RECORD - начало нового массива для карты
                                    caseItem = new HashMap<>();
                                }
                                break;
                            case XmlPullParser.TEXT:
                                // Whitespace between tags also arrives here, but the next start
                                // tag clears it before any field's own text.
                                currentTag = parser.getText();
                                break;
                            case XmlPullParser.END_TAG:
                                // A record is complete only at its end tag, after its ID, STATUS
                                // and CTI_ASSIGNEDGROUP children have been stored.
                                if (tag.equalsIgnoreCase("PROBLEM_RECORD")) {


                                    caseListArrayAll.add(caseItem);
                                    // Only records of the chosen group reach the screen and the
                                    // counters.
                                    if (group_assign.equals(chPositionStr)) {
                                        caseListArraySelect.add(caseItem);
                                        // Counted only among the selected records; any other
                                        // status counts nowhere.
                                        if (status.equals("Получен ответ")) {
                                            statpoCount++;
                                        }
                                        if (status.equals("В работе")) {
                                            statvrCount++;
                                        }
                                    }
                                    // A fresh map, so the next record's fields cannot overwrite
                                    // the one just stored.
                                    caseItem = new HashMap<>();
                                } else if (tag.equalsIgnoreCase("ID")) {
                                    caseID = currentTag;
                                    caseItem.put("caseID", caseID);
                                } else if (tag.equalsIgnoreCase("SHORT_DESCR")) {
                                    desc = currentTag;
                                    caseItem.put("desc", desc);
                                } else if (tag.equalsIgnoreCase("PRIORITY")) {
                                    proir = currentTag;
                                    caseItem.put("proir", proir);
                                } else if (tag.equalsIgnoreCase("STATUS")) {
                                    status = currentTag;
                                    caseItem.put("status", status);
                                } else if (tag.equalsIgnoreCase("CTI_ASSIGNEDGROUP")) {
                                    group_assign = currentTag;
                                    caseItem.put("assign", group_assign);
                                }
                                break;
                            default:
                                break;
                        }
                        eventType = parser.next();
                    }

                } catch (Exception e) {
                    Log.d(TAG, "Error in ParseXML()", e);
                }
            } else {
                // The toast has to be posted to the UI thread from doInBackground.
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(getApplicationContext(),
                                "Нет доступа к серверу. Убедитесь что есть подключение к WiFi EXAMPLE",
                                Toast.LENGTH_LONG)
                                .show();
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
            /**
             * Updating parsed XML data into ListView
             * */
            SimpleAdapter adapter = new SimpleAdapter(
                    GatherJSONall.this, caseListArraySelect,
                    R.layout.list_item, new String[]{"caseID", "proir", "status", "desc"},
                    new int[]{R.id.caseID, R.id.prior, R.id.status, R.id.desc});

            lv.setAdapter(adapter);

            // Counters were filled on the background thread and are read here on the UI thread
            // after the task ends.
            String strStatpoCount = Integer.toString(statpoCount);
            String strVrCount = Integer.toString(statvrCount);
            statPo.setText(getString(R.string.st_po) + strStatpoCount);
            statVr.setText(getString(R.string.st_vr) + strVrCount);
        }

    }


}
