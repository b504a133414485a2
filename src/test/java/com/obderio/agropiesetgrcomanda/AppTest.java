package com.obderio.agropiesetgrcomanda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.obderio.agropiesetgrcomanda.Activities.CautareMarfaActivity;
import com.obderio.agropiesetgrcomanda.Activities.ComandaMarfa;
import com.obderio.agropiesetgrcomanda.Activities.MainActivity;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import standin.CompanyApi;

/**
 * Runs the app under Robolectric against the stand-in of the company's API, starting each
 * screen that the app asks for as Android would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected CompanyApi api;

    @Before
    public void startApi() throws Exception {
        api = CompanyApi.start();
    }

    @After
    public void stopApi() {
        api.stop();
    }

    /** Has the stand-in answer this path with the status and body, or not at all for status 0. */
    protected void answer(String path, int status, String body) {
        api.server.removeContext(path);
        api.server.createContext(path, exchange -> {
            if (status > 0) {
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(status, bytes.length);
                exchange.getResponseBody().write(bytes);
            }
            exchange.close();
        });
    }

    /** Waits for the server-error toast, with no loading dialog left showing. */
    protected static void serverError(Activity activity) {
        waitFor(() -> activity.getString(R.string.server_error).equals(ShadowToast.getTextOfLatestToast()));
        loadingCloses();
    }

    protected static void loadingCloses() {
        waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(dialog -> dialog instanceof ProgressDialog && dialog.isShowing()));
    }

    /** Lets the network answers in until the condition holds, for ten seconds at most. */
    protected static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            // The clock moves too, for what the app's libraries post with a delay.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Starts the next activity that the app asked for, which must be of the given type. */
    protected static <T extends Activity> T next(Class<T> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** Types the code into the focused field; Robolectric's activity is told of the focus. */
    protected static EditText focus(CautareMarfaActivity search, String code) {
        EditText field = search.findViewById(R.id.cautareMarfa);
        field.setText(code);
        shadowOf(search).setCurrentFocus(field);
        return field;
    }

    protected static void enter(CautareMarfaActivity search, String code) {
        focus(search, code).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    /** First start: the launcher sends the user to sign in, who picks the language and branch. */
    protected static MainActivity startSignIn(int language, int branch) {
        Robolectric.buildActivity(ComandaMarfa.class).setup();
        MainActivity signIn = next(MainActivity.class);
        Spinner sedii = signIn.findViewById(R.id.sedii);
        waitFor(() -> sedii.getCount() > 0);
        ((Spinner) signIn.findViewById(R.id.langs)).setSelection(language);
        sedii.setSelection(branch);
        return signIn;
    }

    /** Signs in to Filiala Orhei (id 1) in Romanian and returns the order screen that follows. */
    protected static ComandaMarfa signIn() {
        MainActivity signIn = startSignIn(0, 0);
        type(signIn, R.id.managerKey, "4821");
        click(signIn, R.id.save);
        waitFor(signIn::isFinishing);
        ComandaMarfa order = next(ComandaMarfa.class);
        waitFor(() -> ((EditText) order.findViewById(R.id.nrDoc)).length() > 0);
        return order;
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Waits for an alert with this message to be showing, and returns it. */
    protected static AlertDialog alert(String message) {
        AlertDialog[] found = new AlertDialog[1];
        waitFor(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog instanceof AlertDialog && dialog.isShowing()
                        && message.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
                    found[0] = (AlertDialog) dialog;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Presses a dialog's button and lets its listener run. */
    protected static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Takes a new token for a manager key, as another tablet signing in with it would. */
    protected static void signInElsewhere(String sediuID, String key) throws Exception {
        RequestBody form = new FormBody.Builder().add("fil_id", sediuID).add("key", key).build();
        Request request = new Request.Builder().url("https://api.company.example/tab/login").post(form).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            assertTrue(response.isSuccessful());
        }
    }
}
