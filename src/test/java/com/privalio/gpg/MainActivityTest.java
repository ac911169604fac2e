/*
 * Drives MainActivity end to end under Robolectric through the same taps a user makes: launch from
 * the manifest's launcher intent, answer the file picker, fill the password dialog, then hand the
 * intent it started to GpgService and wait for its worker thread. The static helpers are shared
 * with RunningOpTest, and their order matters: pick must come before passwordDialog, and serve or
 * finishWorker must run before toasts, notifications or output files are read, since those appear
 * only after the worker ends and the main looper is idled. Outputs land beside their inputs in the
 * temporary folder.
 */
package com.privalio.gpg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * A fresh folder per test; failedDecryptionReportsAndLeavesNoOutput lists its whole contents,
     * so only files the test made may be in it.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** Android's start: the manifest's launcher intent. */
    static MainActivity launch() {
        // Resolving the launcher intent, not building one for MainActivity directly, also checks
        // that the manifest makes MainActivity the launcher; the assert fails otherwise.
        Intent start = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.privalio.gpg");
        assertEquals(MainActivity.class.getName(), start.getComponent().getClassName());
        // setup() runs create, start, resume and visible, so the views are laid out and clickable
        // once this returns.
        return Robolectric.buildActivity(MainActivity.class, start).setup().get();
    }

    /**
     * Robolectric grants nothing by default; without this the Encrypt click asks for storage
     * permission instead of opening the dialog, as storagePermissionIsAskedAndItsAnswerFollowed
     * shows.
     */
    static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Select file, and the picker answers with this Uri. */
    static void pick(MainActivity a, Uri uri) {
        // The click must start an activity for result: receiveResult returns it with RESULT_OK and
        // the Uri as data, as the picker would. If the click started nothing,
        // getNextStartedActivityForResult gives null and reading its intent throws.
        a.findViewById(R.id.btnSelectFile).performClick();
        ShadowActivity sa = shadowOf(a);
        sa.receiveResult(sa.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(uri));
    }

    static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Encrypt or Decrypt, the password typed in the dialog, OK: the service intent it started. */
    static Intent passwordDialog(MainActivity a, int button, String pw, String confirm) {
        // When the dialog rejects what was typed, no service starts and this returns null, which
        // dialogRefusesEmptyOrMismatchedPasswordAndShowsStrength asserts.
        a.findViewById(button).performClick();
        AlertDialog d = latestDialog();
        ((EditText) d.findViewById(R.id.etPassword)).setText(pw);
        ((EditText) d.findViewById(R.id.etConfirm)).setText(confirm);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs what the OK handler left queued, so a service start made there is recorded
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedService also removes the intent it returns, so a later call gives null
        // until another start.
        return shadowOf(a).getNextStartedService();
    }

    /** What Android does with a started intent: GpgService built and started; then its worker ends. */
    static void serve(Intent started) throws Exception {
        // Robolectric records a started service but never runs it; the controller built from the
        // recorded intent runs onCreate, then onStartCommand with flags 0 and start id 1.
        Robolectric.buildService(GpgService.class, started).create().startCommand(0, 1);
        // The job runs on a thread named GpgWorker, so onStartCommand returns before any output
        // exists.
        finishWorker();
    }

    static void finishWorker() throws Exception {
        // Workers are found by name since the test holds no reference to them. Each join waits at
        // most 30 s, so a hung worker lets the test go on to fail its asserts instead of blocking;
        // with no worker alive the loop does nothing.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if ("GpgWorker".equals(t.getName())) t.join(30000);
        }
        // Then the main looper runs what the worker left queued, such as the result toast the
        // tests read next.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** GpgService's notification: 1 ongoing, 2 done. */
    static Notification notification(int id) {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Gives the last notification posted under that id, or null when there is none, which
        // startHeldEncryption relies on while polling.
        return shadowOf(nm).getNotification(id);
    }

    static CharSequence doneNotificationTitle() {
        // Only the done notification, id 2, carries the result title, such as "Encryption
        // complete" or "Decryption failed".
        return notification(2).extras.getCharSequence(Notification.EXTRA_TITLE);
    }

    File write(String name, byte[] bytes) throws Exception {
        // Files go straight into the root, so the folder shown for a picked file is tmp.getRoot().
        File f = new File(tmp.getRoot(), name);
        Files.write(f.toPath(), bytes);
        return f;
    }

    static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void startShowsMainScreenWithOnlySelectEnabled() {
        MainActivity a = launch();
        assertTrue(a.findViewById(R.id.btnSelectFile).isEnabled());
        assertFalse(a.findViewById(R.id.btnEncrypt).isEnabled());
        assertFalse(a.findViewById(R.id.btnDecrypt).isEnabled());
        assertEquals(View.GONE, a.findViewById(R.id.progressCard).getVisibility());
    }

    @Test
    public void pickedFileShowsNameSizeAndFolderAndEnablesBoth() throws Exception {
        // 1536 bytes / 1024 = 1.5, shown as "1.5 KB"; the label is the name, two spaces, a middle
        // dot, two spaces, the size, then a new line with the folder path.
        File in = write("notes.txt", new byte[1536]);
        MainActivity a = launch();
        pick(a, Uri.fromFile(in));
        assertEquals("notes.txt  \u00b7  1.5 KB\n" + tmp.getRoot().getPath(),
                text(a, R.id.tvSelectedFile));
        assertTrue(a.findViewById(R.id.btnEncrypt).isEnabled());
        assertTrue(a.findViewById(R.id.btnDecrypt).isEnabled());
    }

    @Test
    public void unresolvablePickKeepsBothDisabled() {
        MainActivity a = launch();
        // No provider answers this authority, so no path is found and neither job may be offered.
        pick(a, Uri.parse("content://no.such.provider/item/7"));
        assertTrue(text(a, R.id.tvSelectedFile).startsWith("Cannot resolve path"));
        assertFalse(a.findViewById(R.id.btnEncrypt).isEnabled());
        assertFalse(a.findViewById(R.id.btnDecrypt).isEnabled());
    }

    @Test
    public void encryptWritesGpgFileThenDecryptGivesOriginalBack() throws Exception {
        grantStorage();
        byte[] original = "the plain text of a.txt\n".getBytes("UTF-8");
        File in = write("a.txt", original);
        MainActivity a = launch();
        pick(a, Uri.fromFile(in));
        Intent start = passwordDialog(a, R.id.btnEncrypt, "Tr0ub4dor&3", "Tr0ub4dor&3");
        // The progress card shows as soon as the intent is sent, before the service has run.
        assertEquals(View.VISIBLE, a.findViewById(R.id.progressCard).getVisibility());
        serve(start);
        File gpg = new File(tmp.getRoot(), "a.txt.gpg");
        assertTrue(gpg.length() > 0);
        assertEquals("Encryption complete: a.txt.gpg", ShadowToast.getTextOfLatestToast());
        assertEquals("Encryption complete", doneNotificationTitle());
        assertEquals(View.GONE, a.findViewById(R.id.progressCard).getVisibility());

        // The plain file goes first, so decryption writes a.txt again rather than a counted name
        // (see RulesTest), and the byte compare reads the new file.
        assertTrue(in.delete());
        pick(a, Uri.fromFile(gpg));
        // Decryption needs no confirmation, so an empty confirm field still passes.
        serve(passwordDialog(a, R.id.btnDecrypt, "Tr0ub4dor&3", ""));
        assertEquals("Decryption complete: a.txt", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(original, Files.readAllBytes(in.toPath()));
    }

    @Test
    public void fileFromStandardToolDecrypts() throws Exception {
        grantStorage();
        File gpg = new File(tmp.getRoot(), "tool.txt.gpg");
        // Copied into the root so the decrypted tool.txt lands there, where the last assert reads
        // it.
        try (InputStream res = getClass().getResourceAsStream("/tool.txt.gpg")) {
            Files.copy(res, gpg.toPath());
        }
        MainActivity a = launch();
        pick(a, Uri.fromFile(gpg));
        serve(passwordDialog(a, R.id.btnDecrypt, "tool passphrase", ""));
        assertEquals("Decryption complete: tool.txt", ShadowToast.getTextOfLatestToast());
        assertEquals("Made by a standard OpenPGP tool.\n",
                new String(Files.readAllBytes(new File(tmp.getRoot(), "tool.txt").toPath()), "UTF-8"));
    }

    @Test
    public void failedDecryptionReportsAndLeavesNoOutput() throws Exception {
        grantStorage();
        File in = write("b.txt", "b".getBytes("UTF-8"));
        MainActivity a = launch();
        pick(a, Uri.fromFile(in));
        serve(passwordDialog(a, R.id.btnEncrypt, "right one", "right one"));
        // Deleted so that a wrongly written b.txt would show in the listing below.
        assertTrue(in.delete());

        pick(a, Uri.fromFile(new File(tmp.getRoot(), "b.txt.gpg")));
        serve(passwordDialog(a, R.id.btnDecrypt, "wrong one", ""));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Decryption failed: "));
        assertEquals("Decryption failed", doneNotificationTitle());
        // Only the ciphertext remains: a wrong password leaves no partial b.txt.
        assertEquals(Arrays.asList("b.txt.gpg"), Arrays.asList(tmp.getRoot().list()));

        // A name without .gpg would get .decrypted appended (see RulesTest); that output must not
        // appear when the content is not OpenPGP.
        File plain = write("plain.txt", "not pgp at all".getBytes("UTF-8"));
        pick(a, Uri.fromFile(plain));
        serve(passwordDialog(a, R.id.btnDecrypt, "any", ""));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Decryption failed: "));
        assertFalse(new File(tmp.getRoot(), "plain.txt.decrypted").exists());
    }

    @Test
    public void dialogRefusesEmptyOrMismatchedPasswordAndShowsStrength() throws Exception {
        grantStorage();
        MainActivity a = launch();
        pick(a, Uri.fromFile(write("c.txt", new byte[3])));
        // An empty password is refused before any service starts, so passwordDialog returns null.
        assertNull(passwordDialog(a, R.id.btnEncrypt, "", ""));
        assertEquals("Password required", ShadowToast.getTextOfLatestToast());
        assertNull(passwordDialog(a, R.id.btnEncrypt, "Tr0ub4dor&3", "Tr0ub4dor&4"));
        assertEquals("Passwords do not match", ShadowToast.getTextOfLatestToast());

        // Opened again and left unsubmitted, to read the labels the dialog updates as text is
        // typed.
        a.findViewById(R.id.btnEncrypt).performClick();
        AlertDialog d = latestDialog();
        ((EditText) d.findViewById(R.id.etPassword)).setText("Tr0ub4dor&3");
        ((EditText) d.findViewById(R.id.etConfirm)).setText("Tr0ub4dor&3");
        // RulesTest scores this password 65, which the dialog shows as Fair.
        assertEquals("Fair", ((TextView) d.findViewById(R.id.tvStrength)).getText().toString());
        assertEquals("\u2713 Passwords match", ((TextView) d.findViewById(R.id.tvMatch)).getText().toString());
    }

    @Test
    public void storagePermissionIsAskedAndItsAnswerFollowed() throws Exception {
        File in = write("d.txt", new byte[3]);
        // Denied first, then granted, each on a new activity. After the loop the latest toast is
        // still the denial's, so granting showed none, and the showing dialog is the grant's.
        for (int answer : new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED}) {
            MainActivity a = launch();
            pick(a, Uri.fromFile(in));
            a.findViewById(R.id.btnEncrypt).performClick();
            ShadowActivity.PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
            assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    req.requestedPermissions);
            // This holds on both passes: the click only asks for permission, and the denial opened
            // no dialog.
            assertNull(ShadowDialog.getLatestDialog());
            // Robolectric does not answer permission requests, so the test delivers the answer
            // with the recorded request code.
            a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, new int[]{answer});
        }
        assertEquals("Storage permission denied", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
