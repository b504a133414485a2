/*
 * Fetches the order history for the branch ID stored in preferences and turns each JSON row into
 * an OrderModel with a readable status text. getOrdersList() posts the request, then blocks its
 * caller on a ThreadEvent until the callback has refilled the shared list or failed, and returns
 * that list. replacementOrderStatus maps each numeric status code to a string resource read
 * through the given context. The callback marks the orders as loaded only after every row has
 * parsed.
 */
package com.obderio.agropiesetgrcomanda;

import android.app.Application;
import android.content.Context;

import com.obderio.agropiesetgrcomanda.Config.MainApp;
import com.obderio.agropiesetgrcomanda.Models.OrderModel;
import com.obderio.agropiesetgrcomanda.Request.NetworkPostRequest;
import com.obderio.agropiesetgrcomanda.Request.ThreadEvent;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Resources come from the Context passed to the constructor, while preferences come from
 * MainApp.getInstance().
 */
public class Order extends Application {

    /**
     * One final instance is reused, and each fetch clears and refills it, so a caller holding the
     * returned list sees later refreshes.
     */
    private final ArrayList<OrderModel> list = new ArrayList<>();
    Context context;
    MainApp MA = MainApp.getInstance();
    private boolean isOrdersLoaded = false;

    public Order(Context context) {
        this.context = context;
    }

    private void getAllOrders() {

        // A network failure, a non-success status, a parse error and success each signal it, so
        // the await below is released on every one of these paths.
        final ThreadEvent resultReady = new ThreadEvent();

        String url = context.getResources().getString(R.string.order_history);
        NetworkPostRequest request = new NetworkPostRequest();
        String api_token = MA.getPreferencesString("api_token", " ");
        // When no branch is stored, a one-space default is sent as fil_id.
        String sediuID = MA.getPreferencesString("sediuID", " ");

        RequestBody formBody = new FormBody.Builder()
                .add("api_token", api_token)
                .add("fil_id", sediuID)
                .add("status", "0,1,,3,4")
                .build();

        request.run(url, formBody, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                resultReady.signal();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Signals before throwing so the waiting caller is released. The list then keeps
                // the rows from the previous fetch.
                if (!response.isSuccessful()) {
                    resultReady.signal();
                    throw new IOException(context.getString(R.string.failure_code) + response);
                }

                try {
                    JSONArray data = new JSONArray(response.body().string());
                    // Cleared only after the body has parsed as a JSON array. A bad body keeps the
                    // old rows, while a missing key partway through the loop leaves only the rows
                    // added so far, and the loaded flag stays unset.
                    list.clear();

                    for (int i = 0; i < data.length(); i++) {
                        JSONObject jsonObject = data.getJSONObject(i);

                        list.add(new OrderModel(
                                jsonObject.getString("TCL_ID"),
                                replacementOrderStatus(jsonObject.getString("TCL_STATUS")),
                                jsonObject.getString("TCL_IDATA"),
                                jsonObject.getString("TCL_STATUS_MODIFICAT"),
                                jsonObject.getString("COD_MARFA"),
                                jsonObject.getString("DEN_MARFA"),
                                jsonObject.getString("CANT_MARFA"),
                                jsonObject.getString("MANAGER_KEY"),
                                jsonObject.getString("TCL_DENCOMP"),
                                jsonObject.getString("TCL_NRTEL")
                        ));
                    }
                    setOrdersLoaded(true);
                    resultReady.signal();
                } catch (JSONException | IOException e) {
                    e.printStackTrace();
                    resultReady.signal();
                }
            }
        });

        try {
            // Blocks the calling thread until onResponse has added every order and signalled, or
            // the call has failed, so getOrdersList() does not return before then.
            resultReady.await();
        } catch (InterruptedException e) {
            // On interrupt the method returns at once, so the list may still be empty or partly
            // filled and can change later when the callback runs.
            e.printStackTrace();
        }
    }

    /**
     * Starts a new request on every call and returns the same list instance, which the callback
     * fills anew.
     */
    public ArrayList<OrderModel> getOrdersList() {
        getAllOrders();
        return list;
    }


    public boolean isOrdersLoaded() {
        return isOrdersLoaded;
    }

    public void setOrdersLoaded(boolean ordersDownloaded) {
        isOrdersLoaded = ordersDownloaded;
    }

    /**
     * Any code not listed falls to the invalid_status text. A null statusCode makes the switch
     * throw NullPointerException.
     */
    public String replacementOrderStatus(String statusCode) {
        String status;
        switch (statusCode) {
            case "0":
                status = context.getResources().getString(R.string.new_order);
                break;
            case "1":
                status = context.getResources().getString(R.string.processing_order);
                break;
            case "3":
                status = context.getResources().getString(R.string.delivered_order);
                break;
            case "4":
                status = context.getResources().getString(R.string.waiting_order);
                break;
            case "16":
                status = context.getResources().getString(R.string.denied_company);
                break;
            case "17":
                status = context.getResources().getString(R.string.denied_client);
                break;
            case "15":
                status = context.getResources().getString(R.string.success_order);
                break;
            default:
                status = context.getResources().getString(R.string.invalid_status);
        }
        return status;
    }

}
