/*
 * Shows the branch's order history in a RecyclerView. When the device is online, a non-cancellable
 * progress dialog stays up while a worker thread loads the list through Order. The UI thread then
 * sets an OrderAdapter and a CustomOrdersList over the same list, or toasts the server error if
 * loading failed. Search text goes through CustomOrdersList.filter, and the adapter is then told
 * its data changed. A left or right swipe removes a row from the adapter and offers a Snackbar
 * undo that puts it back at the same position.
 */
package com.obderio.agropiesetgrcomanda.Activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.obderio.agropiesetgrcomanda.Adapter.CustomOrdersList;
import com.obderio.agropiesetgrcomanda.Adapters.OrderAdapter;
import com.obderio.agropiesetgrcomanda.Config.BaseAppCompatActivity;
import com.obderio.agropiesetgrcomanda.Config.MainApp;
import com.obderio.agropiesetgrcomanda.Models.OrderModel;
import com.obderio.agropiesetgrcomanda.Order;
import com.obderio.agropiesetgrcomanda.R;

import java.util.ArrayList;

/**
 * The branch's order history. The rows can be searched by client, product name or code, and a
 * swiped row is hidden, with an undo.
 */
public class OrdersListActivity extends BaseAppCompatActivity {
    MainApp MA;
    Toolbar mainToolbar;
    EditText searchOrders;
    RecyclerView ordersList;
    ProgressDialog loading;
    /**
     * Null until loading succeeds, and the swipe handler uses it with no null check.
     */
    OrderAdapter orderAdapter;
    /**
     * Null until loading succeeds; the search listener checks it before filtering.
     */
    CustomOrdersList customOrdersList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_orders_list);

        mainToolbar = findViewById(R.id.mainToolbar);
        setSupportActionBar(mainToolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        MA = (MainApp) getApplication();
        searchOrders = findViewById(R.id.searchOrders);
        ordersList = findViewById(R.id.ordersList);
        ordersList.setLayoutManager(new LinearLayoutManager(this));

        if (MA.isOnline()) {
            loading = new ProgressDialog(this);
            loading.setMessage(getResources().getString(R.string.loading_data));
            // Not cancellable, so the screen stays covered until the load ends; it is dismissed on
            // success and on failure alike.
            loading.setCancelable(false);
            loading.show();

            // getOrdersList blocks until the answer is in, so it runs off the UI thread.
            final Order order = new Order(this);
            new Thread(() -> {
                final ArrayList<OrderModel> list = order.getOrdersList();
                runOnUiThread(() -> {
                    // Success is decided by isOrdersLoaded, not by the list being empty, so an
                    // empty history still gets an adapter.
                    if (order.isOrdersLoaded()) {
                        orderAdapter = new OrderAdapter(list);
                        ordersList.setAdapter(orderAdapter);
                        customOrdersList = new CustomOrdersList(OrdersListActivity.this, list);
                    } else {
                        Toast.makeText(OrdersListActivity.this, getResources().getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                    }
                    if (loading.isShowing()) {
                        loading.dismiss();
                    }
                });
            }).start();

            searchOrders.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Text typed before loading ends, or after it failed, is ignored.
                    if (customOrdersList != null) {
                        customOrdersList.filter(s.toString());
                        orderAdapter.notifyDataSetChanged();
                    }
                }
            });

            // Zero drag flags turn off reordering, which is why onMove returns false; only
            // horizontal swipes act.
            new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
                @Override
                public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
                    return false;
                }

                @Override
                public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
                    // The position is taken before removal so the undo can reinsert the row where
                    // it was.
                    final int position = viewHolder.getAdapterPosition();
                    final OrderModel hidden = orderAdapter.getOrder(position);
                    // Only the adapter changes here; no request is made, so the row is hidden on
                    // this screen only.
                    orderAdapter.removeItem(position);
                    Snackbar.make(ordersList, getResources().getString(R.string.order_hidden), Snackbar.LENGTH_LONG)
                            .setAction(getResources().getString(R.string.undo), view -> orderAdapter.undoDelete(hidden, position))
                            .show();
                }
            }).attachToRecyclerView(ordersList);
        } else {
            Toast.makeText(OrdersListActivity.this, getResources().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
            // Offline, nothing is loaded and the system settings are opened instead.
            startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 0);
        }
    }
}
