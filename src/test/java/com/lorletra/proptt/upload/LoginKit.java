package com.lorletra.proptt.upload;

import com.lorletra.propttsdk.core.PTTController;
import com.lorletra.propttsdk.core.PttKit;
import com.lorletra.propttsdk.events.PTTClientEvent;

import java.lang.reflect.Field;
import java.util.function.Supplier;

import org.robolectric.shadows.ShadowLooper;

/** For the app's tests behind login (see propttsdk.core.PttKit): the provisioning past the licence check, and waiting. */
public final class LoginKit {
    private LoginKit() {}

    /** PttKit.provision on the controller the app uses. */
    public static void provision(String provisionUri, String user, String password, String authKey, PTTClientEvent listener) throws Exception {
        PttKit.provision(PTTController.getInstance(), provisionUri, user, password, authKey, listener);
    }

    /** Runs the main looper (where HTTP replies and posted work land) until the value is there (not null, not false). */
    public static <T> T until(Supplier<T> value) throws InterruptedException {
        // Waits 15 s of wall-clock time at most, idling every 20 ms. A predicate that never turns
        // true fails with AssertionError.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            ShadowLooper.idleMainLooper();
            T v = value.get();
            // Boolean.FALSE counts as not there, so a boolean lambda can be passed directly.
            if (v != null && !Boolean.FALSE.equals(v)) return v;
        }
        throw new AssertionError("timed out");
    }

    public static Object get(Object o, String field) throws Exception {
        // Only fields declared by the object's own class are found. An inherited field throws
        // NoSuchFieldException.
        Field f = o.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return f.get(o);
    }

}
