/*
 * Robolectric tests of the logs screen and the shared SQZLogger. Each test gets a fresh
 * application, and setUp adds two lines to its logger. The tests cover the screen showing and
 * refreshing the log, clearing it after a confirmation, exporting it to external storage with or
 * without the write permission, and reading the saved log back when the logger is rebuilt.
 */
package com.torratec.publicipmonitor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LogsTest {

    /**
     * The logger the tests write to is the same instance the screens read, held by this
     * application.
     */
    AppGlobalVars mApp;

    @Before
    public void setUp() {
        mApp = (AppGlobalVars) RuntimeEnvironment.getApplication();
        mApp.mSQZLogger.addLog("line one");
        mApp.mSQZLogger.addLog("line two");
    }

    static String[] exportedFiles() {
        // Exported files are recognised by the "pfmlogs" prefix. list returns null when the
        // directory is missing, which is mapped to an empty array.
        String[] names = Environment.getExternalStorageDirectory().list((dir, name) -> name.startsWith("pfmlogs"));
        return names == null ? new String[0] : names;
    }

    @Test
    public void screenShowsTheLogRefreshedAndClearEmptiesIt() {
        ActivityLogs activity = Robolectric.buildActivity(ActivityLogs.class).setup().get();
        // Each line is shown followed by a newline, two lines here.
        assertEquals("line one\nline two\n", activity.mEditTextLogs.getText().toString());

        mApp.mSQZLogger.addLog("line three");
        // Advancing the looper clock by a second must be enough for the screen to pick up the new
        // line without being reopened.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("line one\nline two\nline three\n", activity.mEditTextLogs.getText().toString());

        shadowOf(activity).clickMenuItem(R.id.action_clear_logs);
        // The negative answer dismisses the confirmation and leaves all three lines.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, mApp.mSQZLogger.getLogs().size());

        shadowOf(activity).clickMenuItem(R.id.action_clear_logs);
        // Only the positive answer clears, and the screen then confirms with a toast.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, mApp.mSQZLogger.getLogs().size());
        assertEquals("Logs cleared", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exportWritesTheLogFile() throws Exception {
        // Granted beforehand, so the export writes at once instead of asking first.
        shadowOf(mApp).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityLogs activity = Robolectric.buildActivity(ActivityLogs.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.action_export_logs);

        String[] names = exportedFiles();
        assertEquals(1, names.length);
        File file = new File(Environment.getExternalStorageDirectory(), names[0]);
        // The exported file holds the logger's lines one per line, the same format saveLogs uses.
        assertEquals(Arrays.asList("line one", "line two"), Files.readAllLines(file.toPath()));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The confirmation tells the user where the file went, ending with its full path.
        assertTrue(shadowOf(dialog).getMessage().toString().endsWith(file.getPath()));
    }

    @Test
    public void deniedPermissionWritesNothing() {
        ActivityLogs activity = Robolectric.buildActivity(ActivityLogs.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.action_export_logs);
        // Without the grant, export only requests the permission and writes nothing yet.
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // The denial is delivered by hand with request code 1, the code the screen is expected to
        // check.
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(0, exportedFiles().length);
        assertEquals("Cancel", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void savedLogIsReadBackOnRestart() {
        mApp.mSQZLogger.saveLogs();
        // Calling onCreate again builds a new SQZLogger, whose constructor reads back what
        // saveLogs just wrote.
        mApp.onCreate();

        assertEquals(Arrays.asList("line one", "line two"), mApp.mSQZLogger.getLogs());
    }
}
