/*
 * Activity that lets the user choose an entry from a fixed list, override a stored account name,
 * and see whether the app is exempt from battery optimization. onCreate reads the login extras
 * from the launching Intent and fills the text field from the preference key "nameEV", falling
 * back to the passed userID. It restores the spinner position from "chPosition", and both keys
 * live in the same SharedPreferences file. A spinner selection is saved at once, while the text
 * field is saved only when the choice button is pressed, which also closes the screen. A second
 * button opens the system request for the battery-optimization exemption.
 */
package ru.garbetia.ruslan_dev.evviewer;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputEditText;

public class SettingsApp extends AppCompatActivity {

    private static final String TAG = "Settings" ;
    private SharedPreferences sPrefname;
    private SharedPreferences.Editor sPrefEditor;
    /**
     * 99 is a sentinel that fails the below-9 test, so when no position was ever saved the spinner
     * keeps its default selection.
     */
    private int chPosition = 99;
    private final static String MY_PREFS_NAME = "";
    private TextInputEditText textEditEvUser;
    private String userEmailEvTime;
    private String userEmailEvTime2;
    /**
     * Set to 1 when the field was filled from the login ID and back to 0 when a different name is
     * saved.
     */
    private int evUserFromLogin = 0;
    private String userID = "Null";
    private String userPswd = "Null";
    private boolean userSaveCheck = false;

    /**
     * Spinner labels; the saved "chPosition" is an index into this array, so reordering it changes
     * what stored positions mean.
     */
    private final String[] data = {
            "IPCC",
            "IPTV",
            "Operators",
            "UC",
            "Портальные решения",
            "ИТ-Инфраструктура",
            "Группа IPTV и Операторских решений",
            "Сетевые решения",
    };

    private TextView permish1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_app);
        setTitle("Изменить параметры");
        Intent intent = getIntent();
        // When the extra is absent, getStringExtra returns null and replaces the "Null" default.
        userID = intent.getStringExtra ("userID");
        userPswd = intent.getStringExtra ("userPswd");
        userSaveCheck = intent.getBooleanExtra ("userSave", false);

            Button btn1 = findViewById(R.id.btn_choise);
            Button btn2 = findViewById(R.id.but_permish1);
            permish1 = findViewById(R.id.permish1);
            LinearLayout lineP = findViewById(R.id.linearPerm1);
            textEditEvUser = findViewById(R.id.textEvUser);

            // isIgnoringBatteryOptimizations exists only from API 23 (M); below that the row keeps
            // its layout visibility and btn2's handler does nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                String packageName = getPackageName();
                PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                // Not exempt shows red text with the button available; exempt shows green text and
                // hides the button (INVISIBLE keeps its space in the layout).
                if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                    lineP.setVisibility(View.VISIBLE);
                    permish1.setText("Не выполнено");
                    permish1.setTextColor(Color.rgb(200, 0, 0));
                } else {
                    lineP.setVisibility(View.VISIBLE);
                    permish1.setText("Выполнено");
                    permish1.setTextColor(Color.rgb(0, 200, 0));
                    btn2.setVisibility(View.INVISIBLE);
                }
            }

            sPrefname = getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE);

            userEmailEvTime = sPrefname.getString("nameEV", "");
            // Any stored name shorter than 4 characters, including the empty default, counts as
            // unset; for example a stored "ab" makes the field show userID instead.
            if (userEmailEvTime.length() > 3) {
                Log.d(TAG, "Email: " + userEmailEvTime);
            } else {
                // If userID is null here, the comparison on save finds any entered text different
                // and writes it.
                userEmailEvTime = userID;
                evUserFromLogin = 1;
                Log.d(TAG, "Email: " + userEmailEvTime);
            }
            textEditEvUser.setText(userEmailEvTime);

            // Создаем адаптер ArrayAdapter с помощью массива строк и стандартной разметки элемета spinner
            ArrayAdapter<String> adapter = new ArrayAdapter<>(SettingsApp.this, android.R.layout.simple_spinner_item, data);
            // Определяем разметку для использования при выборе элемента
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            // Применяем адаптер к элементу spinner
            Spinner spinner = findViewById(R.id.spinner);
            spinner.setAdapter(adapter);
            // Заголовок
            spinner.setPrompt("Title");
            // Выделяем элемент
        try {
            sPrefname = getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE);
            // getInt throws if the key holds a non-int value; the catch below logs it and leaves
            // the spinner at its default.
            chPosition = sPrefname.getInt("chPosition", 99);
            if (chPosition < 9) {
                spinner.setSelection(chPosition);
            }
        } catch (Exception e) {
            Log.w(TAG, "Failed to read SharedPreferences.");
        }
            // Устанавливаем обработчик нажатия
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> arg0, View arg1,
                                           int position, long id) {

                    // The spinner normally also reports its initial selection once laid out, so
                    // the restored or default position is written back without user action.
                    chPosition = position;
                    sPrefEditor = getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE).edit();
                    sPrefEditor.putInt("chPosition", chPosition);
                    // apply writes to disk asynchronously, but later getSharedPreferences readers
                    // in this process see the new value immediately.
                    sPrefEditor.apply();
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });


            btn1.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // The trimmed text is compared with the value shown at startup, so " a@b "
                    // against a shown "a@b" saves nothing; a cleared field saves "", which the
                    // length rule turns back into userID on the next open.
                    userEmailEvTime2 = textEditEvUser.getText().toString().trim();
                    if (!userEmailEvTime2.equals(userEmailEvTime)) {
                        Log.d(TAG, "Изменен пользователь EV Time: ");
                        sPrefEditor = getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE).edit();
                        sPrefEditor.putString("nameEV", userEmailEvTime2);
                        sPrefEditor.apply();
                        evUserFromLogin=0;
                    }
                    // Closes the screen whether or not anything was saved; the spinner choice was
                    // already stored.
                    finish();
                }
            });

            btn2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        Intent intent = new Intent();
                        String packageName = getPackageName();
                        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                        // The current exemption state is rechecked at click time rather than taken
                        // from the label set in onCreate.
                        if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                            intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                            intent.setData(Uri.parse("package:" + getPackageName()));
                            startActivity(intent);
                            // Only the label changes here; the exemption state is read again on
                            // the next onCreate.
                            permish1.setText("Параметры изменились");

                        } else {
                            // Reached only when the exemption was granted after the screen opened,
                            // since the button is hidden otherwise.
                            intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                        }
                    }
                }
            });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_back, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Closes without saving the text field.
        if (id == R.id.action_undo) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

}
