package com.xd.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Host;
import standin.Servers;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void servers() throws Exception {
        Servers.start();
    }

    @Test
    public void showsTheSplashFirst() {
        MainActivity activity = Host.launch(null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linear_splash).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.linear_main).getVisibility());
    }
}
