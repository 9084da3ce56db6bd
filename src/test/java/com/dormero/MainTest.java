package com.dormero;

import static com.dormero.Drive.click;
import static com.dormero.Drive.rows;
import static com.dormero.Drive.runList;
import static com.dormero.Drive.settings;
import static com.dormero.Drive.text;
import static com.dormero.Drive.type;
import static com.dormero.Drive.unchecked;
import static com.dormero.Drive.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    private static final String LIST = "not-an-email\ngood@example.com\nnobody@example.com\nanyone@example.org\nsomeone@example.net";
    private static final List<String> RESULTS = Arrays.asList(
            "not-an-email: not existed",
            "good@example.com: good mx.example.com",
            "nobody@example.com: not existed mx.example.com",
            "anyone@example.org: good domain only mx.example.org",
            "someone@example.net: not existed");
    private static final String BAD_EMAILS = "bad1\nbad2\nbad3\nbad4\nbad5\nbad6\nbad7\nbad8";

    private ActivityController<Main> controller;
    private Main main;

    @Before
    public void open() throws Exception {
        Drive.startServers();
        controller = Robolectric.buildActivity(Main.class).setup();
        main = controller.get();
    }

    private void fastMode() {
        settings(main, dialog -> ((CheckBox) dialog.findViewById(R.id.fast_mode)).setChecked(true));
    }

    private boolean keepsScreenOn() {
        return (main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    private void idle(long millis) throws InterruptedException {
        long until = System.currentTimeMillis() + millis;
        waitFor(() -> System.currentTimeMillis() > until);
    }

    @Test
    public void fastModeListRunChecksMxThenProbesEveryEmail() throws Exception {
        Drive.installFullVersion();
        fastMode();
        type(main, LIST);
        click(main, R.id.verify);
        assertEquals("Stop", text(main, R.id.verify));
        assertEquals("Running...  Fail: 0", text(main, R.id.status));
        assertEquals("5", text(main, R.id.count));
        assertTrue(keepsScreenOn());
        waitFor(() -> text(main, R.id.verify).equals("Verify"));

        assertEquals(RESULTS, rows(main));
        assertEquals("Fail: 3", text(main, R.id.status));
        assertEquals("0", text(main, R.id.count));
        assertEquals("Finished!", ShadowToast.getTextOfLatestToast());
        assertFalse(keepsScreenOn());
    }

    @Test
    public void serverCheckListRunCountsItsFails() throws Exception {
        Drive.installFullVersion();
        Main.launchTime = 0;
        runList(main, LIST);

        assertEquals(RESULTS, rows(main));
        assertEquals("Fail: 3", text(main, R.id.status));
        assertEquals("0", text(main, R.id.count));
        assertEquals("Finished!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pauseHoldsTheRunUntilResumeAndStopEndsIt() throws Exception {
        fastMode();
        type(main, BAD_EMAILS);
        click(main, R.id.verify);
        click(main, R.id.pause);
        assertEquals("Resume", text(main, R.id.pause));
        idle(3000);
        long paused = unchecked(main);
        idle(2500);
        assertEquals(paused, unchecked(main));

        click(main, R.id.pause);
        assertEquals("Pause", text(main, R.id.pause));
        waitFor(() -> unchecked(main) < paused);
        click(main, R.id.verify);
        waitFor(() -> text(main, R.id.verify).equals("Verify"));
        assertNull(ShadowToast.getTextOfLatestToast());
        assertTrue(unchecked(main) > 0);
    }

    @Test
    public void settingsAreSavedAndUsedByTheNextRun() throws Exception {
        Drive.installFullVersion();
        settings(main, dialog -> {
            ((CheckBox) dialog.findViewById(R.id.fast_mode)).setChecked(true);
            ((CheckBox) dialog.findViewById(R.id.keep_screen_on)).setChecked(false);
            ((EditText) dialog.findViewById(R.id.black_mx)).setText("mx.example.com");
        });
        type(main, "good@example.com");
        click(main, R.id.verify);
        assertFalse(keepsScreenOn());
        waitFor(() -> text(main, R.id.verify).equals("Verify"));
        assertEquals(Arrays.asList("good@example.com: not existed"), rows(main));

        Main.fastMode = false;
        Robolectric.buildActivity(Main.class).setup();
        assertTrue(Main.fastMode);
    }

    @Test
    public void savedResultsShowAgainAndAreSkippedByANewRun() throws Exception {
        Drive.installFullVersion();
        fastMode();
        runList(main, "good@example.com\nnobody@example.com");

        Main again = Robolectric.buildActivity(Main.class).setup().get();
        type(again, "good@example.com\nnobody@example.com\nnot-an-email");
        click(again, R.id.verify);
        assertEquals("Running...  Fail: 1", text(again, R.id.status));
        waitFor(() -> text(again, R.id.verify).equals("Verify"));
        assertEquals(Arrays.asList("good@example.com: good mx.example.com",
                "nobody@example.com: not existed mx.example.com", "not-an-email: not existed"), rows(again));
        assertEquals("Fail: 2", text(again, R.id.status));
    }

    @Test
    public void freeVersionStopsEachWorkerAfterFiveEmailsUntilTheKeyIsInstalled() throws Exception {
        fastMode();
        AlertDialog settingsDialog = ShadowAlertDialog.getLatestAlertDialog();
        runList(main, BAD_EMAILS + "\nbad9\nbad10\nbad11\nbad12");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != settingsDialog);
        waitFor(() -> text(main, R.id.status).startsWith("Fail: "));
        assertEquals("Fail: 10", text(main, R.id.status));
        assertEquals("The free version stops after 5 emails per worker. Install the full version to check more.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(ShadowToast.getTextOfLatestToast());
        assertTrue(unchecked(main) >= 2);

        Drive.installFullVersion();
        runList(main, "bad21\nbad22\nbad23\nbad24\nbad25\nbad26\nbad27\nbad28\nbad29\nbad30\nbad31\nbad32");
        assertEquals("Finished!", ShadowToast.getTextOfLatestToast());
        assertEquals(0, unchecked(main));
    }

    @Test
    public void recreatedMainTakesOverTheRunningList() throws Exception {
        fastMode();
        type(main, "bad1\nbad2\nbad3\nbad4");
        click(main, R.id.verify);
        controller.recreate();
        Main again = controller.get();
        assertNotSame(main, again);
        assertEquals("Stop", text(again, R.id.verify));

        waitFor(() -> text(again, R.id.verify).equals("Verify"));
        assertEquals("Fail: 4", text(again, R.id.status));
        assertEquals("0", text(again, R.id.count));
        assertEquals(4, rows(again).stream().filter(row -> row.endsWith(": not existed")).count());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void rowIsDrawnWithTopAndLeftBorders() {
        type(main, "good@example.com");
        main.updateViews(true);
        ListView list = main.findViewById(R.id.results);
        View row = list.getAdapter().getView(0, null, list);
        row.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY));
        row.layout(0, 0, 400, 60);
        Bitmap bitmap = Bitmap.createBitmap(400, 60, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        row.draw(canvas);

        for (int id : new int[]{R.id.state, R.id.email, R.id.mx}) {
            View cell = row.findViewById(id);
            assertTrue(Color.red(bitmap.getPixel(cell.getLeft() + cell.getWidth() - 2, 0)) < 160);
            assertTrue(Color.red(bitmap.getPixel(cell.getLeft(), cell.getHeight() / 2)) < 160);
        }
        assertEquals(Color.WHITE, bitmap.getPixel(399, 30));
    }
}
