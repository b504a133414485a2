// Stands in for the tablet that hosts the app: starts the company API's stand-in, then the app at
// its launcher under Robolectric, lets the network answers in, starts each screen that the app
// asks for as Android would, and prints what each screen shows. Run: mvn -q test -Dtest=AppStart
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import com.obderio.agropiesetgrcomanda.Activities.ComandaMarfa;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
    private int dialogsSeen;
    private int toastsSeen;

    @Test
    public void start() throws Exception {
        CompanyApi api = CompanyApi.start();
        try {
            show(Robolectric.buildActivity(ComandaMarfa.class).setup().get());
            Intent intent;
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                // An intent with no component is only printed and skipped, whereas Android would
                // resolve it to an app or activity that handles its action.
                if (intent.getComponent() == null) {
                    System.out.println("== the system is asked for " + intent.getAction());
                    continue;
                }
                Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                show(Robolectric.buildActivity(type, intent).setup().get());
            }
        } finally {
            api.stop();
        }
    }

    private void show(Activity activity) throws InterruptedException {
        // The main looper is idled for a fixed 40 rounds of 50 ms, about two seconds per screen;
        // unlike Android, nothing posted after that runs until the looper is idled again.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
        print(activity.getWindow().getDecorView(), "  ");
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (; dialogsSeen < dialogs.size(); dialogsSeen++) {
            Dialog dialog = dialogs.get(dialogsSeen);
            if (dialog.isShowing() && dialog instanceof AlertDialog) {
                System.out.println("  dialog: " + shadowOf((AlertDialog) dialog).getTitle() + " / " + shadowOf((AlertDialog) dialog).getMessage());
            }
        }
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.length() > 0 ? text.getText().toString() : "(" + text.getHint() + ")";
            System.out.println(indent + shown.replace("\n", " | "));
        } else if (view instanceof AdapterView) {
            Adapter adapter = ((AdapterView<?>) view).getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                print(adapter.getView(i, null, (ViewGroup) view), indent + "- ");
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
