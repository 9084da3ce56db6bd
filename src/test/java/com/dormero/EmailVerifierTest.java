package com.dormero;

import static com.dormero.Drive.checkOne;
import static com.dormero.Drive.runList;
import static com.dormero.Drive.settings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EmailVerifierTest {
    private static final String GOOD = "Success, GOOD and existed email.";
    private static final String DOMAIN_ONLY = "Success, GOOD domain but DO NOT know email exists or not.";
    private static final String NOT_EXISTED = "Checked, but NOT EXISTED email.";

    private Main main;

    @Before
    public void open() throws Exception {
        Drive.startServers();
        main = Robolectric.buildActivity(Main.class).setup().get();
    }

    @Test
    public void smtpReplyToRcptDecidesTheResult() throws Exception {
        assertEquals(GOOD, checkOne(main, "good@example.com"));
        assertEquals(DOMAIN_ONLY, checkOne(main, "anyone@example.org"));
        settings(main, dialog -> ((CheckBox) dialog.findViewById(R.id.fast_mode)).setChecked(true));
        assertEquals(NOT_EXISTED, checkOne(main, "nobody@example.com"));
    }

    @Test
    public void noMxBlacklistedMxAndBadSyntaxAreNotExisted() throws Exception {
        assertEquals(NOT_EXISTED, checkOne(main, "someone@example.net"));
        assertEquals(NOT_EXISTED, checkOne(main, "not-an-email"));
        settings(main, dialog -> ((EditText) dialog.findViewById(R.id.black_mx)).setText("\nMX.Example.ORG\n"));
        assertEquals(NOT_EXISTED, checkOne(main, "other@example.org"));
    }

    @Test
    public void listRunIsCancelledWhenTheNetworkGoesDown() throws Exception {
        settings(main, dialog -> ((CheckBox) dialog.findViewById(R.id.fast_mode)).setChecked(true));
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        runList(main, "bad1\nbad2\nbad3\nbad4\nbad5\nbad6\nbad7\nbad8");
        assertNull(ShadowToast.getTextOfLatestToast());
        assertTrue(Drive.unchecked(main) > 0);
    }
}
