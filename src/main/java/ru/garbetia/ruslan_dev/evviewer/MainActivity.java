/*
 * Login screen. On start it restores the user and password from shared preferences only if the
 * save flag was stored. Each of the three buttons calls open, which first stores the flag and
 * either the credentials or empty strings, then starts the chosen screen with the credentials as
 * extras. Unticking the box and pressing any button therefore wipes the saved login.
 */
package ru.garbetia.ruslan_dev.evviewer;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {
    /**
     * Same preferences file that EvViewerTest.prefs opens, so the tests see exactly what this
     * screen stores.
     */
    private static final String MY_PREFS_NAME = "";    //имя для хранения данных
    private EditText editUser;
    private EditText editPswd;
    private CheckBox checkSave;
    private SharedPreferences sPrefname;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        editUser = findViewById(R.id.editUser);
        editPswd = findViewById(R.id.editPswd);
        checkSave = findViewById(R.id.checkSave);

        //сохраненные пользователь и пароль
        sPrefname = getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE);
        // The fields are left empty unless the flag was saved as true.
        if (sPrefname.getBoolean("userSave", false)) {
            editUser.setText(sPrefname.getString("userID", ""));
            editPswd.setText(sPrefname.getString("userPswd", ""));
            checkSave.setChecked(true);
        }

        findViewById(R.id.btnCases).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                open(GatherJSONall.class);
            }
        });
        findViewById(R.id.btnTime).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                open(EvTime.class);
            }
        });
        findViewById(R.id.btnSettings).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                open(SettingsApp.class);
            }
        });
    }

    // открываем экран, передаем пользователя и пароль; при отметке "Сохранить" запоминаем их
    private void open(Class<?> screen) {
        // The user is trimmed; the password is taken as typed, so its spaces survive.
        String userID = editUser.getText().toString().trim();
        String userPswd = editPswd.getText().toString();
        boolean userSave = checkSave.isChecked();
        SharedPreferences.Editor editor = sPrefname.edit();
        editor.putBoolean("userSave", userSave);
        // When unticked, empty strings overwrite any stored login, so it is not restored next
        // time.
        editor.putString("userID", userSave ? userID : "");
        editor.putString("userPswd", userSave ? userPswd : "");
        // apply writes to disk in the background but updates the in-memory preferences at once, so
        // a MainActivity created right after reads the new values.
        editor.apply();

        Intent intent = new Intent(this, screen);
        intent.putExtra("userID", userID);
        intent.putExtra("userPswd", userPswd);
        // The flag is passed along too, next to the credentials.
        intent.putExtra("userSave", userSave);
        startActivity(intent);
    }
}
