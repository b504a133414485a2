/*
 * Drives the order-history screen (OrdersListActivity) under Robolectric, starting each time from
 * a signed-in ComandaMarfa and using helpers inherited from AppTest. openHistory opens the screen
 * and hands back its OrderAdapter, and ids turns the adapter's current rows into a space-separated
 * list of order IDs. The tests check row order and status labels, a refused load, search
 * filtering, swipe-to-hide with undo, and how Order.replacementOrderStatus maps status codes to
 * labels.
 */
package com.obderio.agropiesetgrcomanda;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.obderio.agropiesetgrcomanda.Activities.ComandaMarfa;
import com.obderio.agropiesetgrcomanda.Activities.OrdersListActivity;
import com.obderio.agropiesetgrcomanda.Adapters.OrderAdapter;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;

public class HistoryTest extends AppTest {
    /**
     * Set by openHistory, so each test that reads strings or views from it must call openHistory
     * first.
     */
    private OrdersListActivity history;

    private OrderAdapter openHistory() {
        click(signIn(), R.id.list);
        history = next(OrdersListActivity.class);
        RecyclerView list = history.findViewById(R.id.ordersList);
        // The wait is needed because the adapter may still be missing right after the screen
        // starts; reading it too early would cast null and the assertions would fail on that
        // instead.
        waitFor(() -> list.getAdapter() != null);
        return (OrderAdapter) list.getAdapter();
    }

    /**
     * Walks the rows in adapter order and appends each ID and a space; trim drops the trailing
     * space, so three rows give "705 703 701" and an empty adapter gives "".
     */
    private static String ids(OrderAdapter rows) {
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < rows.getItemCount(); i++) {
            ids.append(rows.getOrder(i).getOrderID()).append(' ');
        }
        return ids.toString().trim();
    }

    @Test
    public void historyListsTheBranchRowsWithTheirLabels() {
        OrderAdapter rows = openHistory();
        assertEquals("705 703 701", ids(rows));
        // getOrderStatus is compared with resource strings, so a row is expected to hold the label
        // text rather than the raw status code.
        assertEquals(history.getString(R.string.new_order), rows.getOrder(0).getOrderStatus());
        assertEquals(history.getString(R.string.processing_order), rows.getOrder(1).getOrderStatus());
        assertEquals(history.getString(R.string.delivered_order), rows.getOrder(2).getOrderStatus());
    }

    @Test
    public void refusedLoadShowsTheServerErrorAndClosesTheLoadingDialog() throws Exception {
        ComandaMarfa order = signIn();
        // A second sign-in with the same branch and key happens after this screen already holds
        // its token, so the history request that follows is expected to end in the server-error
        // handling that serverError checks.
        signInElsewhere("1", "4821");
        click(order, R.id.list);
        serverError(next(OrdersListActivity.class));
    }

    @Test
    public void searchNarrowsByClientProductNameOrCodeAndWidensAgain() {
        OrderAdapter rows = openHistory();
        // The same adapter instance is read after every typed text, so the filter must change its
        // item count in place; typing "" must bring back all three rows in their first order.
        type(history, R.id.searchOrders, "CEBAN");
        assertEquals("705", ids(rows));
        type(history, R.id.searchOrders, "rulment");
        assertEquals("701", ids(rows));
        type(history, R.id.searchOrders, "cur-a");
        assertEquals("703", ids(rows));
        type(history, R.id.searchOrders, "");
        assertEquals("705 703 701", ids(rows));
    }

    @Test
    public void swipedRowIsHiddenAndUndoBringsItBack() throws Exception {
        OrderAdapter rows = openHistory();
        RecyclerView list = history.findViewById(R.id.ordersList);
        // Measure and layout give the list a 480x800 size so that it binds view holders; without
        // them findViewHolderForAdapterPosition would find none.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // ItemTouchHelper keeps its callback in the private field mCallback and adds itself to the
        // RecyclerView as an item decoration. Reading decoration 0 therefore assumes the screen
        // attached its swipe helper first.
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        ItemTouchHelper.Callback swipe = (ItemTouchHelper.Callback) callback.get(list.getItemDecorationAt(0));
        // Calling onSwiped directly skips the gesture and its animation; position 1 is the middle
        // row, 703, so 705 and 701 remain.
        swipe.onSwiped(list.findViewHolderForAdapterPosition(1), ItemTouchHelper.LEFT);
        assertEquals("705 701", ids(rows));
        // Runs the main looper's queued work for a second, so the Snackbar shown by the swipe is
        // on screen before its action button is looked up and clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        history.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        assertEquals("705 703 701", ids(rows));
    }

    @Test
    public void statusCodesGetTheirLabelsAndAnUnknownOneTheInvalidLabel() {
        openHistory();
        Order order = new Order(history);
        // Codes 0, 1, 3, 4, 15, 16 and 17 each have their own label, while 2 stands for any code
        // outside that set and must give invalid_status.
        String[][] labels = {{"0", history.getString(R.string.new_order)}, {"1", history.getString(R.string.processing_order)},
                {"3", history.getString(R.string.delivered_order)}, {"4", history.getString(R.string.waiting_order)},
                {"15", history.getString(R.string.success_order)}, {"16", history.getString(R.string.denied_company)},
                {"17", history.getString(R.string.denied_client)}, {"2", history.getString(R.string.invalid_status)}};
        for (String[] label : labels) {
            assertEquals(label[1], order.replacementOrderStatus(label[0]));
        }
    }
}
