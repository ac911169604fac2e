/*
 * Checks MainActivity's static helpers apart from any screen: output naming, password scoring and
 * Uri-to-path lookup. The path cases register document providers in the shadow package manager and
 * content providers that echo each query back as a path, so every expected path shows which lookup
 * resolveRealPath took.
 */
package com.privalio.gpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the jobs rest on: output names, password strength, picked Uri to path. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * Names are derived against this folder, and files created in it make names taken.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    String derive(String name, boolean encrypt) {
        // Only the name is compared, since the folder part is always tmp.getRoot().
        return MainActivity.deriveOutputFile(new File(tmp.getRoot(), name).getPath(), encrypt).getName();
    }

    @Test
    public void outputNameTakesOrDropsSuffixAndCountsPastTakenNames() throws Exception {
        assertEquals("report.pdf.gpg", derive("report.pdf", true));
        // The .gpg suffix is dropped whatever its case.
        assertEquals("a.txt", derive("a.txt.GPG", false));
        assertEquals("a.txt.decrypted", derive("a.txt", false));
        new File(tmp.getRoot(), "report.pdf.gpg").createNewFile();
        // A taken name gets a counter before the suffix; with " (1)" taken too, it moves on to 2.
        assertEquals("report.pdf (1).gpg", derive("report.pdf", true));
        new File(tmp.getRoot(), "report.pdf (1).gpg").createNewFile();
        assertEquals("report.pdf (2).gpg", derive("report.pdf", true));
        new File(tmp.getRoot(), ".gpg").createNewFile();
        // Dropping the suffix leaves .gpg, which is taken; the counter goes after the whole name,
        // not before its leading dot.
        assertEquals(".gpg (1)", derive(".gpg.gpg", false));
        // A bare file name with no folder gives null, as does a null path.
        assertNull(MainActivity.deriveOutputFile("bare.txt", true));
        assertNull(MainActivity.deriveOutputFile(null, true));
    }

    @Test
    public void strengthScoresBandsAndCaps() {
        assertEquals(0, MainActivity.scoreStrength(""));
        assertEquals(65, MainActivity.scoreStrength("Tr0ub4dor&3"));
        assertEquals(100, MainActivity.scoreStrength("Xk9#mQ2$vL7@pR4!zW8&"));
        // a common word: -40, floored at 5
        assertEquals(5, MainActivity.scoreStrength("password123"));
        // one repeated character: at most 10
        assertEquals(10, MainActivity.scoreStrength("zzzzzzzzzzzzzzzzzzzz"));
        // digits only, under 12: at most 25
        assertEquals(25, MainActivity.scoreStrength("97531864"));
        // Twelve digits is no longer under 12 and scores 50 instead of being held to 25.
        assertEquals(50, MainActivity.scoreStrength("975318642086"));
    }

    /** A content provider whose every row has the DATA column: "/data" + the query's path and id. */
    public static class DataProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection,
                                      String[] args, String sortOrder) {
            // _data is the name of MediaStore's DATA column, the one resolveRealPath reads from
            // the cursor.
            MatrixCursor c = new MatrixCursor(new String[]{"_data"});
            c.addRow(new Object[]{"/data" + uri.getPath() + (args != null ? "/" + args[0] : "")});
            return c;
        }
        /**
         * Only query is used; the rest only fill ContentProvider's abstract methods.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    static void documentsProvider(String authority) {
        // The framework counts a Uri as a document only when a provider answering
        // PROVIDER_INTERFACE has its authority; registering all three makes their Uris below
        // count.
        ProviderInfo pi = new ProviderInfo();
        pi.authority = authority;
        ResolveInfo ri = new ResolveInfo();
        ri.providerInfo = pi;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), ri);
    }

    @Test
    public void pickedUriResolvesToPathByItsKind() {
        Context ctx = RuntimeEnvironment.getApplication();
        String ext = "com.android.externalstorage.documents";
        String downloads = "com.android.providers.downloads.documents";
        String media = "com.android.providers.media.documents";
        documentsProvider(ext);
        documentsProvider(downloads);
        documentsProvider(media);
        // Authority "media" serves the media document lookups, "some.app.files" the plain content
        // Uri.
        Robolectric.buildContentProvider(DataProvider.class).create("media");
        Robolectric.buildContentProvider(DataProvider.class).create("some.app.files");

        // A file Uri gives its own path.
        assertEquals("/sdcard/x.txt", MainActivity.resolveRealPath(ctx, Uri.parse("file:///sdcard/x.txt")));
        // Volume id "primary" maps to the external storage directory, then the rest of the id.
        assertEquals(Environment.getExternalStorageDirectory() + "/Download/a.txt",
                MainActivity.resolveRealPath(ctx, DocumentsContract.buildDocumentUri(ext, "primary:Download/a.txt")));
        // Any other volume id maps to /storage/, the id, then the rest.
        assertEquals("/storage/1A2B-3C4D/b.txt",
                MainActivity.resolveRealPath(ctx, DocumentsContract.buildDocumentUri(ext, "1A2B-3C4D:b.txt")));
        // A downloads id starting "raw:" is the path itself.
        assertEquals("/sdcard/Download/c.txt",
                MainActivity.resolveRealPath(ctx, DocumentsContract.buildDocumentUri(downloads, "raw:/sdcard/Download/c.txt")));
        // "image:42" splits into a kind and the id, which is queried in the media provider (traced
        // above).
        assertEquals("/data/external/images/media/42",
                MainActivity.resolveRealPath(ctx, DocumentsContract.buildDocumentUri(media, "image:42")));
        assertEquals("/data/f/9", MainActivity.resolveRealPath(ctx, Uri.parse("content://some.app.files/f/9")));
        // No provider has this authority, so there is no path and the result is null.
        assertNull(MainActivity.resolveRealPath(ctx, Uri.parse("content://no.such.provider/f/9")));
        // Schemes other than file and content give null.
        assertNull(MainActivity.resolveRealPath(ctx, Uri.parse("http://example.org/f")));
    }
}
