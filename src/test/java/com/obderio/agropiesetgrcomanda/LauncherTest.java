/*
 * Drives the launcher screen ComandaMarfa under Robolectric. The tests cover the order number
 * shown after sign-in, handing the client fields to the search screen through MainApp, the update
 * prompt with its download and installer intent, the flow after a refused permission, and starting
 * without a network. Most tests sign in with the inherited signIn, then follow started screens
 * with next, dialogs with alert and press, and failures with serverError.
 */
package com.obderio.agropiesetgrcomanda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.provider.Settings;

import com.obderio.agropiesetgrcomanda.Activities.CautareMarfaActivity;
import com.obderio.agropiesetgrcomanda.Activities.ComandaMarfa;
import com.obderio.agropiesetgrcomanda.Config.MainApp;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class LauncherTest extends AppTest {
    @Test
    public void signedInLauncherFetchesTheNumberAndSearchHandsOnTheClient() {
        ComandaMarfa order = signIn();
        // nrDoc is read as soon as signIn returns, so sign-in must already have filled it with the
        // fetched number.
        assertEquals("1001", text(order, R.id.nrDoc));
        type(order, R.id.clientName, "Ion Rusu");
        type(order, R.id.phone, "069123456");
        type(order, R.id.comment, "urgent");
        type(order, R.id.fiscalCode, "100360");
        // The four values are checked on the MainApp singleton once the search screen has started,
        // so clicking search must have stored them there by then.
        click(order, R.id.search);
        next(CautareMarfaActivity.class);
        MainApp app = MainApp.getInstance();
        assertEquals("Ion Rusu", app.getClientName());
        assertEquals("069123456", app.getClientPhone());
        assertEquals("urgent", app.getComment());
        assertEquals("100360", app.getFiscalCode());
    }

    @Test
    public void updatePromptsYesDownloadsThePackageAndStartsTheInstaller() throws Exception {
        ComandaMarfa order = signIn();
        // The update alert is expected to be showing right after sign-in without any click; its
        // positive button starts the download.
        press(alert(order.getString(R.string.update_message)), AlertDialog.BUTTON_POSITIVE);
        // The install intent arrives later, so the wait polls with peekNextStartedActivity, which
        // leaves the intent queued; getNextStartedActivity below then takes that same intent.
        waitFor(() -> {
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            return intent != null && Intent.ACTION_VIEW.equals(intent.getAction());
        });
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The installer gets a content URI under the app's fileprovider authority with the package
        // MIME type, not a plain file path.
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://com.obderio.agropiesetgrcomanda.fileprovider/download/tableta.apk", install.getData().toString());
        File apk = new File(Environment.getExternalStorageDirectory(), "Download/tableta.apk");
        // The saved file must have exactly as many bytes as stubs/tableta.apk, so a partial or
        // empty download fails here.
        assertEquals(Files.size(Path.of("stubs/tableta.apk")), apk.length());
    }

    @Test
    public void failedUpdateDownloadShowsTheServerErrorAndClosesTheProgressDialog() {
        // The package path is answered with status 500 and an empty body before sign-in, so the
        // download started by Yes fails.
        answer("/tab/tableta.apk", 500, "");
        ComandaMarfa order = signIn();
        press(alert(order.getString(R.string.update_message)), AlertDialog.BUTTON_POSITIVE);
        serverError(order);
    }

    @Test
    public void refusedPermissionsShowTheToastAndADialogWhoseOkAsksAgain() {
        // Built directly rather than through signIn; the permission result is then handed to the
        // screen by hand as a denial for request code 1.
        ComandaMarfa order = Robolectric.buildActivity(ComandaMarfa.class).setup().get();
        order.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(order.getString(R.string.permission_denied), ShadowToast.getTextOfLatestToast());
        // OK in the need_permissions dialog must ask again with the same code 1, and the first
        // permission requested is WRITE_EXTERNAL_STORAGE rather than the READ permission that was
        // refused.
        press(alert(order.getString(R.string.need_permissions)), AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest request = shadowOf(order).getLastRequestedPermission();
        assertNotNull(request);
        assertEquals(1, request.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
    }

    @Test
    public void offlineLauncherShowsTheNetworkToastAndOpensSettings() {
        Context app = RuntimeEnvironment.getApplication();
        // A null active network makes ConnectivityManager report no connection before the screen
        // is built, so the launcher meets it at start.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ComandaMarfa order = Robolectric.buildActivity(ComandaMarfa.class).setup().get();
        assertEquals(order.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
        // After the toast, the launcher is expected to start the system settings screen with an
        // action-only intent.
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(order).getNextStartedActivity().getAction());
    }
}
