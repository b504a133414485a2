/*
 * Shows one priced product, loads its picture and its stock lines from the server, and posts an
 * order line for a quantity the user types. All setup happens in onCreate. When MainApp.isOnline()
 * is false, it only shows a toast and opens system settings. Otherwise it reads priceID and price
 * from the intent extras and stores them through MainApp setters. It then starts the image load
 * and the stock request and wires the four buttons. The save handler later reads the stored values
 * back, together with client and branch values kept in MainApp and preferences.
 */
package com.obderio.agropiesetgrcomanda.Activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.obderio.agropiesetgrcomanda.Config.BaseAppCompatActivity;
import com.obderio.agropiesetgrcomanda.Config.MainApp;
import com.obderio.agropiesetgrcomanda.R;
import com.obderio.agropiesetgrcomanda.Request.NetworkPostRequest;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.Iterator;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity - Adaugarea Marfei
 */

public class AdaugareMarfaActivity extends BaseAppCompatActivity {

    ImageView productImg;
    ImageButton settings;
    ImageButton list;
    EditText setCant;
    Button btnSave;
    Button btnShowStock;
    /**
     * Shared by the image callback and both stock callbacks. It is created only on the online
     * path, so it stays null when the activity starts offline.
     */
    ProgressDialog loading;

    MainApp MA;
    Toolbar mainToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_adaugare_marfa);

        mainToolbar = findViewById(R.id.mainToolbar);
        setSupportActionBar(mainToolbar);

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        MA = (MainApp) this.getApplication();
        settings = findViewById(R.id.settings);
        list = findViewById(R.id.list);

        // Keeps the soft keyboard hidden on entry, even though setCant is an editable field that
        // would otherwise take focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        setCant = findViewById(R.id.setCant);
        btnSave = findViewById(R.id.btnSave);
        productImg = findViewById(R.id.productImg);
        // Gone until Picasso reports success, so a missing picture takes up no space in the
        // layout.
        productImg.setVisibility(View.GONE);

        if (MA.isOnline()) {

            TextView stocuri = findViewById(R.id.stocuri);

            // Precondition: the starting intent must carry both a priceID and a price extra. Both
            // are kept final because the callbacks and listeners below capture them.
            Bundle bundle = this.getIntent().getExtras();
            final String priceID = bundle.getString("priceID");
            final String price = bundle.getString("price");

            // The save handler does not reuse the local priceID. It reads the stored value back
            // through getPriceID().
            MA.setPriceProduct(price);
            MA.setPriceID(priceID);

            // The picture is looked up by priceID alone, with a fixed .jpeg suffix.
            String imgUrl = "https://parts-shop.example/ImgDetail/" + priceID + ".jpeg";

            loading = new ProgressDialog(this);
            loading.setMessage(getResources().getString(R.string.stock_loading));
            loading.setCancelable(false);
            // The dialog cannot be cancelled. It is dismissed by whichever comes first, the image
            // load or the stock reply (or its failure), and the isShowing checks keep the second
            // from dismissing it again.
            loading.show();

            // Picasso loads the image asynchronously and delivers this callback on the main
            // thread, so the views can be changed here without runOnUiThread.
            Picasso.with(this).load(imgUrl).into(productImg, new Callback() {
                @Override
                public void onSuccess() {
                    productImg.setVisibility(View.VISIBLE);
                    if (loading.isShowing())
                        loading.dismiss();
                }

                // A failed image leaves the view gone. The loading dialog is then left for the
                // stock reply, or its failure, to dismiss.
                @Override
                public void onError() {
                }
            });

            // Falls back to a one-space token when none is stored, and the stock request is still
            // sent with it.
            String api_token = MA.getPreferencesString("api_token", " ");

            String stockURL = this.getResources().getString(R.string.stock);

            // The server receives the product under the field name ind, with the same priceID that
            // names the image.
            RequestBody stockBody = new FormBody.Builder()
                    .add("api_token", api_token)
                    .add("ind", priceID)
                    .build();

            // The code treats these callbacks as running off the UI thread, so every view, dialog
            // or toast change inside them goes through runOnUiThread.
            new NetworkPostRequest().run(stockURL, stockBody, new okhttp3.Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                    runOnUiThread(() -> {
                        if (loading.isShowing())
                            loading.dismiss();
                        Toast.makeText(AdaugareMarfaActivity.this, getResources().getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        // A non-success status is turned into an IOException. The outer catch then
                        // shows the same server-error toast as a body that is not JSON.
                        if (!response.isSuccessful()) {
                            response.close();
                            throw new IOException(getString(R.string.failure_code) + response);
                        }

                        // The body is read and parsed into a JSONObject here, before the switch to
                        // the UI thread; only field extraction and view updates run there.
                        JSONObject callBackData = new JSONObject(response.body().string());

                        runOnUiThread(() -> {
                            try {

                                // A missing data object, den_marfa or cod_marfa throws
                                // JSONException, which is caught below before any TextView is
                                // written. den_marfa may already be stored in MainApp by then.
                                JSONObject data = callBackData.getJSONObject("data");

                                String denMarfa = data.getString("den_marfa");
                                MA.setDenMarfa(denMarfa);
                                String codMarfa = data.getString("cod_marfa");
                                MA.setCodMarfa(codMarfa);

                                TextView codMarfaView = findViewById(R.id.codMarfa);
                                TextView denMarfaView = findViewById(R.id.denMarfa);
                                TextView pretMarfaView = findViewById(R.id.pretMarfa);


                                // Each key starting with stoc_ adds one line to the stocuri text:
                                // a newline, then the key with every stoc_ removed and
                                // upper-cased, then the value. For example, stoc_depozit with
                                // value 12 adds DEPOZIT: 12. Lines follow the JSONObject key
                                // order, not a sorted one.
                                Iterator<String> iterator = data.keys();

                                while (iterator.hasNext()) {
                                    String key = iterator.next();
                                    if (key.startsWith("stoc_")) {
                                        stocuri.setText(
                                                stocuri
                                                        .getText()
                                                        .toString() + "\n" +
                                                key
                                                        .replace("stoc_", "")
                                                        .toUpperCase() + ": " +
                                                        data.getString(key));
                                    }
                                }

                                // The price line uses the price intent extra, not a value from the
                                // stock reply.
                                codMarfaView.setText(AdaugareMarfaActivity.this.getResources().getString(R.string.product_code) + "\n" + codMarfa);
                                denMarfaView.setText(AdaugareMarfaActivity.this.getResources().getString(R.string.product_name) + "\n" + denMarfa);
                                pretMarfaView.setText(AdaugareMarfaActivity.this.getResources().getString(R.string.product_price) + "\n" + price);

                                if (loading.isShowing())
                                    loading.dismiss();

                            } catch (JSONException e) {
                                e.printStackTrace();
                                if (loading.isShowing())
                                    loading.dismiss();
                                Toast.makeText(AdaugareMarfaActivity.this, getResources().getString(R.string.server_error), Toast.LENGTH_LONG).show();
                            }
                        });

                    } catch (Exception e) {
                        // Reached by the non-success IOException thrown above and by a body that
                        // fails to parse. It logs the message under tag TAG and dismisses the
                        // dialog if it is still up.
                        e.printStackTrace();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Log.e("TAG", e.getMessage());
                                if (loading.isShowing())
                                    loading.dismiss();
                                Toast.makeText(AdaugareMarfaActivity.this, getResources().getString(R.string.server_error), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            });

            settings.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Offline taps are ignored without any message, unlike the list button, which
                    // opens system settings.
                    if (MA.isOnline()) {
                        Intent intent = new Intent(AdaugareMarfaActivity.this, MainActivity.class);
                        MA.setFrom("from");
                        startActivity(intent);
                    }
                }
            });

            btnSave.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Nothing is built or sent when offline, and the tap gives no feedback.
                    if (MA.isOnline()) {
                        double cant_nr;
                        JSONArray jsonArray;
                        JSONObject order = new JSONObject();
                        JSONObject marfa;

                        // The new order object is appended to the array returned by getOrder().
                        // The server post below is built separately from the same values.
                        jsonArray = MA.getOrder();
                        // The typed text is stored in MainApp and read back, so both checks and
                        // the later parse use the stored quantity.
                        MA.setCantProduct(setCant.getText().toString());

                        String cant = MA.getCantProduct();

                        // An empty entry gets its own alert; an entry that is no number, such as a
                        // lone decimal separator, counts as not above zero.
                        if (MA.getCantProduct().length() <= 0) {
                            AlertDialog.Builder alertBtn = new AlertDialog.Builder(AdaugareMarfaActivity.this);
                            alertBtn.setTitle(getResources().getString(R.string.stock_title));
                            alertBtn.setMessage(getResources().getString(R.string.enter_quantity));
                            alertBtn.setCancelable(true);

                            alertBtn.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });

                            AlertDialog alert = alertBtn.create();
                            alert.show();
                        } else if (quantity(cant) <= 0) {
                            AlertDialog.Builder alertBtn = new AlertDialog.Builder(AdaugareMarfaActivity.this);
                            alertBtn.setMessage(getResources().getString(R.string.not_null_quantity));
                            alertBtn.setCancelable(true);
                            alertBtn.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            AlertDialog alert = alertBtn.create();
                            alert.show();

                        } else {

                            // Reached only after quantity() found a value above zero.
                            // String.valueOf later sends 2.5 as "2.5" and a typed 3 as "3.0".
                            cant_nr = Double.parseDouble(MA.getCantProduct());

                            // priceID, sediuID and key must hold integer text. Integer.parseInt
                            // throws NumberFormatException for anything else, including the empty
                            // default used when a preference is missing.
                            int price_id = Integer.parseInt(MA.getPriceID());
                            int fil_id = Integer.parseInt(MA.getPreferencesString("sediuID", ""));
                            String sediu = MA.getPreferencesString("sediu", "");
                            String key = MA.getPreferencesString("key", "");
                            // The manager key goes into the JSON order as a number but into the
                            // form body as the original string.
                            int manager_key = Integer.parseInt(key);
                            String tel_client = MA.getClientPhone();
                            String nume_client = MA.getClientName();

                            // With an empty client name, the sediu preference is used as
                            // nume_client in both the JSON order and the form body.
                            if (nume_client.equals("")) {
                                nume_client = MA.getPreferencesString("sediu", "");
                            }

                            String cod_fiscal = MA.getFiscalCode();
                            String comment = MA.getComment();
                            String uniq_id = MA.getNrDoc();

                            // A JSONException here is only printed. The form post below still goes
                            // out with the same values.
                            try {
                                order.put("sediu", sediu);
                                order.put("key", manager_key);
                                order.put("fil_id", fil_id);
                                order.put("tel_client", tel_client);
                                order.put("nume_client", nume_client);
                                order.put("cod_fiscal", cod_fiscal);
                                order.put("comment", comment);

                                // The product is nested under marfa, for example
                                // {"price_id":12,"cant":2.5}.
                                marfa = new JSONObject();
                                marfa.put("price_id", price_id);
                                marfa.put("cant", cant_nr);
                                order.put("marfa", marfa);
                                jsonArray.put(order);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // The form sends price_id and fil_id as decimal text of the parsed
                            // ints and the quantity as String.valueOf of the double. It also
                            // carries getNrDoc() under numar_document, a field the JSON order does
                            // not have.
                            RequestBody formBody = new FormBody.Builder()
                                    .add("api_token", api_token)
                                    .add("price_id", String.valueOf(price_id))
                                    .add("cant", String.valueOf(cant_nr))
                                    .add("numar_document", uniq_id)
                                    .add("cod_fiscal", cod_fiscal)
                                    .add("nume_client", nume_client)
                                    .add("tel_client", tel_client)
                                    .add("comment", comment)
                                    .add("fil_id", String.valueOf(fil_id))
                                    .add("key", key)
                                    .build();

                            String url = AdaugareMarfaActivity.this.getResources().getString(R.string.insert_order);
                            NetworkPostRequest request = new NetworkPostRequest();

                            request.run(url, formBody, new okhttp3.Callback() {

                                @Override
                                public void onFailure(Call call, IOException e) {
                                    e.printStackTrace();
                                    runOnUiThread(() -> Toast.makeText(AdaugareMarfaActivity.this, getResources().getString(R.string.server_error), Toast.LENGTH_SHORT).show());
                                }

                                @Override
                                public void onResponse(Call call, Response response) throws IOException {

                                    // A non-success status is routed through onFailure, giving the
                                    // same toast as a network error. The return skips reading the
                                    // body.
                                    if (!response.isSuccessful()) {
                                        response.close();
                                        onFailure(call, new IOException(getString(R.string.failure_code) + response));
                                        return;
                                    }

                                    // result stays null when the body is not JSON or has no
                                    // boolean result. Boolean.TRUE.equals then treats null as a
                                    // failed save.
                                    Boolean result = null;

                                    try {

                                        JSONObject callBackData = new JSONObject(response.body().string());

                                        result = callBackData.getBoolean("result");

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    // Copied to a new local because result is assigned twice and
                                    // so cannot be captured by the anonymous Runnable below.
                                    Boolean finalResult = result;

                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (Boolean.TRUE.equals(finalResult)) {
                                                AlertDialog.Builder alert = new AlertDialog.Builder(AdaugareMarfaActivity.this);
                                                alert.setTitle(getResources().getString(R.string.success_order));
                                                alert.setMessage(getResources().getString(R.string.success_save_product));
                                                alert.setCancelable(false);

                                                // The alert cannot be cancelled, so Ok is the only
                                                // way to close it. Ok starts CautareMarfaActivity,
                                                // and this activity is not finished by any shown
                                                // code.
                                                alert.setNeutralButton("Ok", (dialog, which) -> {

                                                    Intent intent = new Intent(AdaugareMarfaActivity.this, CautareMarfaActivity.class);
                                                    startActivity(intent);
                                                });

                                                AlertDialog dialog = alert.create();
                                                dialog.show();

                                            } else {
                                                // A result of false lands here as well as a missing
                                                // one.
                                                Toast.makeText(AdaugareMarfaActivity.this, getResources().getString(R.string.failure_save_product),
                                                        Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                                }
                            });
                        }
                    }
                }
            });

            list.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (MA.isOnline()) {
                        Intent intent = new Intent(AdaugareMarfaActivity.this, OrdersListActivity.class);
                        startActivity(intent);
                    } else {
                        Toast.makeText(AdaugareMarfaActivity.this, getResources().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                        // When offline, shows a toast and opens the system settings screen; no
                        // result handling is shown in this class.
                        startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 0);
                    }
                }
            });

            btnShowStock = findViewById(R.id.btnOpenStock);

            // Copies whatever the stocuri view holds at tap time into a dialog. Before the stock
            // reply arrives, that is only the view's initial text.
            btnShowStock.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertDialog.Builder alertBtn = new AlertDialog.Builder(AdaugareMarfaActivity.this);
                    LayoutInflater layoutInflater = getLayoutInflater();

                    // Inflated with a null parent because the AlertDialog supplies the container
                    // for the custom view.
                    View dialogView = layoutInflater.inflate(R.layout.stocks_dialog, null);
                    alertBtn.setView(dialogView);
                    TextView dialog_text = dialogView.findViewById(R.id.stocuri);
                    // ScrollingMovementMethod lets a long list of stock lines scroll inside the
                    // TextView instead of overflowing the dialog.
                    dialog_text.setMovementMethod(new ScrollingMovementMethod());

                    dialog_text.setText(stocuri.getText().toString());
                    alertBtn.setTitle(getResources().getString(R.string.stock_title));
                    alertBtn.setCancelable(true);

                    alertBtn.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    AlertDialog alert = alertBtn.create();
                    alert.show();
                }
            });

        } else {
            // Offline at start, no extras are read and no listener is set, so none of the buttons
            // respond later even if the network returns.
            Toast.makeText(AdaugareMarfaActivity.this, getResources().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
            startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 0);
        }
    }

    /**
     * The typed quantity, or 0 when it is no number.
     */
    private static double quantity(String cant) {
        // Double.parseDouble trims surrounding spaces and accepts exponents: " 5 " gives 5.0,
        // "1e3" gives 1000.0, and "-2" gives -2.0, which the caller rejects as not above zero.
        try {
            return Double.parseDouble(cant);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
