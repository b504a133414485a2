/*
 * Robolectric tests of the product screen, built on the sign-in, navigation and waiting helpers of
 * AppTest. One test walks from the order screen through the search to a product, then checks the
 * stock, code, name and price texts and the stock dialog. That test then saves a quantity, sees
 * the line added to MainApp's order, and finds it in the order history. The other tests check that
 * bad quantities are refused, and that an unknown product, a missing stock answer or a stale token
 * each lead to the server error.
 */
package com.obderio.agropiesetgrcomanda;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obderio.agropiesetgrcomanda.Activities.AdaugareMarfaActivity;
import com.obderio.agropiesetgrcomanda.Activities.CautareMarfaActivity;
import com.obderio.agropiesetgrcomanda.Activities.ComandaMarfa;
import com.obderio.agropiesetgrcomanda.Activities.OrdersListActivity;
import com.obderio.agropiesetgrcomanda.Adapters.OrderAdapter;
import com.obderio.agropiesetgrcomanda.Config.MainApp;
import com.obderio.agropiesetgrcomanda.Models.OrderModel;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class AddTest extends AppTest {
    /**
     * Signs in first so that config.json holds a token, then starts the product screen directly
     * from the priceID and price extras, skipping the search.
     */
    private static AdaugareMarfaActivity openProduct(String priceID, String price) {
        signIn();
        Intent intent = new Intent().putExtra("priceID", priceID).putExtra("price", price);
        return Robolectric.buildActivity(AdaugareMarfaActivity.class, intent).setup().get();
    }

    @Test
    public void productScreenShowsTheProductAndSaveStoresTheOrderLine() {
        ComandaMarfa order = signIn();
        type(order, R.id.clientName, "Ion Rusu");
        click(order, R.id.search);
        CautareMarfaActivity search = next(CautareMarfaActivity.class);
        enter(search, "FU1001");
        ListView rows = search.findViewById(R.id.listProducts);
        // Waits because the search results come over the network.
        waitFor(() -> rows.getCount() == 1);
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        AdaugareMarfaActivity product = next(AdaugareMarfaActivity.class);

        // Stock text and image load separately, so both are awaited before the checks.
        waitFor(() -> text(product, R.id.stocuri).length() > 0);
        waitFor(() -> product.findViewById(R.id.productImg).getVisibility() == View.VISIBLE);
        // The stock text starts with a newline, one line per location.
        assertEquals("\nCHISINAU: 14\nBALTI: 6", text(product, R.id.stocuri));
        assertEquals(product.getString(R.string.product_code) + "\nFU1001", text(product, R.id.codMarfa));
        assertEquals(product.getString(R.string.product_name) + "\nFiltru ulei motor MTZ-80", text(product, R.id.denMarfa));
        assertEquals(product.getString(R.string.product_price) + "\n125,50", text(product, R.id.pretMarfa));
        click(product, R.id.btnOpenStock);
        AlertDialog stock = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("\nCHISINAU: 14\nBALTI: 6", ((TextView) stock.findViewById(R.id.stocuri)).getText().toString());
        stock.dismiss();

        type(product, R.id.setCant, "2");
        click(product, R.id.btnSave);
        // Closing the success alert moves the app to the search screen, which next asserts.
        press(alert(product.getString(R.string.success_save_product)), AlertDialog.BUTTON_NEUTRAL);
        next(CautareMarfaActivity.class);
        // Exactly one line is stored in the process-wide order after one save.
        assertEquals(1, MainApp.getInstance().getOrder().length());

        click(product, R.id.list);
        OrdersListActivity history = next(OrdersListActivity.class);
        RecyclerView list = history.findViewById(R.id.ordersList);
        waitFor(() -> list.getAdapter() != null);
        OrderModel line = ((OrderAdapter) list.getAdapter()).getOrder(0);
        assertEquals("FU1001", line.getProductID());
        assertEquals("2.0", line.getProductQuantity());
        assertEquals("Ion Rusu", line.getClientName());
        assertEquals("4821", line.getResponsiveName());
        assertEquals(history.getString(R.string.new_order), line.getOrderStatus());
    }

    @Test
    public void emptyZeroAndNoNumberQuantitiesAreRefused() {
        AdaugareMarfaActivity product = openProduct("5101", "125.5");
        click(product, R.id.btnSave);
        alert(product.getString(R.string.enter_quantity));
        type(product, R.id.setCant, ".");
        click(product, R.id.btnSave);
        press(alert(product.getString(R.string.not_null_quantity)), AlertDialog.BUTTON_NEUTRAL);
        type(product, R.id.setCant, "0");
        click(product, R.id.btnSave);
        alert(product.getString(R.string.not_null_quantity));
        // None of the three refused attempts added a line.
        assertEquals(0, MainApp.getInstance().getOrder().length());
    }

    @Test
    public void unknownProductGivesTheServerErrorAndTheFailedSaveToast() {
        // A priceID the server does not know makes opening fail with the server error and the save
        // fail with its own toast.
        AdaugareMarfaActivity product = openProduct("9999", "1.0");
        serverError(product);
        type(product, R.id.setCant, "1");
        click(product, R.id.btnSave);
        waitFor(() -> product.getString(R.string.failure_save_product).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void noStockAnswerAndARefusedSaveShowTheServerError() throws Exception {
        // Status 0 closes the stock request without an answer, so loading the stock fails.
        answer("/tab/stock", 0, "");
        AdaugareMarfaActivity product = openProduct("9999", "1.0");
        serverError(product);
        // Signing in again with the same branch and key takes a new token, after which this
        // tablet's save is expected to be refused with the server error.
        signInElsewhere("1", "4821");
        // Clears the toast from opening so that serverError waits for a new one.
        ShadowToast.reset();
        type(product, R.id.setCant, "1");
        click(product, R.id.btnSave);
        serverError(product);
    }
}
