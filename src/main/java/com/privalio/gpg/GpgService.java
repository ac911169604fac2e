/*
 * Accepts a passphrase-based encrypt or decrypt request in onStartCommand, checks its extras and
 * hands it to one WorkerTask thread while the service stays in the foreground with a progress
 * notification. The worker streams the file through doEncrypt or doDecrypt in 256 KiB chunks and
 * calls publishProgress, which sends a local broadcast and refreshes the notification only when
 * the whole percentage changes. A cancel request sets the static sCancelRequested flag, and the
 * copy loops check it once per chunk. WorkerTask.run passes every outcome to finishOp, which
 * clears sRunning, broadcasts ACTION_DONE, replaces the ongoing notification with a final one and
 * stops the service.
 */
package com.privalio.gpg;

import adrt.ADRTLogCatReader;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Date;

import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.openpgp.PGPCompressedData;
import org.spongycastle.openpgp.PGPEncryptedData;
import org.spongycastle.openpgp.PGPEncryptedDataGenerator;
import org.spongycastle.openpgp.PGPEncryptedDataList;
import org.spongycastle.openpgp.PGPLiteralData;
import org.spongycastle.openpgp.PGPLiteralDataGenerator;
import org.spongycastle.openpgp.PGPMarker;
import org.spongycastle.openpgp.PGPObjectFactory;
import org.spongycastle.openpgp.PGPPBEEncryptedData;
import org.spongycastle.openpgp.PGPUtil;
import org.spongycastle.openpgp.operator.jcajce.JcaPGPDigestCalculatorProviderBuilder;
import org.spongycastle.openpgp.operator.jcajce.JcePBEDataDecryptorFactoryBuilder;
import org.spongycastle.openpgp.operator.jcajce.JcePBEKeyEncryptionMethodGenerator;
import org.spongycastle.openpgp.operator.jcajce.JcePGPDataEncryptorBuilder;

/**
 * Runs passphrase-based PGP encrypt/decrypt ops on a background thread as a
 * foreground service. Progress and completion are broadcast via
 * LocalBroadcastManager.
 */
public class GpgService extends Service {

    // -----------------------------------------------------------------
    // Public constants — used by callers and the broadcast receiver.
    // -----------------------------------------------------------------
    public static final String ACTION_START_OP   = "com.privalio.gpg.START_OP";
    public static final String ACTION_CANCEL      = "com.privalio.gpg.CANCEL";
    public static final String ACTION_PROGRESS   = "com.privalio.gpg.PROGRESS";
    public static final String ACTION_DONE        = "com.privalio.gpg.DONE";

    /**
     * Extra keys shared by the start intent, the ACTION_PROGRESS broadcast (progress only) and the
     * ACTION_DONE broadcast (op, success, cancelled, output path and an optional message).
     */
    public static final String EXTRA_OP            = "op";
    public static final String EXTRA_INPUT_PATH    = "inputPath";
    public static final String EXTRA_OUTPUT_PATH   = "outputPath";
    public static final String EXTRA_PASSWORD      = "password";
    public static final String EXTRA_FILENAME      = "fileName";
    public static final String EXTRA_TOTAL_BYTES   = "totalBytes";
    public static final String EXTRA_PROGRESS      = "progress";
    public static final String EXTRA_SUCCESS       = "success";
    public static final String EXTRA_CANCELLED     = "cancelled";
    public static final String EXTRA_MESSAGE       = "message";

    /**
     * Only OP_ENCRYPT is tested anywhere; any other non-null op value is run as a decrypt.
     */
    public static final String OP_ENCRYPT = "encrypt";
    public static final String OP_DECRYPT = "decrypt";

    // Shared state of the current/last op.
    public static volatile boolean sRunning = false;
    /**
     * These are volatile because onStartCommand and finishOp write them on the main thread while
     * the worker thread reads sCancelRequested and writes sLastProgress. finishOp resets only
     * sRunning and sCancelRequested, so the progress, op and output of the last op can still be
     * read after it ends.
     */
    public static volatile boolean sCancelRequested = false;
    public static volatile int     sLastProgress = 0;
    public static volatile String  sLastOp = null;
    public static volatile String  sLastOutput = null;

    // -----------------------------------------------------------------
    // Internal
    // -----------------------------------------------------------------
    private static final int NOTIF_ONGOING_ID = 1;
    /**
     * The two notification ids are separate, so the done notification can outlive the ongoing one
     * and is cleared by id when the next op starts.
     */
    private static final int NOTIF_DONE_ID = 2;

    private NotificationManager notificationManager;

    // Worker spawned per-op. Single-shot: when it finishes the service stops.
    private Thread workerThread;

    // The newest start request, so finishOp stops the service only if none came after it.
    private int lastStartId;

    /**
     * These hold the last percentage sent, so that repeated values can be suppressed. They are set
     * to -1 for each op so its first publishProgress(0) still goes out. The worker thread is
     * started after they are reset, so it sees the reset values.
     */
    private int lastBroadcastPct = -1;
    private int lastNotifPct = -1;

    @Override
    public void onCreate() {
        ADRTLogCatReader.onContext(this, "com.aide.ui");
        super.onCreate();
        // insertProviderAt puts the provider at position 1, the highest priority. If a provider
        // with the same name is already installed, the call returns -1 and leaves the list
        // unchanged, so running onCreate again on a later service instance does no harm.
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Register Spongycastle as the top-priority provider.
        Security.insertProviderAt(new BouncyCastleProvider(), 1);
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public synchronized int onStartCommand(Intent intent, int flags, int startId) {
        // This is recorded before any early return, so a cancel or an ignored request also becomes
        // the id that finishOp passes to stopSelf.
        lastStartId = startId;
        // A null intent carries no op, so the service just stops.
        if (intent == null) { stopSelf(); return START_NOT_STICKY; }
        String action = intent.getAction();

        // A cancel with nothing running changes nothing. It does not stop the service, and it does
        // not broadcast.
        if (ACTION_CANCEL.equals(action)) {
            if (sRunning) sCancelRequested = true;
            // Worker will see the flag, abort, broadcast DONE/cancelled, then
            // the service stops itself.
            return START_NOT_STICKY;
        }

        // The duplicate request gets no broadcast or notification, so the caller is not told that
        // it was dropped.
        if (sRunning) {
            // An op is already in flight. Ignore the new request.
            return START_NOT_STICKY;
        }

        String op = intent.getStringExtra(EXTRA_OP);
        String input = intent.getStringExtra(EXTRA_INPUT_PATH);
        String output = intent.getStringExtra(EXTRA_OUTPUT_PATH);
        String pw = intent.getStringExtra(EXTRA_PASSWORD);
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // The file name and total size are optional. A missing size reads as 0, and the progress
        // code then shows a fixed 50% until the end.
        long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0L);

        // sRunning is still false here, because the check above returned otherwise, so stopping
        // cannot cut off a running op.
        if (op == null || input == null || output == null || pw == null) {
            stopSelf();
            return START_NOT_STICKY;
        }

        // These fields are set before the worker starts, so a cancel that arrives straight away
        // finds sRunning true.
        sRunning = true;
        sCancelRequested = false;
        sLastProgress = 0;
        sLastOp = op;
        sLastOutput = output;
        lastBroadcastPct = -1;
        lastNotifPct = -1;

        // Cancel any stale "done" notification from the previous op.
        notificationManager.cancel(NOTIF_DONE_ID);
        // The service must call startForeground before the long work begins. The notification
        // starts at 0% and is later replaced under the same id by publishProgress.
        startForeground(NOTIF_ONGOING_ID, buildOngoingNotification(op, 0));

        // A new thread is made for each op. Since sRunning blocks overlap, at most one worker runs
        // at a time.
        workerThread = new Thread(new WorkerTask(op, input, output, pw, fileName, totalBytes),
                "GpgWorker");
        workerThread.start();

        return START_NOT_STICKY;
    }

    // -----------------------------------------------------------------
    // Worker
    // -----------------------------------------------------------------
    private class WorkerTask implements Runnable {
        /**
         * The worker gets its own copies of the request values, so later intents cannot change
         * them.
         */
        private final String op, input, output, password, fileName;
        private final long totalBytes;

        WorkerTask(String op, String input, String output, String password,
                   String fileName, long totalBytes) {
            this.op = op;
            this.input = input;
            this.output = output;
            this.password = password;
            this.fileName = fileName;
            this.totalBytes = totalBytes;
        }

        @Override
        public void run() {
            // getMessage may be null. In that case finishOp shows a generic failure text.
            String errorMsg = null;
            boolean success = false;
            boolean cancelled = false;

            try {
                if (OP_ENCRYPT.equals(op)) {
                    doEncrypt(input, output, password, fileName, totalBytes);
                } else {
                    doDecrypt(input, output, password, totalBytes);
                }
                // This line is reached only if the op method returned normally, which includes its
                // final integrity or close step.
                success = true;
            } catch (GpgCancelledException ce) {
                cancelled = true;
            } catch (Exception e) {
                e.printStackTrace();
                errorMsg = e.getMessage();
            }

            // Clean up partial output on failure/cancel.
            if (!success) {
                // Both op methods create the output file early, so even an early failure leaves a
                // file to delete. If delete returns false, the result is ignored.
                try { new File(output).delete(); } catch (Exception ignore) {}
            }

            // Mark done, broadcast, post terminal notification, and shut down.
            finishOp(op, output, success, cancelled, errorMsg);
        }
    }

    // -----------------------------------------------------------------
    // Crypto (runs on the worker thread)
    // -----------------------------------------------------------------
    private static class GpgCancelledException extends Exception {}

    /**
     * The output layers are: file, then an AES-256 encrypted packet with an integrity packet,
     * keyed only by the passphrase, then a binary literal-data packet. Nothing is compressed.
     */
    private void doEncrypt(String inputPath, String outputPath, String password,
                           String fileName, long totalBytes) throws Exception {
        InputStream in = null;
        OutputStream fos = null;
        OutputStream encOut = null;
        OutputStream litOut = null;
        try {
            in = new FileInputStream(inputPath);
            fos = new FileOutputStream(outputPath);
            PGPEncryptedDataGenerator pgpGen = new PGPEncryptedDataGenerator(
                    new JcePGPDataEncryptorBuilder(PGPEncryptedData.AES_256)
                            .setWithIntegrityPacket(true)
                            .setSecureRandom(new SecureRandom())
                            .setProvider("SC"));
            pgpGen.addMethod(new JcePBEKeyEncryptionMethodGenerator(password.toCharArray())
                    .setProvider("SC"));
            // Passing a buffer makes the generator write partial-length packets. This lets it
            // stream data of unknown length instead of needing the size in advance.
            encOut = pgpGen.open(fos, new byte[256 * 1024]);
            PGPLiteralDataGenerator literalGen = new PGPLiteralDataGenerator();
            // The literal packet stores this name and the current time as metadata. The caller's
            // fileName wins over the input file's own name.
            String litName = fileName != null ? fileName : new File(inputPath).getName();
            litOut = literalGen.open(encOut, PGPLiteralData.BINARY, litName, new Date(),
                    new byte[256 * 1024]);

            byte[] buf = new byte[256 * 1024];
            long readSoFar = 0;
            int len;
            while ((len = in.read(buf)) != -1) {
                // The flag is checked after each read but before the write. This limits the extra
                // work after a cancel to one chunk, and the partial file is then deleted by run.
                if (sCancelRequested) throw new GpgCancelledException();
                litOut.write(buf, 0, len);
                readSoFar += len;
                // For example, with totalBytes 1,000,000, after one 262,144-byte chunk the value
                // is 100*262144/1000000 = 26. The product is a long, so large files do not
                // overflow.
                int pct = totalBytes > 0 ? (int) (100 * readSoFar / totalBytes) : 50;
                publishProgress(pct);
            }
            // The literal and encrypted streams write their trailing packets into fos as they
            // close, so they are closed here, where a failure (a full disk, say) fails the op.
            litOut.close();
            encOut.close();
            publishProgress(100);
        } finally {
            // Close in reverse order of opening, so closing fos first cannot truncate the file.
            // After a failure the streams are closed quietly, keeping the first error.
            closeQuietly(litOut);
            closeQuietly(encOut);
            closeQuietly(fos);
            closeQuietly(in);
        }
    }

    /**
     * Reads the outer packet stream, picks the first passphrase-encrypted packet, decrypts it,
     * unwraps at most one compression layer and copies the literal data to the output. After that
     * it checks the integrity packet.
     */
    private void doDecrypt(String inputPath, String outputPath, String password,
                           long totalBytes) throws Exception {
        InputStream fis = null;
        InputStream clear = null;
        OutputStream out = null;
        try {
            fis = new FileInputStream(inputPath);
            out = new FileOutputStream(outputPath);
            // getDecoderStream accepts both ASCII-armored and binary input.
            PGPObjectFactory pgpFact = new PGPObjectFactory(PGPUtil.getDecoderStream(fis), null);

            // Marker packets carry no data, so they are skipped here and at each later layer.
            Object o = pgpFact.nextObject();
            while (o instanceof PGPMarker) o = pgpFact.nextObject();

            if (!(o instanceof PGPEncryptedDataList)) {
                throw new Exception("Not a PGP encrypted file (got "
                        + (o == null ? "null" : o.getClass().getSimpleName()) + ")");
            }
            PGPEncryptedDataList enc = (PGPEncryptedDataList) o;
            PGPPBEEncryptedData pbe = null;
            // Only the first passphrase packet is used. Public-key packets in the same list are
            // passed over.
            for (int i = 0; i < enc.size(); i++) {
                Object each = enc.get(i);
                if (each instanceof PGPPBEEncryptedData) {
                    pbe = (PGPPBEEncryptedData) each;
                    break;
                }
            }
            if (pbe == null) {
                throw new Exception("File was not encrypted with a passphrase");
            }
            // Integrity-protected data is required up front, so the verify call below always has
            // an integrity packet to check.
            if (!pbe.isIntegrityProtected()) {
                throw new Exception("Encrypted data has no integrity protection");
            }

            JcePBEDataDecryptorFactoryBuilder builder =
                    new JcePBEDataDecryptorFactoryBuilder(
                            new JcaPGPDigestCalculatorProviderBuilder().setProvider("SC").build());
            // A wrong passphrase may fail here or when the stream is read. Either way the
            // exception reaches run and is reported as a failure.
            clear = pbe.getDataStream(builder.setProvider("SC").build(password.toCharArray()));

            PGPObjectFactory plainFact = new PGPObjectFactory(clear, null);
            Object msg = plainFact.nextObject();
            while (msg instanceof PGPMarker) msg = plainFact.nextObject();

            // Only one level of compression is unwrapped. Nested compressed data would fail the
            // literal-data check below.
            if (msg instanceof PGPCompressedData) {
                PGPCompressedData cd = (PGPCompressedData) msg;
                PGPObjectFactory of = new PGPObjectFactory(cd.getDataStream(), null);
                msg = of.nextObject();
                while (msg instanceof PGPMarker) msg = of.nextObject();
            }
            if (!(msg instanceof PGPLiteralData)) {
                throw new Exception("Decrypted content is not literal data (got "
                        + (msg == null ? "null" : msg.getClass().getSimpleName()) + ")");
            }

            PGPLiteralData ld = (PGPLiteralData) msg;
            byte[] buf = new byte[256 * 1024];
            InputStream unc = ld.getInputStream();
            long readSoFar = 0;
            int len;
            while ((len = unc.read(buf)) != -1) {
                // The check is the same as in doEncrypt. Here totalBytes is whatever size the
                // caller passed, so the percentage may pass 100; publishProgress clamps it.
                if (sCancelRequested) throw new GpgCancelledException();
                out.write(buf, 0, len);
                readSoFar += len;
                int pct = totalBytes > 0 ? (int) (100 * readSoFar / totalBytes) : 50;
                publishProgress(pct);
            }
            // verify can run only after the whole stream has been read, so the plaintext is
            // already on disk. If the check fails, the exception makes run delete that file.
            if (!pbe.verify()) {
                throw new Exception("Integrity check failed: file is corrupted or was modified");
            }
            publishProgress(100);
        } finally {
            closeQuietly(clear);
            closeQuietly(out);
            closeQuietly(fis);
        }
    }

    // -----------------------------------------------------------------
    // Progress + completion publishing
    // -----------------------------------------------------------------
    private void publishProgress(int pct) {
        // Clamping covers counts that overrun the reported total. For example, 1,200 bytes read
        // against a total of 1,000 gives 120, which is shown as 100.
        if (pct < 0) pct = 0;
        if (pct > 100) pct = 100;
        sLastProgress = pct;

        // Only broadcast when the integer percentage actually changes.
        if (pct != lastBroadcastPct) {
            lastBroadcastPct = pct;
            Intent b = new Intent(ACTION_PROGRESS);
            b.putExtra(EXTRA_PROGRESS, pct);
            LocalBroadcastManager.getInstance(this).sendBroadcast(b);
        }
        // Update the ongoing notification independently, also only on change.
        if (pct != lastNotifPct) {
            lastNotifPct = pct;
            notificationManager.notify(NOTIF_ONGOING_ID,
                    buildOngoingNotification(sLastOp, pct));
        }
    }

    /**
     * Called on the worker thread. It is the single exit point for success, cancel and error
     * alike. Synchronized with onStartCommand, so an op started after sRunning is cleared begins
     * only once this op has left the foreground.
     */
    private synchronized void finishOp(String op, String output, boolean success, boolean cancelled,
                          String errorMsg) {
        // sRunning is cleared first. Because this method is synchronized with onStartCommand, a
        // new start blocks until stopForeground and stopSelf below have finished.
        sRunning = false;
        sCancelRequested = false;

        Intent done = new Intent(ACTION_DONE);
        done.putExtra(EXTRA_OP, op);
        done.putExtra(EXTRA_SUCCESS, success);
        done.putExtra(EXTRA_CANCELLED, cancelled);
        done.putExtra(EXTRA_OUTPUT_PATH, output);
        // The message extra is added only on failure. Receivers should treat a missing message as
        // no message.
        if (errorMsg != null) done.putExtra(EXTRA_MESSAGE, errorMsg);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);

        // Drop the foreground + ongoing notification, replace with a terminal
        // one.
        stopForeground(true);

        String title;
        String text;
        if (success) {
            title = OP_ENCRYPT.equals(op) ? "Encryption complete" : "Decryption complete";
            // On success the text shows only the output file's name, not its full path.
            text = output != null ? new File(output).getName() : "File ready";
        } else if (cancelled) {
            title = OP_ENCRYPT.equals(op) ? "Encryption cancelled" : "Decryption cancelled";
            text = "Partial file deleted";
        } else {
            title = OP_ENCRYPT.equals(op) ? "Encryption failed" : "Decryption failed";
            // Exceptions with no message fall back to this generic text.
            text = errorMsg != null ? errorMsg : "Wrong password or bad input";
        }

        Notification.Builder b = new Notification.Builder(this)
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(android.R.drawable.ic_lock_lock)
                .setAutoCancel(true)
                .setContentIntent(buildOpenAppPi(false));
        notificationManager.notify(NOTIF_DONE_ID, b.build());

        // stopSelf(int) stops the service only if no later start id has arrived. For example, a
        // cancel delivered as id 3 after a start with id 2 makes 3 the id passed here, so the
        // service stops.
        stopSelf(lastStartId);
    }

    // -----------------------------------------------------------------
    // Notification builders
    // -----------------------------------------------------------------
    private Notification buildOngoingNotification(String op, int pct) {
        // Any op other than encrypt is labelled as decrypting.
        String title = OP_ENCRYPT.equals(op) ? "Encrypting" : "Decrypting";
        String text = pct + "% complete";
        // The Cancel action does not cancel directly. It opens MainActivity with a confirm flag,
        // and the actual cancel goes through ACTION_CANCEL.
        Notification.Builder b = new Notification.Builder(this)
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(android.R.drawable.ic_lock_lock)
                .setProgress(100, pct, false)
                .setOngoing(true)
                .setPriority(Notification.PRIORITY_HIGH)
                .setContentIntent(buildOpenAppPi(false))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel,
                        "Cancel",
                        buildOpenAppPi(true));
        return b.build();
    }

    /** Build the "open the app" PendingIntent. If withCancel is true, the
     *  intent carries a flag asking the activity to surface a cancel-confirm
     *  prompt. */
    private PendingIntent buildOpenAppPi(boolean withCancel) {
        Intent open = new Intent(this, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (withCancel) {
            open.putExtra(MainActivity.EXTRA_REQUEST_CANCEL_CONFIRM, true);
        }
        // PendingIntent matching ignores extras. With a shared request code, FLAG_UPDATE_CURRENT
        // would let one intent overwrite the other's extras, so the two use separate codes.
        int requestCode = withCancel ? PI_CONFIRM_CXL : PI_OPEN_APP;
        return PendingIntent.getActivity(this, requestCode, open,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static final int PI_OPEN_APP = 100;
    private static final int PI_CONFIRM_CXL = 101;

    // -----------------------------------------------------------------
    // Helpers
    // -----------------------------------------------------------------
    private static void closeQuietly(Closeable c) {
        // Exceptions on close are swallowed, so an earlier exception from the try block stays the
        // one that reaches run.
        if (c == null) return;
        try { c.close(); } catch (Exception ignore) {}
    }
}
