/*
 * Drives the product search screen CautareMarfaActivity under Robolectric, opened from the
 * signed-in launcher. The tests cover a code giving rows whose click opens AdaugareMarfaActivity
 * with that row's price data, and a new search screen restoring the last code and list. They also
 * cover alerts for short, unknown and empty searches, a replaced token sending the user back to
 * sign-in, and malformed or failed answers giving the server error. rows reads the screen's
 * product ListView.
 */
package com.obderio.agropiesetgrcomanda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.obderio.agropiesetgrcomanda.Activities.AdaugareMarfaActivity;
import com.obderio.agropiesetgrcomanda.Activities.CautareMarfaActivity;
import com.obderio.agropiesetgrcomanda.Activities.MainActivity;
import com.obderio.agropiesetgrcomanda.Config.MainApp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class SearchTest extends AppTest {
    private CautareMarfaActivity openSearch() {
        click(signIn(), R.id.search);
        return next(CautareMarfaActivity.class);
    }

    private static ListView rows(CautareMarfaActivity search) {
        return search.findViewById(R.id.listProducts);
    }

    @Test
    public void codeGivesItsRowsAndARowOpensTheProduct() {
        CautareMarfaActivity search = openSearch();
        enter(search, "rul");
        // The rows arrive asynchronously; "rul" is expected to match three products.
        waitFor(() -> rows(search).getCount() == 3);
        ListAdapter adapter = rows(search).getAdapter();
        // performItemClick needs a row view, built here from the adapter for position 0 without a
        // recycled view; the position is 0 and the row id is given as 0.
        rows(search).performItemClick(adapter.getView(0, null, rows(search)), 0, 0);
        Intent product = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AdaugareMarfaActivity.class.getName(), product.getComponent().getClassName());
        // The price reaches the product screen as text with a comma as its decimal separator, not
        // as a number.
        assertEquals("5201", product.getStringExtra("priceID"));
        assertEquals("45,90", product.getStringExtra("price"));
    }

    @Test
    public void newSearchScreenRestoresTheLastCodeAndList() {
        enter(openSearch(), "FU1");
        // The second screen is built only once MainApp holds the product adapter, since the
        // restored list with its two rows for "FU1" is expected to come from there.
        waitFor(() -> MainApp.getInstance().getProductAdapter() != null);
        CautareMarfaActivity again = Robolectric.buildActivity(CautareMarfaActivity.class).setup().get();
        assertEquals("FU1", text(again, R.id.cautareMarfa));
        assertEquals(2, rows(again).getCount());
    }

    @Test
    public void shortCodeIsRefusedWithoutARequest() {
        CautareMarfaActivity search = openSearch();
        enter(search, "ru");
        alert(search.getString(R.string.min_char));
        // The stored product code stays empty and no adapter is set, which shows that a two-letter
        // code is stopped before any search; three letters, as in "rul", are accepted.
        assertEquals("", MainApp.getInstance().getProductCode());
        assertNull(rows(search).getAdapter());
    }

    @Test
    public void unknownCodeGivesTheInvalidCodeAlert() {
        CautareMarfaActivity search = openSearch();
        // The search here is started by the searchProducts button rather than by enter.
        focus(search, "xyz");
        click(search, R.id.searchProducts);
        alert(search.getString(R.string.products_404));
    }

    @Test
    public void retiredTokenGivesTheUsedKeyAlertWhoseOkOpensSignIn() throws Exception {
        CautareMarfaActivity search = openSearch();
        // Signing in again with branch 1 and key 4821 leaves this screen holding an earlier token,
        // so its next search is expected to give the used_key alert.
        signInElsewhere("1", "4821");
        enter(search, "rul");
        AlertDialog usedKey = alert(search.getString(R.string.used_key));
        // The loading dialog must already be closed while the alert is up; the alert's neutral
        // button then opens MainActivity to sign in again.
        loadingCloses();
        press(usedKey, AlertDialog.BUTTON_NEUTRAL);
        next(MainActivity.class);
    }

    @Test
    public void badOrNoAnswerShowsTheServerErrorAndClosesTheLoadingDialog() {
        CautareMarfaActivity search = openSearch();
        String noPrice = "{\"products\":[{\"PR_COD\":\"RU2001\",\"PR_DES\":\"Rulment\",\"PR_IND\":\"5201\",\"PR_PRET\":\"\"}]}";
        // Four answers: an HTML body, a product with an empty price, status 500 with no body, and
        // status 0. Each must end in serverError both when the search is entered and when it is
        // started with the searchProducts button.
        Object[][] answers = {{200, "<html>"}, {200, noPrice}, {500, ""}, {0, ""}};
        for (Object[] answer : answers) {
            answer("/tab/search", (Integer) answer[0], (String) answer[1]);
            // The toasts are reset before each attempt, so serverError sees only the toast from
            // that attempt.
            ShadowToast.reset();
            enter(search, "rul");
            serverError(search);
            ShadowToast.reset();
            click(search, R.id.searchProducts);
            serverError(search);
        }
    }

    @Test
    public void emptyResultGivesAnAlert() {
        answer("/tab/search", 200, "{\"products\":[]}");
        CautareMarfaActivity search = openSearch();
        enter(search, "rul");
        alert(search.getString(R.string.products_404));
        assertEquals(0, rows(search).getCount());
    }
}
