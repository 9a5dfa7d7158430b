package com.torratec.publicipmonitor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Starts the app under Robolectric as the launcher does: ActivityMain with the launch extras given
 * as arguments (KEY_UI_...=VALUE; true and false become booleans, as with am start --ez), for the
 * number of seconds in a numeric argument (60 by default). Other key=value arguments are stored as
 * settings first, as the settings screen stores them; the purchase flag is billing's alone. It does the host's part: creates and starts
 * the service and activities that the app starts and destroys the service that it stops. It
 * prints the main screen whenever it changes; a menu item id read from standard input (such as
 * action_stop_monitor) is clicked on the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    public static void main(String[] args) {
        System.setProperty("appstart.args", String.join("\n", args));
        System.exit(JUnitCore.runClasses(AppStart.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, ActivityMain.class);
        int iSeconds = 60;
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app).edit();
        for (String strArg : System.getProperty("appstart.args", "").split("\n")) {
            String[] kv = strArg.split("=", 2);
            if (strArg.matches("\\d+")) {
                iSeconds = Integer.parseInt(strArg);
            } else if (kv.length < 2 || kv[0].equals("general_auto_start_2")) {
                System.out.println("ignored: " + strArg);
            } else if (kv[0].startsWith("KEY_UI_") && kv[1].matches("true|false")) {
                intent.putExtra(kv[0], Boolean.parseBoolean(kv[1]));
            } else if (kv[0].startsWith("KEY_UI_")) {
                intent.putExtra(kv[0], kv[1]);
            } else if (kv[1].matches("true|false")) {
                editor.putBoolean(kv[0], Boolean.parseBoolean(kv[1]));
            } else {
                editor.putString(kv[0], kv[1]);
            }
        }
        editor.commit();

        ConcurrentLinkedQueue<String> queueInput = new ConcurrentLinkedQueue<String>();
        Thread threadInput = new Thread(() -> {
            try (BufferedReader br = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = br.readLine()) != null; ) {
                    queueInput.add(line.trim());
                }
            } catch (Exception e) {}
        });
        threadInput.setDaemon(true);
        threadInput.start();

        ActivityMain activityMain = Robolectric.buildActivity(ActivityMain.class, intent).setup().get();
        ServiceController<ServiceMain> service = null;
        String strLastScreen = "";
        for (int i = 0; i <= iSeconds * 4; i++) {
            for (String strItem; (strItem = queueInput.poll()) != null; ) {
                System.out.println("menu: " + strItem);
                shadowOf(activityMain).clickMenuItem(R.id.class.getField(strItem).getInt(null));
            }
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
                if (service == null) {
                    service = Robolectric.buildService(ServiceMain.class, started).create();
                }
                service.withIntent(started).startCommand(0, i);
            }
            for (Intent stopped; (stopped = shadowOf(app).getNextStoppedService()) != null; ) {
                if (service != null) {
                    service.destroy();
                    service = null;
                }
            }
            for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
                System.out.println("opened: " + started.getComponent().getShortClassName());
                Robolectric.buildActivity(Class.forName(started.getComponent().getClassName())
                        .asSubclass(android.app.Activity.class), started).setup();
            }
            shadowOf(Looper.getMainLooper()).idle();

            String strScreen = String.format("[%s] %s | %s | %s | %s",
                    String.format("#%06X", ((ColorDrawable) activityMain.mLinearLayoutRoot.getBackground()).getColor() & 0xFFFFFF),
                    text(activityMain.mTextViewStatus), text(activityMain.mTextViewPublicIP),
                    text(activityMain.mTextViewLastCheckDateTime), text(activityMain.mTextViewProcess));
            if (!strScreen.equals(strLastScreen)) {
                System.out.println(strScreen);
                strLastScreen = strScreen;
            }
            Thread.sleep(250);
        }
        if (service != null) {
            service.destroy();
        }
    }

    static String text(TextView textView) {
        return textView.getText().toString();
    }
}
