package com.pribevik;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pribevik.utils.AdManager;
import com.pribevik.utils.CustomAdManager;
import com.pribevik.utils.Settings;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Puts the app's static state (Settings and the ad managers' time windows) back as a new process
 * has it, since the tests share one class loader.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    private static final Map<Field, Object> SETTINGS = new HashMap<>();

    static {
        for (Field field : Settings.class.getFields()) {
            if (Modifier.isStatic(field.getModifiers())) {
                try {
                    SETTINGS.put(field, field.get(null));
                } catch (IllegalAccessException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    @Before
    public void resetAppState() throws Exception {
        for (Map.Entry<Field, Object> entry : SETTINGS.entrySet()) {
            entry.getKey().set(null, entry.getValue());
        }
        for (Class<?> manager : new Class<?>[]{AdManager.class, CustomAdManager.class}) {
            Field timeout = manager.getDeclaredField("timeoutTime");
            timeout.setAccessible(true);
            timeout.setLong(null, 0);
        }
    }

    /** Runs the main looper, where Ion and the stand-ins answer, until the condition holds. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
