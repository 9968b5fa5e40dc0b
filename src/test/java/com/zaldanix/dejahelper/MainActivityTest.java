package com.zaldanix.dejahelper;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void mainScreenShowsVersionAndHidesDebugPanel() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        assertEquals("Version 1.0 (build 1)", ((TextView) activity.findViewById(R.id.textViewVersion)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.linearLayoutDebug).getVisibility());
    }
}
