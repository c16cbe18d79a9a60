package com.taldevo.app.netcleaner;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlcLinkTest {

    /** Job 12: the e-mail item offers the log of frames sent and received, and nothing while it is empty. */
    @Test
    public void sendLogsOffersTheFrameLog() throws Exception {
        try (AppHost host = new AppHost()) {
            HeroActivity hero = host.hero;
            shadowOf(hero).getNextStartedActivityForResult();
            shadowOf(hero).clickMenuItem(R.id.action_email);
            assertNull(shadowOf(hero).getNextStartedActivityForResult());

            host.connect();
            shadowOf(hero).clickMenuItem(R.id.action_email);
            Intent chooser = shadowOf(hero).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            String log = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
            // read coil 3024, and the PLC's reply: one byte, the pump on
            assertTrue(log, log.contains("0 0 0 0 0 6 1 1 b ffffffd0 0 1  -- 0 0 0 0 0 4 1 1 1 1 \n"));
        }
    }
}
