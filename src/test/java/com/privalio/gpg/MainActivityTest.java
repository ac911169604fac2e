package com.privalio.gpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Android's start: the manifest's launcher intent. */
    static MainActivity launch() {
        Intent start = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.privalio.gpg");
        assertEquals(MainActivity.class.getName(), start.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, start).setup().get();
    }

    @Test
    public void startShowsMainScreenWithOnlySelectEnabled() {
        MainActivity a = launch();
        assertTrue(a.findViewById(R.id.btnSelectFile).isEnabled());
        assertFalse(a.findViewById(R.id.btnEncrypt).isEnabled());
        assertFalse(a.findViewById(R.id.btnDecrypt).isEnabled());
        assertEquals(View.GONE, a.findViewById(R.id.progressCard).getVisibility());
    }
}
