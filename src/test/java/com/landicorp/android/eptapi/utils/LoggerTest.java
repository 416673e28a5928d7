/*
 * Checks Logger's level filtering by writing one message per level under a tag and counting what
 * Robolectric's ShadowLog captured for it. The mode is a static field, so setLogMode writes it by
 * reflection, and tearDown restores mode 0 and the verbose minimum so the next test starts from
 * the default.
 */
package com.landicorp.android.eptapi.utils;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LoggerTest {

    private static void setLogMode(int mode) throws Exception {
        // Logger reads the mode once when it loads; the test sets the value it read.
        Field field = Logger.class.getDeclaredField("logMode");
        field.setAccessible(true);
        field.setInt(null, mode);
    }

    @After
    public void tearDown() throws Exception {
        setLogMode(0);
        Logger.setMinLevel(Logger.LEVEL_VERBOSE);
    }

    /**
     * Each call gets its own tag so counts never mix; with minimum INFO only i, w and e pass,
     * giving 3.
     */
    private static int logged(String tag) {
        Logger.v(tag, "v");
        Logger.d(tag, "d");
        Logger.i(tag, "i");
        Logger.w(tag, "w");
        Logger.e(tag, "e");
        return ShadowLog.getLogsForTag(tag).size();
    }

    @Test
    public void everyLevelByDefaultAndMinLevelFilters() throws Exception {
        assertEquals(5, logged("all"));
        Logger.setMinLevel(Logger.LEVEL_INFO);
        assertEquals(3, logged("info"));
    }

    @Test
    public void logModeOneLetsWarnAndAboveOnly() throws Exception {
        setLogMode(1);
        // With mode 1 only w and e get through, 2 of the 5.
        assertEquals(2, logged("mode1"));
    }
}
