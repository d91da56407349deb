package com.prirador.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTest {
    @Test
    public void startsAndLoadsHomePageWithAnonymousSession() {
        startApp();
        assertEquals(1, GeApp.getInstance2().getSession().getStatus());
        assertTrue(GeApp.getInstance2().getSession2().isAnonymous);
    }
}
