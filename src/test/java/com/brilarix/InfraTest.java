package com.brilarix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class InfraTest {
    @Test public void runs() {
        assertEquals("将爱", RuntimeEnvironment.getApplication().getString(R.string.app_name));
        new android.support.v4.app.Fragment();
    }
}
