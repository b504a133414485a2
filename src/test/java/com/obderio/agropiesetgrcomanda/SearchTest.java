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

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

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
        waitFor(() -> rows(search).getCount() == 3);
        ListAdapter adapter = rows(search).getAdapter();
        rows(search).performItemClick(adapter.getView(0, null, rows(search)), 0, 0);
        Intent product = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AdaugareMarfaActivity.class.getName(), product.getComponent().getClassName());
        assertEquals("5201", product.getStringExtra("priceID"));
        assertEquals("45.9", product.getStringExtra("price"));
    }

    @Test
    public void newSearchScreenRestoresTheLastCodeAndList() {
        enter(openSearch(), "FU1");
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
        assertEquals("", MainApp.getInstance().getProductCode());
        assertNull(rows(search).getAdapter());
    }

    @Test
    public void unknownCodeGivesTheInvalidCodeAlert() {
        CautareMarfaActivity search = openSearch();
        focus(search, "xyz");
        click(search, R.id.searchProducts);
        alert(search.getString(R.string.products_404));
    }

    @Test
    public void retiredTokenGivesTheUsedKeyAlertWhoseOkOpensSignIn() throws Exception {
        CautareMarfaActivity search = openSearch();
        signInElsewhere("1", "4821");
        enter(search, "rul");
        press(alert(search.getString(R.string.used_key)), AlertDialog.BUTTON_NEUTRAL);
        next(MainActivity.class);
    }

    @Test
    public void emptyResultGivesAnAlert() {
        api.server.removeContext("/tab/search");
        api.server.createContext("/tab/search", exchange -> {
            byte[] body = "{\"products\":[]}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        CautareMarfaActivity search = openSearch();
        enter(search, "rul");
        alert(search.getString(R.string.products_404));
        assertEquals(0, rows(search).getCount());
    }
}
