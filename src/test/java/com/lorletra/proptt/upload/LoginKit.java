package com.lorletra.proptt.upload;

import com.lorletra.propttsdk.core.PTTController;
import com.lorletra.propttsdk.events.PTTClientEvent;
import com.lorletra.propttsdk.network.HttpResponseBlock;
import com.lorletra.propttsdk.utils.Util;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowLooper;

/** For the app's tests behind login (see propttsdk.core.PttKit): the provisioning past the licence check, and waiting. */
public final class LoginKit {
    private LoginKit() {}

    /**
     * What PTTController's private connect does once getLicenseVaild() has let it on (it never does:
     * no key passes): keep the listener, password and auth key, then POST the provisioning request
     * (with AuthKey when one is given), answered by that connect's own reply handler.
     */
    public static void provision(String provisionUri, String user, String password, String authKey, PTTClientEvent listener) throws Exception {
        PTTController c = PTTController.getInstance();
        set(c, "_pttClientDelegate", listener);
        set(c, "_sha512Password", Util.sha512(password));
        set(c, "_secondAuthKey", authKey);
        HttpResponseBlock reply = null;
        for (int i = 1; reply == null; i++) {
            Class<?> k = Class.forName(PTTController.class.getName() + "$" + i);
            if (HttpResponseBlock.class.isAssignableFrom(k) && k.getEnclosingMethod().getName().equals("connect")) {
                Constructor<?> ctor = k.getDeclaredConstructors()[0];
                ctor.setAccessible(true);
                reply = (HttpResponseBlock) ctor.newInstance(c);
            }
        }
        c.getNetworkController().setProvisionServerUri(provisionUri);
        c.getNetworkController().requestCommandByHTTP(false, "PROVISION_REQ",
                new JSONObject().put("UserID", user).put("Password", Util.sha512(password)).putOpt("AuthKey", authKey), reply);
    }

    /** Runs the main looper (where HTTP replies and posted work land) until the value is there (not null, not false). */
    public static <T> T until(Supplier<T> value) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            ShadowLooper.idleMainLooper();
            T v = value.get();
            if (v != null && !Boolean.FALSE.equals(v)) return v;
        }
        throw new AssertionError("timed out");
    }

    public static Object get(Object o, String field) throws Exception {
        Field f = o.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return f.get(o);
    }

    private static void set(Object o, String field, Object value) throws Exception {
        Field f = o.getClass().getDeclaredField(field);
        f.setAccessible(true);
        f.set(o, value);
    }
}
