/*
 * Holds an encryption mid-way by making its input a named pipe: the worker reads the 1000 bytes
 * the test writes, shows 50%, then blocks on its next read until the test writes again. While it
 * is held, a test taps cancel, reopens the activity or closes the output pipe. endHeldEncryption,
 * also run after each test, writes the rest, closes the pipe and waits for the worker, so no
 * thread outlives the test.
 */
package com.privalio.gpg;

import static com.privalio.gpg.MainActivityTest.doneNotificationTitle;
import static com.privalio.gpg.MainActivityTest.finishWorker;
import static com.privalio.gpg.MainActivityTest.grantStorage;
import static com.privalio.gpg.MainActivityTest.latestDialog;
import static com.privalio.gpg.MainActivityTest.launch;
import static com.privalio.gpg.MainActivityTest.notification;
import static com.privalio.gpg.MainActivityTest.passwordDialog;
import static com.privalio.gpg.MainActivityTest.pick;
import static com.privalio.gpg.MainActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/** Jobs 5 to 7, and job 3's failing output: an encryption held mid-way, its input a FIFO that the test feeds. */
@RunWith(RobolectricTestRunner.class)
public class RunningOpTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set by startHeldEncryption; a test that never calls it leaves them null.
     */
    MainActivity a;
    ServiceController<GpgService> service;
    /**
     * Set to null once closed, so a second endHeldEncryption call skips the writes.
     */
    OutputStream feed;
    File output;
    /**
     * Only opened when the output is a pipe too.
     */
    InputStream outputReader;

    static void mkfifo(File f) throws Exception {
        // Uses the host's mkfifo command and asserts its exit code is 0.
        assertEquals(0, new ProcessBuilder("mkfifo", f.getPath()).start().waitFor());
    }

    void startHeldEncryption() throws Exception {
        startHeldEncryption(false);
    }

    /**
     * Encrypts a FIFO; returns once the first chunk went through and shows as progress. With
     * outputPipe the output is a FIFO too, read by outputReader.
     */
    void startHeldEncryption(boolean outputPipe) throws Exception {
        grantStorage();
        File fifo = new File(tmp.getRoot(), "stream.bin");
        mkfifo(fifo);
        output = new File(tmp.getRoot(), "stream.bin.gpg");
        a = launch();
        pick(a, Uri.fromFile(fifo));
        Intent start = passwordDialog(a, R.id.btnEncrypt, "pw", "pw");
        // Made only after the dialog: had stream.bin.gpg existed earlier, the counting checked in
        // RulesTest could choose another name.
        if (outputPipe) mkfifo(output);
        service = Robolectric.buildService(GpgService.class, start).create().startCommand(0, 1);
        // Opening a FIFO for writing blocks until a reader opens it, so the service must start
        // first and this returns once the worker has opened its input.
        feed = new FileOutputStream(fifo);
        // Likewise this waits until the worker opens the output pipe for writing.
        if (outputPipe) outputReader = new FileInputStream(output);
        feed.write(new byte[1000]);
        feed.flush();
        // Polls for up to 20 s; progress from the worker's thread reaches the card and
        // notification 1 only as the main looper is idled.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Notification n = notification(1);
            if ("50%".equals(text(a, R.id.tvProgress)) && n != null
                    && n.extras.getInt(Notification.EXTRA_PROGRESS) == 50) return;
            Thread.sleep(10);
        }
        throw new AssertionError("the first chunk never showed as progress");
    }

    @After
    public void endHeldEncryption() throws Exception {
        // The second 1000 bytes and the close give the worker the end of its input, so it can
        // finish.
        if (feed != null) {
            feed.write(new byte[1000]);
            feed.close();
            feed = null;
        }
        // Waits for the worker even when the test never fed it.
        finishWorker();
    }

    AlertDialog tapCancel(MainActivity on) {
        on.findViewById(R.id.btnCancel).performClick();
        return latestDialog();
    }

    static String title(AlertDialog d) {
        // The title view comes from appcompat's dialog layout, hence its R class.
        return ((TextView) d.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString();
    }

    @Test
    public void cancelAsksThenStopsAndDeletesPartialOutput() throws Exception {
        startHeldEncryption();
        assertTrue(output.exists());
        AlertDialog d = tapCancel(a);
        assertEquals("Cancel encryption?", title(d));
        // Declining keeps the job running: no cancel intent is sent and the service still counts
        // as running.
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(a).getNextStartedService());
        assertTrue(GpgService.sRunning);

        d = tapCancel(a);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Cancelling\u2026", text(a, R.id.btnCancel));
        // The cancel arrives as a new start command, which the test delivers to the same service
        // instance with start id 2.
        service.withIntent(shadowOf(a).getNextStartedService()).startCommand(0, 2);
        // The worker only gets past its blocked read once more input comes, so the outcome is
        // checked after the feed ends.
        endHeldEncryption();
        assertFalse(output.exists());
        assertEquals("Encryption cancelled", ShadowToast.getTextOfLatestToast());
        assertEquals("Encryption cancelled", doneNotificationTitle());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals(View.GONE, a.findViewById(R.id.progressCard).getVisibility());
    }

    @Test
    public void outputFailingAtItsLastPacketsEndsInFailure() throws Exception {
        startHeldEncryption(true);
        // The trailing packets, written as the streams close, now fail as on a full disk.
        outputReader.close();
        // With no reader left, writes to the output pipe fail with a broken pipe, so the worker's
        // last packets fail.
        endHeldEncryption();
        assertEquals("Encryption failed", doneNotificationTitle());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Encryption failed: "));
        assertFalse(output.exists());
    }

    @Test
    public void notificationCancelOpensConfirmationOnlyWhileRunning() throws Exception {
        startHeldEncryption();
        // The ongoing notification's first action is Cancel; its PendingIntent's saved intent is
        // what Android would start.
        Notification.Action cancel = notification(1).actions[0];
        assertEquals("Cancel", cancel.title);
        Intent open = shadowOf(cancel.actionIntent).getSavedIntent();
        // Each launch gets its own copy of the saved intent.
        Robolectric.buildActivity(MainActivity.class, new Intent(open)).setup();
        assertEquals("Cancel encryption?", title(latestDialog()));
        assertTrue(latestDialog().isShowing());

        endHeldEncryption();
        // The job ended, so the confirmation was dismissed, and the same intent now opens none.
        assertFalse(latestDialog().isShowing());
        Robolectric.buildActivity(MainActivity.class, new Intent(open)).setup();
        assertFalse(latestDialog().isShowing());
        // The job ended normally, so its output stays.
        assertTrue(output.exists());
    }

    @Test
    public void comingBackShowsRunningStateAndRefusesASecondOperation() throws Exception {
        startHeldEncryption();
        // A second activity, opened while the worker is held, shows the running job at its current
        // progress.
        MainActivity again = launch();
        assertEquals(View.VISIBLE, again.findViewById(R.id.progressCard).getVisibility());
        assertEquals(50, ((ProgressBar) again.findViewById(R.id.progressBar)).getProgress());
        assertEquals("50%", text(again, R.id.tvProgress));
        assertFalse(again.findViewById(R.id.btnEncrypt).isEnabled());

        // newFile makes an empty file, so the pick resolves to a real path.
        pick(again, Uri.fromFile(tmp.newFile("other.txt")));
        again.findViewById(R.id.btnEncrypt).performClick();
        assertEquals("An operation is already running", ShadowToast.getTextOfLatestToast());
        // Refused before any service start.
        assertNull(shadowOf(again).getNextStartedService());
    }
}
