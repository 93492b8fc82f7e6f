/*
 * Runs the app under Robolectric through its screens in order and saves a PNG of each into
 * target/screens; it makes no checks of its own. Without the ev.user property it captures only the
 * main screen. Otherwise it picks the group from ev.group, then opens the cases, the pie, the
 * first case if there is one, and the time screen for ev.date. It reuses EvViewerTest's helpers
 * but starts no server, so requests go wherever ev.server points, or to the app's own addresses if
 * it is unset.
 */
package ru.garbetia.ruslan_dev.evviewer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.LocalDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Запуск программы в Robolectric (вместо телефона), см. README: главный экран, а если задан
 * пользователь (-Dev.user, -Dev.password) — настройки с группой -Dev.group (номер в списке),
 * кейсы группы, диаграмма, первый кейс и списанное время за -Dev.date (yyyy-MM-dd).
 * Снимки экранов — в target/screens/. Адрес сервера — -Dev.server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class EvViewerLauncher {

    @Test
    public void start() throws IOException {
        String user = System.getProperty("ev.user");
        // Save is unticked, so each button press below stores empty credentials instead of keeping
        // the ones given here.
        MainActivity main = EvViewerTest.start(user == null ? "" : user, System.getProperty("ev.password", ""), false);
        shot(main, "1-main");
        if (user == null) {
            return;
        }
        main.findViewById(R.id.btnSettings).performClick();
        SettingsApp settings = EvViewerTest.next(main, SettingsApp.class);
        ((Spinner) settings.findViewById(R.id.spinner)).setSelection(Integer.getInteger("ev.group", 3));
        // Idling lets the spinner's selection callback run before the screenshot and the confirm
        // click.
        shadowOf(Looper.getMainLooper()).idle();
        shot(settings, "2-settings");
        settings.findViewById(R.id.btn_choise).performClick();

        // MainActivity stays alive under Robolectric, so its button can be pressed again after
        // settings closes.
        GatherJSONall cases = EvViewerTest.openCases(main);
        shot(cases, "3-cases");
        shadowOf(cases).clickMenuItem(R.id.to_pie);
        GatherJSONallPie pie = EvViewerTest.next(cases, GatherJSONallPie.class);
        // PieView is the activity's content view, so it is the only child of the content frame.
        GatherJSONallPie.PieView view = (GatherJSONallPie.PieView)
                ((ViewGroup) pie.findViewById(android.R.id.content)).getChildAt(0);
        // Waits for either counts or the server-error toast, whichever comes first.
        EvViewerTest.waitFor(() -> !view.counts.isEmpty() || ShadowToast.getTextOfLatestToast() != null);
        shot(pie, "4-pie");
        ListView list = cases.findViewById(R.id.list);
        // A case screen is opened only if the list has a first row.
        if (list.getAdapter().getCount() > 0) {
            shadowOf(list).performItemClick(0);
            shot(EvViewerTest.openCase(cases), "5-case");
        }

        EvTime time = EvViewerTest.openTime(main);
        String date = System.getProperty("ev.date");
        if (date != null) {
            LocalDate day = LocalDate.parse(date);
            // LocalDate months run 1–12, while pickDay takes DatePicker months from zero, so March
            // becomes 2.
            EvViewerTest.pickDay(time, day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        }
        shot(time, "6-time");
        // Prints the last toast so that server errors show in the run output; it prints null if
        // none was shown.
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
    }

    private static void shot(Activity activity, String name) throws IOException {
        // Runs pending main-thread work, such as layout and finished tasks, before drawing.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        // The bitmap matches the decor view, whose size follows the screen given in @Config.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // The NATIVE graphics mode on the class makes this draw real pixels into the bitmap.
        root.draw(new Canvas(bitmap));
        // mkdirs returns false when the folder already exists; the result is not checked.
        new File("target/screens").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screens/" + name + ".png")) {
            // PNG is lossless, so the quality argument 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: target/screens/" + name + ".png");
    }
}
