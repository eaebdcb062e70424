/*
 * Stand-in for the JPush Android SDK (not served by any package registry): only the members that
 * the app calls. init gives this install a registration id and hands it to the app's
 * JPushMessageReceiver through the broadcast that the SDK would send.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import cn.jpush.android.service.JPushMessageReceiver;

import java.security.SecureRandom;

public class JPushInterface {
    private static boolean debug;

    public static void setDebugMode(boolean on) { debug = on; }

    public static void init(Context ctx) {
        Context app = ctx.getApplicationContext();
        SharedPreferences sp = app.getSharedPreferences("jpush", Context.MODE_PRIVATE);
        String rid = sp.getString("rid", "");
        if (rid.length() == 0) {
            byte[] b = new byte[9];
            new SecureRandom().nextBytes(b);
            StringBuilder sb = new StringBuilder();
            for (byte x : b) sb.append(String.format("%02x", x));
            rid = sb.toString();
            sp.edit().putString("rid", rid).apply();
        }
        Intent i = new Intent(JPushMessageReceiver.ACTION);
        i.setPackage(app.getPackageName());
        i.addCategory(app.getPackageName());
        i.putExtra(JPushMessageReceiver.EXTRA_KIND, JPushMessageReceiver.KIND_REGISTER);
        i.putExtra(JPushMessageReceiver.EXTRA_DATA, rid);
        app.sendBroadcast(i);
    }
}
