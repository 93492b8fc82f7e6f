/*
 * Shows the time entries written off by one user for one date, together with the day's total.
 * onCreate sets the date to today and picks the email to match: a saved "nameEV" preference, or
 * else the intent extra. It shows both in textTime1 and starts GetUser. Tapping textTime1 opens a
 * date picker that rewrites bDay, clears the table and runs GetUser again. GetUser works in the
 * background on shared activity fields: it finds the user's id and names in the user list, then
 * fetches that day's entries into caseTimeList and fullTime, which onPostExecute binds to the list
 * on the UI thread.
 */
package ru.garbetia.ruslan_dev.evviewer;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EvTime extends AppCompatActivity {
    private static final String TAG = EvTime.class.getSimpleName();


    private String userEmail = "Null";
    private String userPswd = "Null";
    /**
     * Name of the private SharedPreferences store opened in onCreate to read the saved "nameEV"
     * address.
     */
    private static final String MY_PREFS_NAME = "";    //имя для хранения данных

    /**
     * Raw saved value from preferences; only used to decide whether it replaces the intent email.
     */
    private String userIDEvTime;
    /**
     * Email actually used, both in the header text and for matching the "email" field of the user
     * list.
     */
    private String userEmailEvTime;

    private SharedPreferences sPrefname;

    private String lastName;
    private String firstName;
    /**
     * Stays 0 until a user-list entry matches; the time-entry request is sent only when it is
     * above 0.
     */
    private int userID;
    private int groupID;
    /**
     * Kept as yyyy-MM-dd and sent unchanged as the date parameter; written in onCreate and in
     * onDateSet.
     */
    private String bDay; // используемая дата
    private TextView textTime1;
    private TextView textTime2;

    /**
     * Filled on each click only so the picker opens on today, not on the date currently shown.
     */
    private int mYear, mMonth, mDay; //переменные типа int для хранения даты
    private Calendar mCurrentDate; //календарь Java

    //переменные для листов из JSON
    private ArrayList<HashMap<String, String>> caseTimeList;
    /**
     * Inflated once; the picker click removes it from the list and each onPostExecute adds it
     * again, so a reload does not stack a second copy after a picker round.
     */
    private View header;

    LayoutInflater inflater;
    ListView lvTime;

    /**
     * User-list request; the response is a JSON array of users searched by email.
     */
    private final String url = "https://ev.example/ev-time/api/users/index?token=YOUR_API_TOKEN";

    public EvTime() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ev_time);
        setTitle(getString(R.string.writeOffTime));
        //получили данные пароля авторизации с главного экрана
        userEmail = getIntent().getStringExtra("userID");
        userPswd = getIntent().getStringExtra("userPswd");
        lvTime = findViewById(R.id.listTime);
        textTime1 = findViewById(R.id.timeText1);
        textTime2 = findViewById(R.id.timeText2);
        // Таблица для каждого сообщения
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Создаем заголовок
        header = inflater.inflate(R.layout.list_case_time_header, null);


        // вначале берем текущую дату
        Date now = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        bDay = formatter.format(now); // берем текущую дату
        //посмотрим в SharedPreferences, может сохранили адрес регистрации
        sPrefname = getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE);
        userIDEvTime = sPrefname.getString("nameEV", "");
        // A saved value of three characters or fewer, including the missing-key default, falls
        // back to the email from the intent.
        if (userIDEvTime.length() > 3) {
            userEmailEvTime = userIDEvTime;
        } else {
            userEmailEvTime = userEmail;
        }
        textTime1.setText(getString(R.string.ch_data) + bDay + getString(R.string.ch_for) + userEmailEvTime);
        textTime1.setOnClickListener(setDate);

        // First load, for today's date.
        new GetUser().execute();
    }

    //обработчик выбора даты
    private final View.OnClickListener setDate = new View.OnClickListener() {
        public void onClick(View view) {
            //получаем текущую дату
            mCurrentDate = Calendar.getInstance();
            mYear = mCurrentDate.get(Calendar.YEAR);
            mMonth = mCurrentDate.get(Calendar.MONTH);
            mDay = mCurrentDate.get(Calendar.DAY_OF_MONTH);

            //создаем диалоговое окно с помощью DatePickerDialog и вызываем его
            new DatePickerDialog(EvTime.this, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                    //записываем в переменную используемую дату - очередную
                    String yearStr = Integer.toString(year);
                    String monthStr;
                    String dayStr;
                    // Picker months are zero-based, so month 8 becomes "09" and month 9 becomes
                    // "10"; the test is on the raw value, before adding 1.
                    if (month < 9) {
                        monthStr = "0" + (month + 1);
                    } else {
                        monthStr = Integer.toString(month + 1);
                    }
                    // Pads the day to two digits, e.g. 5 becomes "05", so bDay keeps the
                    // yyyy-MM-dd layout of the formatter used in onCreate.
                    if (dayOfMonth < 10) {
                        dayStr = "0" + dayOfMonth;
                    } else {
                        dayStr = Integer.toString(dayOfMonth);
                    }
                    bDay = yearStr + "-" + monthStr + "-" + dayStr;
                    textTime1.setText(getString(R.string.ch_data) + bDay + getString(R.string.ch_for) + userEmailEvTime);
                    // вызываем парсинг
                    new GetUser().execute();
                }
            }, mYear, mMonth, mDay).show();
            //убираем существующую таблицы (если она есть) при вызове диалогового окна в календаре
            lvTime.setAdapter(null);
            lvTime.removeHeaderView(header);
        }
    };

    // кодирование значения для параметра запроса
    private static String encodeParam(String value) {
        // A null value is sent as the literal text "null" rather than failing.
        if (value == null) {
            return "null";
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported on Java, so this fallback of returning the raw text is not
            // reached in practice.
            return value;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_back, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();

        // Only action_undo is handled here; every item still goes on to the superclass.
        switch (id) {
            case R.id.action_undo:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private class GetUser extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... arg0) {

            HttpHandler sh = new HttpHandler();
            // Each run builds a new list instead of clearing the old one, so an adapter from an
            // earlier run keeps its own data until replaced.
            caseTimeList = new ArrayList<>();
            fullTime = 0; // сумма только за выбранный день
            // получим список пользователей
            String jsonStr = sh.makeServiceCall(url);
            if (jsonStr != null) {
                try {
                    JSONArray jsonArray = new JSONArray(jsonStr);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject c = jsonArray.getJSONObject(i);
                        String email = c.getString("email");
                        // Exact, case-sensitive match; if several users share the email, the last
                        // one in the array wins.
                        if (email.equals(userEmailEvTime)) {
                            userID = c.getInt("id");
                            groupID = c.getInt("groupID");
                            lastName = c.getString("lastName");
                            firstName = c.getString("firstName");
                        }
                    }
                } catch (final JSONException e) {
                    // doInBackground is off the UI thread, so the toast is posted through
                    // runOnUiThread.
                    Log.e(TAG, "Json parsing error: " + e.getMessage());
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(getApplicationContext(),
                                    "Json parsing error: " + e.getMessage(),
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    });
                }
            } else {
                Log.e(TAG, "Couldn't get json from server.");
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(getApplicationContext(),
                                "Couldn't get json from server. Check LogCat for possible errors!",
                                Toast.LENGTH_LONG)
                                .show();
                    }
                });
            }

            // только для выбранного дня
            if (userID > 0) { //только при получении корректного userID
                // Names are URL-encoded because they may hold spaces or non-ASCII letters; bDay is
                // appended raw since it holds only digits and hyphens.
                final String url_day = "https://ev.example/ev-time/api/time-entries/index?token=YOUR_API_TOKEN" + "&firstName=" + encodeParam(firstName) + "&lastName=" + encodeParam(lastName) + "&date=" + bDay;

                // получим записи списанного времени за день
                jsonStr = sh.makeServiceCall(url_day);
                if (jsonStr != null) {
                    try {
                        JSONArray jsonArray = new JSONArray(jsonStr);
                        // Reset again so a parse failure part-way leaves only the entries summed
                        // before it.
                        fullTime = 0;
                        for (int i = 0; i < jsonArray.length(); i++) {
                            // понеслась парсить данные!
                            JSONObject c = jsonArray.getJSONObject(i);
                            String ticketId = c.getString("ticketId");
                            // Per-entry value added to the total; two entries of 30 and 45 give
                            // fullTime 75, shown as "75 минут списано".
                            int Ftime = c.getInt("time");
                            String casetime = Integer.toString(Ftime);
                            fullTime = fullTime + Ftime;
                            // tmp hash map for single entry
                            HashMap<String, String> infoCase = new HashMap<>();
                            // adding each child node to HashMap key => value
                            infoCase.put("ticketId", ticketId);
                            // Stored as a string because SimpleAdapter binds map values as text
                            // into caseTime.
                            infoCase.put("timeString", casetime);
                            caseTimeList.add(infoCase);
                        }
                    } catch (final JSONException e) {
                        Log.e(TAG, "Json parsing error: " + e.getMessage());
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(getApplicationContext(),
                                        "Json parsing error: " + e.getMessage(),
                                        Toast.LENGTH_LONG)
                                        .show();
                            }
                        });
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            super.onPostExecute(result);
            // создаем таблицу
            SimpleAdapter adapterCaseTime = new SimpleAdapter(EvTime.this, caseTimeList,
                    R.layout.list_case_time, new String[]{"ticketId", "timeString"},
                    new int[]{R.id.caseTimeID, R.id.caseTime});
            // The header is added before the adapter is set, which ListView requires on older
            // platform versions.
            lvTime.addHeaderView(header); // пробуем размещать всегда при обновлении
            lvTime.setAdapter(adapterCaseTime);
            // A zero total shows the rest-day text and drops the adapter, so an empty or failed
            // day shows only the header.
            if (fullTime != 0) {
                String timeEnd = fullTime + " минут списано";
                textTime2.setText(timeEnd);
            } else {
                textTime2.setText("В этот день вы отдыхали.");
                lvTime.setAdapter(null);
            }
        }

    }
    public String strFullTime = "Вы сегодня не работали";
    /**
     * Written by doInBackground and read by onPostExecute.
     */
    private int fullTime = 0;


}
