/*
 * Lets the user pick a file, turns its URI into a filesystem path, asks for a password and starts
 * GpgService to encrypt or decrypt that file into a new file in the same directory. A selection
 * fills inputUri, inputPath, fileName and fileSize. The encrypt or decrypt button then goes
 * through startOp, possibly a storage-permission request, the password dialog and kickOffService,
 * which passes everything to the service as intent extras. The UI state comes from local
 * broadcasts while the activity is resumed, and from GpgService's static sRunning, sLastProgress,
 * sCancelRequested and sLastOp fields whenever it resumes.
 */
package com.privalio.gpg;

import adrt.ADRTLogCatReader;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.security.Security;

import org.spongycastle.jce.provider.BouncyCastleProvider;

/**
 * Main activity. Thin UI shell that:
 *   - lets the user pick a file,
 *   - on encrypt: asks for password + confirmation,
 *   - on decrypt: asks for password,
 *   - kicks off GpgService to do the actual heavy work in the background,
 *   - subscribes to GpgService's broadcasts so the progress bar reflects
 *     state across Activity recreations (rotation, return from background).
 *
 * If the service is running when the activity resumes, the UI is put in the
 * "running" state immediately. An incoming intent carrying
 * EXTRA_REQUEST_CANCEL_CONFIRM opens the cancel confirmation dialog.
 */
public class MainActivity extends AppCompatActivity {

    /** Extra asking the activity to show the cancel confirmation dialog. */
    public static final String EXTRA_REQUEST_CANCEL_CONFIRM = "com.privalio.gpg.REQUEST_CANCEL_CONFIRM";

    /**
     * Request code for the file picker; onActivityResult acts only on results carrying it.
     */
    private static final int REQUEST_SELECT_FILE = 100;
    /**
     * Request code for the storage permission prompt, matched in onRequestPermissionsResult.
     */
    private static final int REQ_PERM_STORAGE = 200;

    private Button btnSelect, btnEncrypt, btnDecrypt, btnCancel;
    private TextView tvFile, tvProgress;
    private ProgressBar progressBar;
    private View progressCard;

    /**
     * The current selection. A non-null inputPath is what enables encrypt and decrypt and what
     * startOp checks; fileName and fileSize are forwarded to the service, and a fileSize of 0
     * means the size is unknown.
     */
    private Uri inputUri;
    private String inputPath;
    private String fileName;
    private long fileSize;

    // Stashed password - kept only until it is handed to the service intent,
    // then cleared.
    private String tempPassword;

    /**
     * Boxed so that null means no operation is waiting on a permission answer. startOp sets it and
     * onRequestPermissionsResult consumes and clears it.
     */
    private Boolean pendingEncryptOp;
    /**
     * Set when the password dialog opens and read later by kickOffService from the dialog's OK
     * callback, so the dialog and the service start agree on the operation.
     */
    private boolean isEncryptOperation;

    /**
     * Registered only between onResume and onPause, so broadcasts sent while paused are not seen
     * here.
     */
    private BroadcastReceiver progressReceiver;
    /**
     * Kept so a second cancel dialog is not stacked on the first, and so it can be dismissed when
     * the operation ends or the activity is destroyed.
     */
    private AlertDialog cancelDialog;

    @Override
    protected void onCreate(Bundle s) {
        ADRTLogCatReader.onContext(this, "com.aide.ui");
        super.onCreate(s);
        setContentView(R.layout.main);

        // Insert BouncyCastle at the FRONT of the provider list so lookups in
        // this process resolve to it first.
        Security.insertProviderAt(new BouncyCastleProvider(), 1);

        btnSelect   = (Button) findViewById(R.id.btnSelectFile);
        btnEncrypt  = (Button) findViewById(R.id.btnEncrypt);
        btnDecrypt  = (Button) findViewById(R.id.btnDecrypt);
        btnCancel   = (Button) findViewById(R.id.btnCancel);
        tvFile      = (TextView) findViewById(R.id.tvSelectedFile);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        tvProgress  = (TextView) findViewById(R.id.tvProgress);
        progressCard = findViewById(R.id.progressCard);

        btnSelect.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { selectFile(); }
        });
        btnEncrypt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { startOp(true); }
        });
        btnDecrypt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { startOp(false); }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { confirmCancel(); }
        });

        // Progress broadcasts redraw the running state. A done broadcast returns to idle, closes
        // any open cancel dialog since there is nothing left to cancel, and shows one toast with
        // the outcome.
        progressReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (GpgService.ACTION_PROGRESS.equals(action)) {
                    // A missing extra reads as 0, false or null.
                    int p = intent.getIntExtra(GpgService.EXTRA_PROGRESS, 0);
                    showRunningUi(p);
                } else if (GpgService.ACTION_DONE.equals(action)) {
                    boolean success = intent.getBooleanExtra(GpgService.EXTRA_SUCCESS, false);
                    boolean cancelled = intent.getBooleanExtra(GpgService.EXTRA_CANCELLED, false);
                    String op = intent.getStringExtra(GpgService.EXTRA_OP);
                    String err = intent.getStringExtra(GpgService.EXTRA_MESSAGE);
                    String out = intent.getStringExtra(GpgService.EXTRA_OUTPUT_PATH);
                    showIdleUi();
                    if (cancelDialog != null && cancelDialog.isShowing()) {
                        cancelDialog.dismiss();
                    }
                    // Any op value other than OP_ENCRYPT, including a missing one, is labelled as
                    // decryption.
                    String opLabel = GpgService.OP_ENCRYPT.equals(op) ? "Encryption" : "Decryption";
                    // Success is checked before cancellation. For example, success with output
                    // path /sdcard/a.txt.gpg gives "Encryption complete: a.txt.gpg", and a failure
                    // without a message gives "Decryption failed".
                    String msg = success ? opLabel + " complete: " + (out != null ? new File(out).getName() : "")
                               : (cancelled ? opLabel + " cancelled"
                                            : opLabel + " failed"
                                              + (err != null ? ": " + err : ""));
                    Toast.makeText(MainActivity.this, msg, Toast.LENGTH_LONG).show();
                }
            }
        };

        // Handles the launching intent too, so a cancel-confirm request can open the dialog on a
        // fresh start.
        handleIncomingIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent i) {
        super.onNewIntent(i);
        // Replaces the stored intent so later getIntent calls see the newest one.
        setIntent(i);
        handleIncomingIntent(i);
    }

    private void handleIncomingIntent(Intent i) {
        if (i == null) return;
        if (i.getBooleanExtra(EXTRA_REQUEST_CANCEL_CONFIRM, false)) {
            // Removing the extra means that handling this same Intent object again does not reopen
            // the dialog.
            i.removeExtra(EXTRA_REQUEST_CANCEL_CONFIRM);
            // When the service is not running the request is dropped without any message.
            if (GpgService.sRunning) confirmCancel();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause. Broadcasts missed while paused are covered
        // by reading the service's static state just below.
        IntentFilter f = new IntentFilter();
        f.addAction(GpgService.ACTION_PROGRESS);
        f.addAction(GpgService.ACTION_DONE);
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(progressReceiver, f);

        // Make the UI reflect the service's current state.
        if (GpgService.sRunning) {
            // Uses the last progress the service recorded, so after rotation the bar shows the
            // same value it did before.
            showRunningUi(GpgService.sLastProgress);
        } else {
            showIdleUi();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this)
            .unregisterReceiver(progressReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (cancelDialog != null && cancelDialog.isShowing()) {
            cancelDialog.dismiss();
        }
        cancelDialog = null;
    }

    /**
     * Locks the selection and operation buttons so no second operation can be started. The
     * progress value is shown as a percentage, as in 42 giving "42%".
     */
    private void showRunningUi(int progress) {
        progressCard.setVisibility(View.VISIBLE);
        progressBar.setProgress(progress);
        tvProgress.setText(progress + "%");
        tvProgress.setTextColor(0xFF2DD4BF);
        btnSelect.setEnabled(false);
        btnEncrypt.setEnabled(false);
        btnDecrypt.setEnabled(false);
        // Progress or a resume that comes after a confirmed cancel keeps the cancelling state.
        if (GpgService.sCancelRequested) { showCancellingUi(); return; }
        btnCancel.setEnabled(true);
        btnCancel.setText("Cancel");
    }

    /**
     * Hides the progress card and leaves the cancel button untouched. Encrypt and decrypt are
     * enabled only when a file path is resolved.
     */
    private void showIdleUi() {
        progressCard.setVisibility(View.GONE);
        progressBar.setProgress(0);
        tvProgress.setText("0%");
        btnSelect.setEnabled(true);
        btnEncrypt.setEnabled(inputPath != null);
        btnDecrypt.setEnabled(inputPath != null);
    }

    /**
     * Disables the cancel button so the cancel request is sent only once; the idle state returns
     * when the service reports done.
     */
    private void showCancellingUi() {
        btnCancel.setEnabled(false);
        btnCancel.setText("Cancelling\u2026");
    }

    private void confirmCancel() {
        // Does nothing when no operation is running or when the dialog is already on screen.
        if (!GpgService.sRunning) return;
        if (cancelDialog != null && cancelDialog.isShowing()) return;

        // Show WHICH op is being cancelled (encryption vs decryption).
        String opName;
        // A sLastOp other than OP_ENCRYPT, including null, is shown as decryption.
        if (GpgService.OP_ENCRYPT.equals(GpgService.sLastOp)) {
            opName = "encryption";
        } else {
            opName = "decryption";
        }

        cancelDialog = new AlertDialog.Builder(this)
            .setTitle("Cancel " + opName + "?")
            .setMessage(
                "Are you sure you want to cancel? The partial output file "
                + "will be deleted.")
            .setPositiveButton("Yes, cancel",
                new DialogInterface.OnClickListener() {
                    // Sends ACTION_CANCEL through startService to the already running service and
                    // switches to the cancelling state at once, without waiting for the service.
                    public void onClick(DialogInterface d, int w) {
                        Intent i = new Intent(MainActivity.this,
                            GpgService.class);
                        i.setAction(GpgService.ACTION_CANCEL);
                        startService(i);
                        showCancellingUi();
                    }
                })
            .setNegativeButton("Keep going", null)
            .create();
        cancelDialog.show();
    }

    private void selectFile() {
        Intent intent;
        // On KitKat and later the document picker is used; older versions use GET_CONTENT. Both
        // accept any MIME type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
        } else {
            intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("*/*");
        }
        startActivityForResult(intent, REQUEST_SELECT_FILE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or a result without data keeps the previous selection as it was.
        if (resultCode != RESULT_OK || data == null) return;

        if (requestCode == REQUEST_SELECT_FILE) {
            inputUri = data.getData();
            fileName = getFileName(inputUri);
            fileSize = getFileSize(inputUri);
            // The service works from a filesystem path, so the URI must resolve to one for the
            // file to be usable.
            inputPath = resolveRealPath(this, inputUri);

            // With inputPath null, startOp also refuses to start, even though the new URI, name
            // and size were already stored above.
            if (inputPath == null) {
                tvFile.setText(
                    "Cannot resolve path. Use a picker that returns file:// URIs "
                    + "(e.g. X-plore in legacy file mode).");
                tvFile.setTextColor(0xFFF87171);
                btnEncrypt.setEnabled(false);
                btnDecrypt.setEnabled(false);
                return;
            }

            File f = new File(inputPath);
            // "file" is getFileName's fallback value, so a missing, empty or default name is
            // replaced by the last path segment.
            if (fileName == null || fileName.isEmpty() || "file".equals(fileName)) {
                fileName = f.getName();
            }
            // A provider size of 0 or less is treated as unknown. File.length returns 0 for a file
            // it cannot read, in which case the size is left out of the label.
            if (fileSize <= 0) fileSize = f.length();

            // For example, a.txt of 2048 bytes in /sdcard/Download shows "a.txt  ·  2.0 KB" on the
            // first line and the directory on the second.
            String sizeStr = fileSize > 0 ? formatSize(fileSize) : "";
            String line1 = fileName
                + (sizeStr.length() > 0 ? "  \u00b7  " + sizeStr : "");
            String parent = f.getParent();
            tvFile.setText(line1 + "\n" + parent);
            tvFile.setTextColor(0xFFF3F4F6);
            btnEncrypt.setEnabled(true);
            btnDecrypt.setEnabled(true);
        }
    }

    /**
     * Divides by 1024 at each step. For example, 1023 gives "1023 B", 1536 gives "1.5 KB" and
     * 1048576 gives "1.0 MB". String.format uses the default locale, so the decimal separator can
     * be a comma.
     */
    private static String formatSize(long bytes) {
        if (bytes < 1024) return bytes + " B";
        double kb = bytes / 1024.0;
        if (kb < 1024) return String.format("%.1f KB", kb);
        double mb = kb / 1024.0;
        if (mb < 1024) return String.format("%.1f MB", mb);
        double gb = mb / 1024.0;
        return String.format("%.2f GB", gb);
    }

    /**
     * The checks run in this order: a file is selected, no operation is running, storage
     * permission is granted, and only then does the password dialog open.
     */
    private void startOp(boolean encrypt) {
        if (inputPath == null) {
            Toast.makeText(this, "Pick a file first", Toast.LENGTH_SHORT).show();
            return;
        }
        if (GpgService.sRunning) {
            Toast.makeText(this, "An operation is already running",
                Toast.LENGTH_SHORT).show();
            return;
        }
        if (!hasStoragePerm()) {
            // Stores the requested operation so the permission callback can open the right dialog
            // once access is granted.
            pendingEncryptOp = encrypt;
            ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                REQ_PERM_STORAGE);
            return;
        }
        showPasswordDialog(encrypt);
    }

    @Override
    public void onRequestPermissionsResult(int reqCode, String[] perms,
                                            int[] results) {
        super.onRequestPermissionsResult(reqCode, perms, results);
        if (reqCode == REQ_PERM_STORAGE) {
            // Counts as granted only if the first result is granted. An empty results array, as
            // after an interrupted request, counts as denied.
            boolean ok = results.length > 0
                && results[0] == PackageManager.PERMISSION_GRANTED;
            if (ok && pendingEncryptOp != null) {
                showPasswordDialog(pendingEncryptOp);
            } else if (!ok) {
                Toast.makeText(this, "Storage permission denied",
                    Toast.LENGTH_LONG).show();
            }
            // Cleared on every outcome so a later, unrelated grant cannot reopen a stale dialog.
            pendingEncryptOp = null;
        }
    }

    private boolean hasStoragePerm() {
        // Before Android M, storage permission is granted at install time, so there is nothing to
        // check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        int res = ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return res == PackageManager.PERMISSION_GRANTED;
    }

    private void showPasswordDialog(final boolean encrypt) {
        // Recorded in a field because kickOffService runs later, from the OK callback, and takes
        // no parameters.
        isEncryptOperation = encrypt;

        View v = LayoutInflater.from(this).inflate(R.layout.password_dialog, null);
        final EditText etPassword = (EditText) v.findViewById(R.id.etPassword);
        final EditText etConfirm  = (EditText) v.findViewById(R.id.etConfirm);
        final ProgressBar pbStrength = (ProgressBar) v.findViewById(R.id.pbStrength);
        final TextView tvStrength = (TextView) v.findViewById(R.id.tvStrength);
        final TextView tvMatch    = (TextView) v.findViewById(R.id.tvMatch);

        // Decryption needs only the password, so the confirm field and both indicators are hidden.
        if (!encrypt) {
            etConfirm.setVisibility(View.GONE);
            pbStrength.setVisibility(View.GONE);
            tvStrength.setVisibility(View.GONE);
            tvMatch.setVisibility(View.GONE);
        } else {
            // Builds the strength bar in code: a background layer plus a clipped fill tagged with
            // the background and progress ids, so the ProgressBar clips the fill to the score.
            // pbFill is kept so its colour can follow the score.
            final ColorDrawable pbFill = new ColorDrawable(0xFFCC2222);
            ClipDrawable clip = new ClipDrawable(pbFill,
                Gravity.LEFT, ClipDrawable.HORIZONTAL);
            ColorDrawable bg = new ColorDrawable(0xFF444444);
            LayerDrawable layered = new LayerDrawable(new Drawable[]{bg, clip});
            layered.setId(0, android.R.id.background);
            layered.setId(1, android.R.id.progress);
            pbStrength.setProgressDrawable(layered);
            pbStrength.setProgress(0);

            etPassword.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
                public void onTextChanged(CharSequence s, int a, int b, int c) {}
                public void afterTextChanged(Editable s) {
                    String pw = s.toString();
                    // Maps the 0 to 100 score to a label. For example, 25 gives Very weak, 55
                    // gives Fair and 85 or more gives Strong; an empty field clears the label.
                    int level = scoreStrength(pw);
                    pbStrength.setProgress(level);
                    String label;
                    int color;
                    if (pw.length() == 0)         { label = "";            color = 0xFF888888; }
                    else if (level < 30)          { label = "Very weak";   color = 0xFFCC2222; }
                    else if (level < 50)          { label = "Weak";        color = 0xFFEE7700; }
                    else if (level < 70)          { label = "Fair";        color = 0xFFE0B000; }
                    else if (level < 85)          { label = "Good";        color = 0xFF77BB22; }
                    else                          { label = "Strong";      color = 0xFF22AA22; }
                    tvStrength.setText(label);
                    tvStrength.setTextColor(color);
                    pbFill.setColor(color);
                    // Changing the colour of a layer does not redraw the bar by itself, so the
                    // view is invalidated.
                    pbStrength.invalidate();
                    // The match result depends on both fields, so editing the password also
                    // re-checks it against the confirmation.
                    updateMatchIndicator(etPassword, etConfirm, tvMatch);
                }
            });

            etConfirm.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
                public void onTextChanged(CharSequence s, int a, int b, int c) {}
                public void afterTextChanged(Editable s) {
                    updateMatchIndicator(etPassword, etConfirm, tvMatch);
                }
            });
        }

        new AlertDialog.Builder(this)
            .setTitle(encrypt ? "Encrypt File - Enter Password"
                              : "Decrypt File - Enter Password")
            .setView(v)
            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                // An AlertDialog button closes the dialog after onClick, so when validation fails
                // the user must open it again from the button.
                public void onClick(DialogInterface d, int w) {
                    String pw = etPassword.getText().toString();
                    if (pw.length() == 0) {
                        Toast.makeText(MainActivity.this, "Password required",
                            Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (encrypt) {
                        String confirm = etConfirm.getText().toString();
                        if (!pw.equals(confirm)) {
                            Toast.makeText(MainActivity.this,
                                "Passwords do not match", Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                    // Held only until kickOffService places it in the service intent.
                    tempPassword = pw;
                    kickOffService();
                }
            })
            .setNegativeButton("Cancel", null)
            .create()
            .show();
    }

    private static void updateMatchIndicator(EditText etPassword,
            EditText etConfirm, TextView tvMatch) {
        String pw = etPassword.getText().toString();
        String cf = etConfirm.getText().toString();
        // An empty confirmation clears the indicator, so no mismatch is shown before the user
        // starts typing it.
        if (cf.length() == 0) {
            tvMatch.setText("");
            return;
        }
        if (pw.equals(cf)) {
            tvMatch.setText("\u2713 Passwords match");
            tvMatch.setTextColor(0xFF22AA22);
        } else {
            tvMatch.setText("\u2717 Passwords don't match");
            tvMatch.setTextColor(0xFFCC2222);
        }
    }

    /**
     * Adds up to 50 points for length, 10 per character class and 10 for variety. A common word
     * cuts the score by 40, with a floor of 5. For example, "Abc123!x" gets 15 for length, 40 for
     * four classes and 10 for 8 distinct characters, giving 65, which is Fair.
     */
    public static int scoreStrength(String pw) {
        if (pw == null || pw.length() == 0) return 0;
        int len = pw.length();
        int score = 0;
        if (len >= 6)  score += 5;
        if (len >= 8)  score += 10;
        if (len >= 12) score += 15;
        if (len >= 16) score += 10;
        if (len >= 20) score += 10;

        boolean lower = false, upper = false, digit = false, symbol = false;
        for (int i = 0; i < len; i++) {
            char c = pw.charAt(i);
            // Only ASCII letters and digits are classed; every other character, including spaces
            // and non-ASCII letters, counts as a symbol.
            if (c >= 'a' && c <= 'z')      lower = true;
            else if (c >= 'A' && c <= 'Z') upper = true;
            else if (c >= '0' && c <= '9') digit = true;
            else                           symbol = true;
        }
        int classes = 0;
        if (lower)  classes++;
        if (upper)  classes++;
        if (digit)  classes++;
        if (symbol) classes++;
        score += classes * 10;
        // Requires at least 4 distinct characters, or 70% of the length rounded down if that is
        // larger. For example, a length of 10 needs 7.
        int threshold = Math.max(4, (int) (len * 0.7));
        java.util.HashSet<Character> uniq = new java.util.HashSet<Character>();
        for (int i = 0; i < len; i++) uniq.add(pw.charAt(i));
        if (uniq.size() >= threshold) score += 10;

        String lowered = pw.toLowerCase();
        String[] common = {
            "password", "passwd", "qwerty", "12345", "abcdef",
            "letmein", "admin", "welcome", "iloveyou", "monkey"
        };
        // Case-insensitive substring match, so "MyPassword99" is caught. Only one penalty applies
        // even if several words match.
        for (int i = 0; i < common.length; i++) {
            if (lowered.contains(common[i])) {
                score -= 40;
                // For example, "password1" scores 45 before the penalty and drops to 5.
                score = Math.max(score, 5);
                break;
            }
        }
        // A single repeated character is capped at 10. Digit-only passwords shorter than 12 are
        // capped at 25, so "98765432", which scores 35, returns 25.
        if (uniq.size() == 1) score = Math.min(score, 10);
        if (!lower && !upper && !symbol && len < 12) score = Math.min(score, 25);
        // Keeps the result within the 0 to 100 range that the strength bar and labels use.
        if (score < 0) score = 0;
        if (score > 100) score = 100;
        return score;
    }

    /**
     * Derives the output file next to the input and starts GpgService with
     * the chosen operation.
     */
    private void kickOffService() {
        // Returns null when the path has no parent directory.
        File outputFile = deriveOutputFile(inputPath, isEncryptOperation);
        if (outputFile == null) {
            Toast.makeText(this, "Cannot determine output filename",
                Toast.LENGTH_LONG).show();
            return;
        }
        File parent = outputFile.getParentFile();
        // Checked before starting the service, so an output directory that cannot be written is
        // reported here rather than by the service.
        if (parent == null || !parent.canWrite()) {
            Toast.makeText(this, "Cannot write to "
                + (parent != null ? parent.getAbsolutePath() : "?"),
                Toast.LENGTH_LONG).show();
            return;
        }

        Intent i = new Intent(this, GpgService.class);
        i.setAction(GpgService.ACTION_START_OP);
        i.putExtra(GpgService.EXTRA_OP,
            isEncryptOperation ? GpgService.OP_ENCRYPT : GpgService.OP_DECRYPT);
        i.putExtra(GpgService.EXTRA_INPUT_PATH, inputPath);
        i.putExtra(GpgService.EXTRA_OUTPUT_PATH, outputFile.getAbsolutePath());
        i.putExtra(GpgService.EXTRA_PASSWORD, tempPassword);
        i.putExtra(GpgService.EXTRA_FILENAME, fileName);
        i.putExtra(GpgService.EXTRA_TOTAL_BYTES, fileSize);

        // startService returns null when no matching service can be found.
        ComponentName cn = startService(i);
        if (cn == null) {
            Toast.makeText(this, "Failed to start service", Toast.LENGTH_SHORT)
                .show();
            return;
        }
        // Cleared only after the service has accepted the intent.
        tempPassword = null;    // drop reference as soon as possible

        Toast.makeText(this, "Writing: " + outputFile.getName(),
            Toast.LENGTH_SHORT).show();
        // Shows the running state at 0% at once instead of waiting for the first progress
        // broadcast.
        showRunningUi(0);
    }

    /**
     * Puts the output in the input's directory. Encrypting /x/a.txt gives /x/a.txt.gpg, decrypting
     * /x/a.txt.gpg or /x/a.txt.GPG strips the suffix, and decrypting /x/a.bin gives
     * /x/a.bin.decrypted.
     */
    public static File deriveOutputFile(String inPath, boolean encrypt) {
        if (inPath == null) return null;
        File in = new File(inPath);
        File parent = in.getParentFile();
        if (parent == null) return null;

        String inName = in.getName();
        String baseName;
        if (encrypt) {
            baseName = inName + ".gpg";
        } else {
            if (inName.toLowerCase().endsWith(".gpg")) {
                baseName = inName.substring(0, inName.length() - 4);
            } else {
                baseName = inName + ".decrypted";
            }
        }

        File out = new File(parent, baseName);
        if (!out.exists()) return out;

        // On a name clash a counter goes before the last extension, so a.txt.gpg becomes "a.txt
        // (1).gpg". With dot > 0, a name such as .bashrc is treated as having no extension. After
        // 9999 tries the loop ends and the last candidate is returned as it is.
        int dot = baseName.lastIndexOf('.');
        String stem = (dot > 0) ? baseName.substring(0, dot) : baseName;
        String ext = (dot > 0) ? baseName.substring(dot) : "";
        for (int i = 1; i < 10000; i++) {
            out = new File(parent, stem + " (" + i + ")" + ext);
            if (!out.exists()) return out;
        }
        return out;
    }

    public static String resolveRealPath(Context ctx, Uri uri) {
        if (uri == null) return null;

        // A file URI already carries the path.
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (DocumentsContract.isDocumentUri(ctx, uri)) {
                String docId = DocumentsContract.getDocumentId(uri);
                String authority = uri.getAuthority();

                // A document id such as "primary:Download/a.txt" maps to the external storage
                // directory plus "/Download/a.txt"; any other volume id VOL maps to
                // "/storage/VOL/…".
                if ("com.android.externalstorage.documents".equals(authority)) {
                    String[] parts = docId.split(":", 2);
                    String type = parts[0];
                    String rest = (parts.length > 1) ? parts[1] : "";
                    if ("primary".equalsIgnoreCase(type)) {
                        return Environment.getExternalStorageDirectory()
                            + "/" + rest;
                    } else {
                        return "/storage/" + type + "/" + rest;
                    }
                }

                if ("com.android.providers.downloads.documents".equals(authority)) {
                    // Only "raw:" download ids carry a path. Other download ids fall through to
                    // the generic content query below.
                    if (docId.startsWith("raw:")) {
                        return docId.substring(4);
                    }
                }

                // Ids such as "image:42" are looked up in the matching MediaStore table by _id.
                // Other media types fall through.
                if ("com.android.providers.media.documents".equals(authority)) {
                    String[] parts = docId.split(":", 2);
                    if (parts.length == 2) {
                        String type = parts[0];
                        Uri content = null;
                        if ("image".equals(type))
                            content = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                        else if ("video".equals(type))
                            content = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                        else if ("audio".equals(type))
                            content = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                        if (content != null) {
                            return queryDataColumn(ctx, content, "_id=?",
                                new String[]{parts[1]});
                        }
                    }
                }
            }
        }

        // Reached by content URIs that are not documents and by document URIs not resolved above;
        // the provider's DATA column is asked for a path.
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            String p = queryDataColumn(ctx, uri, null, null);
            if (p != null) return p;
        }

        return null;
    }

    /**
     * Returns the DATA value of the first row. It returns null when there is no cursor, no rows or
     * no such column, or when the query throws. The cursor is closed on every path.
     */
    private static String queryDataColumn(Context ctx, Uri uri,
                                           String selection, String[] args) {
        Cursor c = null;
        try {
            c = ctx.getContentResolver().query(uri,
                new String[]{MediaStore.MediaColumns.DATA},
                selection, args, null);
            if (c != null && c.moveToFirst()) {
                int idx = c.getColumnIndex(MediaStore.MediaColumns.DATA);
                if (idx != -1) return c.getString(idx);
            }
        } catch (Exception e) {
            // Some providers reject DATA; we just return null and let caller fail.
        } finally {
            if (c != null) c.close();
        }
        return null;
    }

    /**
     * Falls back to "file" when the provider gives no cursor or no display-name column. A null
     * display name is returned as null, and onActivityResult handles both cases.
     */
    private String getFileName(Uri uri) {
        String result = "file";
        Cursor c = null;
        try {
            c = getContentResolver().query(uri, null, null, null, null);
            if (c != null && c.moveToFirst()) {
                int idx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (idx != -1) result = c.getString(idx);
            }
        } catch (Exception e) {
            // ignore; fallback already set
        } finally {
            if (c != null) c.close();
        }
        return result;
    }

    /**
     * Returns 0 when the provider gives no size, which onActivityResult treats as unknown and
     * replaces with the file length.
     */
    private long getFileSize(Uri uri) {
        long size = 0;
        Cursor c = null;
        try {
            c = getContentResolver().query(uri, null, null, null, null);
            if (c != null && c.moveToFirst()) {
                int idx = c.getColumnIndex(OpenableColumns.SIZE);
                if (idx != -1) size = c.getLong(idx);
            }
        } catch (Exception e) {
            // ignore
        } finally {
            if (c != null) c.close();
        }
        return size;
    }
}
