/*
 * End-to-end checks of the app under Robolectric against EvServer. The server is started once for
 * the class as a separate Java process on a free port, with the data in src/test/data. @Before
 * points ev.server at it before every test, and tests that need an outage switch it to port 1.
 * Case changes made by one test stay in the server for the rest of the class. The static helpers
 * drive screens as a user would and are reused by EvViewerLauncher. waitFor idles the main looper
 * so that results of background tasks reach the screens.
 */
package ru.garbetia.ruslan_dev.evviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

// Каждая работа — с главного экрана, через сервер-замену stubs/EvServer.java на данных src/test/data
@RunWith(RobolectricTestRunner.class)
public class EvViewerTest {
    /**
     * The child Java process running EvServer; destroyed after the last test.
     */
    private static Process server;
    /**
     * Base address of the local server, reset into ev.server before each test.
     */
    private static String origin;

    @BeforeClass
    public static void startServer() throws Exception {
        int port;
        // Port 0 makes the system choose a free port; the socket is closed before EvServer is
        // started so that it can bind that port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // Launches the single source file with the same JDK that runs the tests. The relative
        // paths need the project root as the working directory, and the server's output goes to
        // target/evserver-test.log.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/EvServer.java",
                Integer.toString(port), "src/test/data")
                .redirectErrorStream(true).redirectOutput(new File("target/evserver-test.log")).start();
        origin = "http://127.0.0.1:" + port;
        // Polls for up to 60 s until a connection is accepted.
        long deadline = System.currentTimeMillis() + 60000;
        while (true) {
            try (Socket probe = new Socket("127.0.0.1", port)) {
                return;
            } catch (Exception e) {
                // Fails at once if the process has exited, and otherwise at the deadline.
                assertTrue("EvServer did not start", server.isAlive() && System.currentTimeMillis() < deadline);
                Thread.sleep(100);
            }
        }
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    @Before
    public void pointAtServer() {
        // Set for every test, because some tests leave it on an unreachable port.
        System.setProperty("ev.server", origin);
    }

    @Test
    public void startScreenHandsOnTheUserAndKeepsItWhenTicked() {
        // Save is ticked, so the login must be passed on and also stored.
        MainActivity main = start("a@t.ru", "pa", true);
        main.findViewById(R.id.btnCases).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(GatherJSONall.class.getName(), next.getComponent().getClassName());
        assertEquals("a@t.ru", next.getStringExtra("userID"));
        assertEquals("pa", next.getStringExtra("userPswd"));
        assertTrue(next.getBooleanExtra("userSave", false));

        // A fresh screen reads the preferences that open wrote.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("a@t.ru", text(again, R.id.editUser));
        assertEquals("pa", text(again, R.id.editPswd));
        ((CheckBox) again.findViewById(R.id.checkSave)).setChecked(false);
        // With the box unticked, any button stores empty values, which the next fresh screen
        // shows.
        again.findViewById(R.id.btnTime).performClick();
        assertEquals("", text(Robolectric.buildActivity(MainActivity.class).setup().get(), R.id.editUser));
    }

    @Test
    public void casesOfTheChosenGroupReloadAndOpen() throws Exception {
        // Position 3 is the group that the settings test shows as UC. commit writes at once,
        // before the cases screen reads it.
        prefs().edit().putInt("chPosition", 3).commit();
        MainActivity main = start("a@t.ru", "pa", false);
        GatherJSONall cases = openCases(main);
        ListView list = cases.findViewById(R.id.list);
        // These counts and texts come from the rows in src/test/data.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Получен ответ: 1", text(cases, R.id.statpo));
        assertEquals("В работе: 2", text(cases, R.id.statvr));
        // The third row's description is empty in the data and must come through as "".
        assertEquals("", ((Map<?, ?>) list.getAdapter().getItem(2)).get("desc")); // пустое описание

        // потянули вниз: список загружен заново, без повторов
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        // A pull gesture is skipped by calling the layout's private listener through reflection; a
        // rename of that field inside SwipeRefreshLayout breaks this.
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(cases.findViewById(R.id.swipe_container))).onRefresh();
        waitFor(() -> list.getAdapter() != null);
        // Still 3 rows after the reload, which shows the list is rebuilt rather than appended to.
        assertEquals(3, list.getAdapter().getCount());

        shadowOf(list).performItemClick(1);
        Intent one = shadowOf(cases).getNextStartedActivity();
        assertEquals(SuccessOne.class.getName(), one.getComponent().getClassName());
        // The second row is case 2, and its ID travels as focusID together with the login.
        assertEquals("2", one.getStringExtra("focusID"));
        assertEquals("a@t.ru", one.getStringExtra("userID"));

        shadowOf(cases).clickMenuItem(R.id.action_undo);
        assertTrue(cases.isFinishing());
    }

    @Test
    public void pieCountsAllCasesByGroup() {
        GatherJSONall cases = openCases(start("a@t.ru", "pa", false));
        // The pie screen is opened from the cases screen's menu.
        shadowOf(cases).clickMenuItem(R.id.to_pie);
        GatherJSONallPie pie = next(cases, GatherJSONallPie.class);
        GatherJSONallPie.PieView view = (GatherJSONallPie.PieView)
                ((ViewGroup) pie.findViewById(android.R.id.content)).getChildAt(0);
        // Waits until GetCases has posted its counts.
        waitFor(() -> !view.counts.isEmpty());
        // LinkedHashMap prints in first-seen order; case 6 has no group and is counted under the
        // key "".
        assertEquals("{UC=3, IPTV=2, =1}", view.counts.toString()); // кейс 6 без группы
    }

    @Test
    public void oneCaseShowsItsFieldsAndTakesAnsweredCaseToWork() {
        prefs().edit().putInt("chPosition", 1).commit();
        // A password containing & logs in only if it reaches EvServer escaped, since the server
        // splits the query on &.
        GatherJSONall cases = openCases(start("c@t.ru", "p&c", false));
        shadowOf((ListView) cases.findViewById(R.id.list)).performItemClick(0);
        SuccessOne one = openCase(cases);
        // Group position 1 gives an answered case first in the list; its fields are checked in the
        // order of the screen.
        assertEquals("P2 Получен ответ Канал Гамма Инцидент 2025-03-04 Повторилось", text(one, R.id.focusprior)
                + " " + text(one, R.id.focusstatus) + " " + text(one, R.id.focusdesc) + " " + text(one, R.id.focusclient)
                + " " + text(one, R.id.focusreqtype) + " " + text(one, R.id.focusdate) + " " + text(one, R.id.focuscomments));

        one.findViewById(R.id.btnOpen).performClick();
        Intent browser = shadowOf(one).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The browser link names case 4 but must not carry the password.
        assertTrue(browser.getDataString().contains("p_id=4&"));
        assertFalse(browser.getDataString().contains("password"));

        // сервер недоступен: статус не меняется
        System.setProperty("ev.server", "http://127.0.0.1:1");
        // Port 1 is refused, so the status update fails and the text must stay as it was.
        one.findViewById(R.id.focusstatus).performClick();
        waitFor(() -> text(one, R.id.focusstatus).equals("Получен ответ"));
        System.setProperty("ev.server", origin);
        // With the server back, the click updates the case, and EvServer turns CTI_STATUS_INWOKR
        // into "В работе".
        one.findViewById(R.id.focusstatus).performClick();
        assertEquals("Статус изменен", text(one, R.id.focusstatus));
        shadowOf((ListView) cases.findViewById(R.id.list)).performItemClick(0);
        // Reopening reads the case again from the server, which now keeps the new status for the
        // rest of the class.
        assertEquals("В работе", text(openCase(cases), R.id.focusstatus));

        // кейс в другом статусе нажатием не меняется
        shadowOf((ListView) cases.findViewById(R.id.list)).performItemClick(1);
        // Only answered cases change on click; this one is in another status and stays unchanged.
        SuccessOne other = openCase(cases);
        other.findViewById(R.id.focusstatus).performClick();
        assertEquals("Новый", text(other, R.id.focusstatus));
        assertEquals("", text(other, R.id.focuscomments));
    }

    @Test
    public void timeWrittenOffOnTheChosenDay() {
        EvTime time = openTime(start("a@t.ru", "pa", false));
        // The default day has no entries in the data.
        assertEquals("В этот день вы отдыхали.", text(time, R.id.timeText2));

        // Month 2 is March because DatePicker months count from zero, which matches the 2025-03-14
        // checked below.
        pickDay(time, 2025, 2, 14);
        assertEquals("75 минут списано", text(time, R.id.timeText2));
        assertTrue(text(time, R.id.timeText1).contains("2025-03-14"));
        ListView list = time.findViewById(R.id.listTime);
        // Row 0 is the header; rows 1 and 2 are the day's two entries.
        assertEquals(3, list.getAdapter().getCount()); // заголовок и две записи
        assertEquals("4", ((Map<?, ?>) list.getAdapter().getItem(2)).get("ticketId"));
        assertEquals("45", ((Map<?, ?>) list.getAdapter().getItem(2)).get("timeString"));

        // With no server, choosing another day must clear the previous total instead of keeping
        // 75.
        System.setProperty("ev.server", "http://127.0.0.1:1"); // другой день без связи: старая сумма не остается
        pickDay(time, 2025, 2, 15);
        assertEquals("В этот день вы отдыхали.", text(time, R.id.timeText2));

        shadowOf(time).clickMenuItem(R.id.action_undo);
        assertTrue(time.isFinishing());
    }

    @Test
    public void settingsChooseTheEvUserAndTheGroupThatOtherScreensUse() {
        // Start from the main screen with save unticked.
        MainActivity main = start("a@t.ru", "pa", false);
        main.findViewById(R.id.btnSettings).performClick();
        SettingsApp settings = next(main, SettingsApp.class);
        EditText user = settings.findViewById(R.id.textEvUser);
        assertEquals("a@t.ru", user.getText().toString());
        user.setText("b@t.ru");
        ((Spinner) settings.findViewById(R.id.spinner)).setSelection(3);
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming stores the EV user as nameEV and the group position as chPosition, then
        // closes settings.
        settings.findViewById(R.id.btn_choise).performClick();
        assertTrue(settings.isFinishing());
        assertEquals("b@t.ru", prefs().getString("nameEV", ""));
        assertEquals(3, prefs().getInt("chPosition", 99));

        GatherJSONall cases = openCases(main);
        // The cases screen takes its group from the stored position, and the time screen takes its
        // user from nameEV.
        assertEquals("Список кейсов группы: UC", cases.getTitle().toString());
        assertEquals(3, ((ListView) cases.findViewById(R.id.list)).getAdapter().getCount());
        EvTime time = openTime(main);
        pickDay(time, 2025, 2, 14);
        // 15 minutes is the new user's total for the same day, unlike the 75 above.
        assertEquals("15 минут списано", text(time, R.id.timeText2));
    }

    @Test
    public void settingsAskAndroidToStopOptimisingTheBattery() {
        MainActivity main = start("a@t.ru", "pa", false);
        main.findViewById(R.id.btnSettings).performClick();
        SettingsApp settings = next(main, SettingsApp.class);
        assertEquals("Не выполнено", text(settings, R.id.permish1));
        // A fresh install is not exempt, so the button asks Android for the exemption for this
        // package.
        settings.findViewById(R.id.but_permish1).performClick();
        Intent ask = shadowOf(settings).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, ask.getAction());
        assertEquals("package:ru.garbetia.ruslan_dev.evviewer", ask.getDataString());
        shadowOf(settings).clickMenuItem(R.id.action_undo);
        assertTrue(settings.isFinishing());

        shadowOf(settings.getSystemService(PowerManager.class))
                .setIgnoringBatteryOptimizations(settings.getPackageName(), true);
        // After the shadow PowerManager marks the package exempt, a newly opened settings screen
        // shows it as done and hides the button.
        main.findViewById(R.id.btnSettings).performClick();
        SettingsApp exempt = next(main, SettingsApp.class);
        assertEquals("Выполнено", text(exempt, R.id.permish1));
        assertEquals(View.INVISIBLE, exempt.findViewById(R.id.but_permish1).getVisibility());
    }

    @Test
    public void refusedLoginAndNoServerShowTheToast() {
        // A wrong password gets 401 from EvServer; HttpHandler then returns null, and the screen
        // shows the toast with an empty list.
        MainActivity main = start("a@t.ru", "wrong", false);
        main.findViewById(R.id.btnCases).performClick();
        GatherJSONall cases = next(main, GatherJSONall.class);
        waitFor(() -> ((ListView) cases.findViewById(R.id.list)).getAdapter() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Нет доступа к серверу"));
        assertEquals(0, ((ListView) cases.findViewById(R.id.list)).getAdapter().getCount());

        System.setProperty("ev.server", "http://127.0.0.1:1");
        // Clears earlier toasts, so the check below sees only the time screen's message.
        ShadowToast.reset();
        openTime(main);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Couldn't get json from server"));
    }

    static MainActivity start(String user, String pswd, boolean save) {
        // setup runs the activity through create, start and resume; the fields are filled, but no
        // button is pressed.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) main.findViewById(R.id.editUser)).setText(user);
        ((EditText) main.findViewById(R.id.editPswd)).setText(pswd);
        ((CheckBox) main.findViewById(R.id.checkSave)).setChecked(save);
        return main;
    }

    // следующий экран, запущенный из from
    static <T extends Activity> T next(Activity from, Class<T> screen) {
        // getNextStartedActivity removes the intent from the queue, so each started screen can be
        // taken only once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // The screen is built with the very intent that was sent, so its extras reach onCreate.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static GatherJSONall openCases(MainActivity main) {
        main.findViewById(R.id.btnCases).performClick();
        GatherJSONall cases = next(main, GatherJSONall.class);
        // The cases screen sets its adapter once loading ends, even after a failed load.
        waitFor(() -> ((ListView) cases.findViewById(R.id.list)).getAdapter() != null);
        return cases;
    }

    static SuccessOne openCase(GatherJSONall cases) {
        SuccessOne one = next(cases, SuccessOne.class);
        // Any status text means the case has loaded.
        waitFor(() -> text(one, R.id.focusstatus).length() > 0);
        return one;
    }

    static EvTime openTime(MainActivity main) {
        main.findViewById(R.id.btnTime).performClick();
        EvTime time = next(main, EvTime.class);
        // A header on the time list means the day's data has been shown.
        waitFor(() -> ((ListView) time.findViewById(R.id.listTime)).getHeaderViewsCount() > 0);
        return time;
    }

    // выбор дня в календаре по нажатию на строку даты (month с нуля); ждем новый список
    static void pickDay(EvTime time, int year, int month, int day) {
        // Clicking the date line opens a DatePickerDialog, which the shadow keeps as the latest
        // dialog.
        time.findViewById(R.id.timeText1).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(year, month, day);
        // The positive button fires the date callback, which starts loading the new day.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> ((ListView) time.findViewById(R.id.listTime)).getHeaderViewsCount() > 0);
    }

    static void waitFor(BooleanSupplier done) {
        // Each wait fails after 30 s.
        long deadline = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // Idling runs posted main-thread work such as onPostExecute, and yield gives
            // background threads a chance to run.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE; the name matches MainActivity's preferences file.
        return RuntimeEnvironment.getApplication().getSharedPreferences("", 0);
    }
}
