/*
 * Lets the user search products by code on a server and lists the matches; tapping a row opens
 * AdaugareMarfaActivity with that row's price id and price text. A search starts from the Enter
 * key in the cautareMarfa field or from the searchProducts button. Each path checks connectivity
 * and a three-character minimum, stores the text with setProductCode, shows a blocking progress
 * dialog and posts api_token and code as a form to the search endpoint. The callback turns status
 * 404 and 429 into alerts and other failures or bad JSON into a server-error toast. On success it
 * builds a CustomProductsList on the main thread, sets it on the list and passes it to
 * setProductAdapter, which onCreate reads back to show an earlier result again. The loading,
 * respData and productsArray fields are shared between the request callbacks and the UI runnables
 * they post.
 */
package com.obderio.agropiesetgrcomanda.Activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.obderio.agropiesetgrcomanda.Adapter.CustomProductsList;
import com.obderio.agropiesetgrcomanda.Config.BaseAppCompatActivity;
import com.obderio.agropiesetgrcomanda.Config.MainApp;
import com.obderio.agropiesetgrcomanda.R;
import com.obderio.agropiesetgrcomanda.Request.NetworkPostRequest;

import java.io.IOException;
import java.text.DecimalFormat;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every field is package-private. Views and the application object are set in onCreate, and
 * loading, respData and productsArray are set during a search. The listeners created in onCreate
 * read these fields through the enclosing instance and do not capture locals.
 */
public class CautareMarfaActivity extends BaseAppCompatActivity {
    /**
     * Set once in onCreate from getApplication(). Every connectivity check, the stored search code
     * and adapter, the api_token preference and the from marker set by the settings button go
     * through it.
     */
    MainApp MA;
    Button searchProducts;
    ImageButton settings;
    ImageButton list;
    EditText cautareMarfa;
    ListView listProducts;
    LinearLayout listProductsLayout;
    /**
     * Root object of the latest successful search response. It is assigned on the thread that
     * delivers the OkHttp callback, and only its products array is used afterwards.
     */
    JSONObject respData;
    /**
     * A new ProgressDialog is assigned at the start of each search. Every branch checks isShowing
     * before it calls dismiss.
     */
    ProgressDialog loading;
    /**
     * Product entries of the latest response. The UI runnable posted by onResponse reads this
     * field to fill four parallel String arrays, one slot per entry.
     */
    JSONArray productsArray;
    Toolbar mainToolbar;
    ConstraintLayout topLayout;

    /**
     * Builds the toolbar and views, shows an earlier result again when one is stored, and
     * registers the five listeners. No request is sent until the user presses Enter or taps the
     * search button.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cautare_marfa);

        mainToolbar = findViewById(R.id.mainToolbar);
        setSupportActionBar(mainToolbar);
        // getSupportActionBar is called only after setSupportActionBar has installed mainToolbar,
        // so the home and up flags apply to that toolbar.
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        topLayout = findViewById(R.id.topLayout);
        settings = findViewById(R.id.settings);
        list = findViewById(R.id.list);
        searchProducts = findViewById(R.id.searchProducts);
        cautareMarfa = findViewById(R.id.cautareMarfa);
        listProducts = findViewById(R.id.listProducts);
        // The cast requires the application class to be MainApp. Any other class throws
        // ClassCastException here, and the screen does not open.
        MA = (MainApp) getApplication();

        // A non-null adapter means an earlier search was stored. The field gets the stored code
        // back and the list shows that adapter again without a new request. With null, both stay
        // as the layout defines them.
        if (MA.getProductAdapter() != null) {
            cautareMarfa.setText(MA.getProductCode());
            listProducts.setAdapter(MA.getProductAdapter());
        }

        // Receives every key event delivered to the search field, both down and up. Only an Enter
        // down event while online starts a search.
        cautareMarfa.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Connectivity is checked before the key filter. While offline, any key press that
                // reaches this field shows the toast and opens the system settings.
                if (MA.isOnline()) {
                    // Matching only ACTION_DOWN means one Enter press, which sends a down and an
                    // up event, starts just one request.
                    if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {

                        // Three characters is the minimum. With "ab" the length is 2 and only the
                        // alert appears; with "abc" the request goes out. Length counts every
                        // character, spaces included.
                        if (cautareMarfa.getText().length() < 3) {
                            AlertDialog.Builder cautareMarfaErrorAlert = new AlertDialog.Builder(CautareMarfaActivity.this);

                            // The alert uses the quantity title with the min_char message.
                            // setCancelable(true) lets back or an outside tap close it, as well as
                            // OK.
                            cautareMarfaErrorAlert.setTitle(getResources().getString(R.string.quantity));
                            cautareMarfaErrorAlert.setMessage(getResources().getString(R.string.min_char));
                            cautareMarfaErrorAlert.setCancelable(true);

                            cautareMarfaErrorAlert.setNeutralButton(
                                    "OK",
                                    new DialogInterface.OnClickListener() {
                                        // Dismissing only closes the alert. The text stays in the
                                        // field, so the user can add characters and press Enter
                                        // again.
                                        public void onClick(DialogInterface dialog, int DialogBoxId) {
                                            dialog.dismiss();
                                        }
                                    });

                            AlertDialog cautareMarfaError = cautareMarfaErrorAlert.create();
                            cautareMarfaError.show();
                        } else {
                            // The keyboard is hidden before the progress dialog opens.
                            // getCurrentFocus supplies the window token the soft input is attached
                            // to.
                            InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);

                            // The code is stored before any answer arrives, so it is kept even
                            // when the request fails or returns no products.
                            MA.setProductCode(cautareMarfa.getText().toString());

                            // Each search builds a fresh dialog and overwrites the field. The
                            // callbacks below dismiss whichever dialog the field holds when they
                            // run.
                            loading = new ProgressDialog(CautareMarfaActivity.this);
                            loading.setTitle(getResources().getString(R.string.products));
                            loading.setMessage(getResources().getString(R.string.products_loading));
                            // The dialog cannot be cancelled by the user. Each answer and each
                            // failure handled below dismisses it.
                            loading.setCancelable(false);

                            loading.show();

                            // The token is read from preferences at send time, so a token saved
                            // elsewhere takes effect on the next search. A missing key yields the
                            // given default.
                            String api_token = MA.getPreferencesString("api_token", "");
                            // The form carries exactly two fields. The code is the field text read
                            // again here, which is the same value just passed to setProductCode.
                            RequestBody formBody = new FormBody.Builder()
                                    .add("api_token", api_token)
                                    .add("code", cautareMarfa.getText().toString())
                                    .build();

                            // The endpoint address comes from the search string resource, not from
                            // code.
                            String endpoint = getResources().getString(R.string.search);
                            NetworkPostRequest httpRequest = new NetworkPostRequest();
                            // Both callback methods move all view and dialog work into
                            // runOnUiThread, so that work runs on the main thread whatever thread
                            // NetworkPostRequest delivers the callback on.
                            httpRequest.run(endpoint, formBody, new Callback() {
                                @Override
                                public void onFailure(Call call, IOException e) {
                                    // onFailure covers requests that got no HTTP answer, such as a
                                    // connectivity problem or a timeout. Any status code,
                                    // including errors, goes to onResponse instead.
                                    e.printStackTrace();
                                    CautareMarfaActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (loading.isShowing()) {
                                                loading.dismiss();
                                            }
                                            // A short toast is used here. Failures caught inside
                                            // onResponse show a long one.
                                            Toast toast = Toast.makeText(CautareMarfaActivity.this, getResources().getString(R.string.server_error), Toast.LENGTH_SHORT);
                                            toast.show();
                                        }
                                    });

                                }

                                @Override
                                public void onResponse(Call call, final Response response) throws IOException {
                                    // The outer try sends every IOException raised below to the
                                    // same long server-error toast. That includes an unexpected
                                    // status, a failed body read and a wrapped JSON error.
                                    try {
                                        // isSuccessful is true only for status 200 to 299. Any
                                        // other status is split into 404, 429 and the rest.
                                        if (!response.isSuccessful()) {
                                            // Closing releases the unread body first. code() still
                                            // returns the status because the Response object holds
                                            // it, not the body.
                                            response.close();
                                            if (response.code() == 404) {
                                                CautareMarfaActivity.this.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (loading.isShowing()) {
                                                            loading.dismiss();
                                                        }
                                                        // For 404 the progress dialog closes, and an alert
                                                        // with the invalid_code title and products_404
                                                        // message stays until Ok is pressed.
                                                        new AlertDialog.Builder(CautareMarfaActivity.this)
                                                                .setTitle(getResources().getString(R.string.invalid_code))
                                                                .setMessage(getResources().getString(R.string.products_404))
                                                                .setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(DialogInterface dialog, int which) {
                                                                        dialog.dismiss();
                                                                    }
                                                                }).create().show();
                                                    }
                                                });
                                            } else if (response.code() == 429) {
                                                // For 429 the invalid_key alert is shown. Its only
                                                // button starts MainActivity on top of this screen
                                                // instead of just closing the alert.
                                                CautareMarfaActivity.this.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (loading.isShowing()) {
                                                            loading.dismiss();
                                                        }
                                                        AlertDialog.Builder invalidApiKeyAlert = new AlertDialog.Builder(CautareMarfaActivity.this);

                                                        // set the title of the Alert Dialog box
                                                        invalidApiKeyAlert.setTitle(getResources().getString(R.string.invalid_key));
                                                        // set the message friendly disaplyed to the user
                                                        invalidApiKeyAlert.setMessage(getResources().getString(R.string.used_key));

                                                        // set the neutral button
                                                        invalidApiKeyAlert.setNeutralButton(
                                                                "Ok",
                                                                new DialogInterface.OnClickListener() {
                                                                    public void onClick(DialogInterface dialog, int DialogBoxId) {
                                                                        Intent goToMain = new Intent(CautareMarfaActivity.this, MainActivity.class);
                                                                        startActivity(goToMain);
                                                                    }
                                                                });

                                                        // create alert dialog
                                                        AlertDialog invalidApiKey = invalidApiKeyAlert.create();
                                                        // show the alert
                                                        invalidApiKey.show();
                                                    }
                                                });
                                            } else {
                                                // Any other failing status becomes an IOException
                                                // that the catch at the end of onResponse shows as
                                                // the server-error toast. The Response text is part
                                                // of the message and appears in the printed stack
                                                // trace.
                                                throw new IOException(getString(R.string.failure_code) + response);
                                            }
                                        } else {
                                            try {
                                                // The body can be read only once, so it is parsed
                                                // straight into respData. A JSON error goes on to the
                                                // server-error toast.
                                                respData = new JSONObject(response.body().string());
                                                // getJSONArray throws when "products" is missing or
                                                // is not an array. An empty array is valid and leads
                                                // to the empty-result alert below.
                                                productsArray = respData.getJSONArray("products");
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                                throw new IOException(e);
                                            }

                                            // The body was parsed on the callback thread. Only the
                                            // loop and the view changes run here, and they read
                                            // productsArray from the field.
                                            CautareMarfaActivity.this.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Slot i of each of the four arrays holds the code,
                                                    // description, indicator and formatted price of
                                                    // entry i. With zero products all four have length
                                                    // 0.
                                                    String[] _cod = new String[productsArray.length()];
                                                    String[] _desc = new String[productsArray.length()];
                                                    String[] _ind = new String[productsArray.length()];
                                                    String[] _price = new String[productsArray.length()];

                                                    try {
                                                        // Either every slot is filled and the adapter is
                                                        // replaced, or an exception jumps to the catch,
                                                        // which sets no adapter and leaves the list as it
                                                        // was.
                                                        for (int i = 0; i < productsArray.length(); i++) {
                                                            JSONObject prod = productsArray.getJSONObject(i);
                                                            // Each product must carry PR_COD, PR_DES, PR_IND and
                                                            // PR_PRET. A missing key throws JSONException, which
                                                            // skips the adapter update for the whole result and
                                                            // shows the server-error toast.
                                                            final String cod = prod.getString("PR_COD");
                                                            final String desc = prod.getString("PR_DES");
                                                            final String indicator = prod.getString("PR_IND");
                                                            // PR_PRET is read as text and parsed. Text that is
                                                            // not a number is handled as a missing key.
                                                            final Float price = Float.parseFloat(prod.getString("PR_PRET"));

                                                            // setMaximumFractionDigits(2) agrees with the two
                                                            // places of the pattern. Extra digits are rounded,
                                                            // so a parsed 3.456 is shown as 3.46.
                                                            DecimalFormat decimalFormat = new DecimalFormat("0.00");
                                                            decimalFormat.setMaximumFractionDigits(2);
                                                            // The price is shown with two decimals. For
                                                            // example, "12.5" is shown as "12.50" and "7" as
                                                            // "7.00" (with the locale's decimal separator).
                                                            String product_price = decimalFormat.format(price);

                                                            // Each value goes into the slot of the same index,
                                                            // which keeps the four arrays aligned for
                                                            // CustomProductsList.
                                                            _cod[i] = cod;
                                                            _desc[i] = desc;
                                                            _ind[i] = indicator;
                                                            _price[i] = product_price;
                                                        }

                                                        // The adapter takes the arrays in the order code,
                                                        // description, indicator, price.
                                                        CustomProductsList customProductsList = new CustomProductsList(CautareMarfaActivity.this, _cod, _desc, _ind, _price);

                                                        // The new adapter replaces the list content. It is
                                                        // also passed to setProductAdapter, whose value the
                                                        // restore check in onCreate reads through
                                                        // getProductAdapter. An empty result is passed too.
                                                        listProducts.setAdapter(customProductsList);
                                                        MA.setProductAdapter(customProductsList);

                                                        // The dialog closes only after the new adapter is on
                                                        // the list.
                                                        if (loading.isShowing()) {
                                                            loading.dismiss();
                                                        }

                                                        // A count of 0 means the server answered with
                                                        // success but an empty products array. The list now
                                                        // has no rows, and this alert explains why.
                                                        if (customProductsList.getCount() == 0) {
                                                            AlertDialog.Builder cautareMarfaErrorAlert = new AlertDialog.Builder(CautareMarfaActivity.this);
                                                            cautareMarfaErrorAlert.setTitle(getResources().getString(R.string.failure_search));
                                                            cautareMarfaErrorAlert.setMessage(getResources().getString(R.string.products_404));
                                                            cautareMarfaErrorAlert.setNegativeButton(
                                                                    "Ok",
                                                                    new DialogInterface.OnClickListener() {
                                                                        public void onClick(DialogInterface dialog, int DialogBoxId) {
                                                                            dialog.dismiss();
                                                                        }
                                                                    });
                                                            // Back and outside taps do not close this alert.
                                                            // Only the Ok button does.
                                                            cautareMarfaErrorAlert.setCancelable(false);
                                                            AlertDialog cautareMarfaError = cautareMarfaErrorAlert.create();
                                                            cautareMarfaError.show();
                                                        }
                                                    } catch (JSONException | NumberFormatException e) {
                                                        // Reached for a missing key or a PR_PRET that is not
                                                        // a number. No adapter is set, so the list keeps its
                                                        // previous rows, and the toast is long, unlike the
                                                        // short one in onFailure.
                                                        e.printStackTrace();
                                                        if (loading.isShowing()) {
                                                            loading.dismiss();
                                                        }
                                                        Toast.makeText(CautareMarfaActivity.this, getResources().getString(R.string.server_error), Toast.LENGTH_LONG).show();
                                                    }
                                                }
                                            });
                                        }
                                    } catch (final IOException e) {
                                        // The catch parameter is final so the runnable can use it.
                                        // It shows the same dialog dismissal and long toast for
                                        // every IOException raised in onResponse.
                                        CautareMarfaActivity.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (loading.isShowing()) {
                                                    loading.dismiss();
                                                }
                                                Toast toast = Toast.makeText(CautareMarfaActivity.this, getResources().getString(R.string.server_error), Toast.LENGTH_LONG);
                                                toast.show();
                                                e.printStackTrace();
                                            }
                                        });
                                    }
                                }
                            });
                        }
                        // Returning true consumes the Enter down event in both cases, the
                        // short-text alert and the started search.
                        return true;
                    }
                }
                else if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    // Key up events do not match this test, so each offline key press shows the
                    // toast and opens the settings once, on key down.
                    Toast toast = Toast.makeText(CautareMarfaActivity.this, getResources().getString(R.string.network_error), Toast.LENGTH_SHORT);
                    toast.show();
                    // Request code 0 is passed to startActivityForResult. The system settings
                    // screen opens on top, and this screen is shown again when the user comes
                    // back.
                    startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 0);
                }

                // Events not consumed above, including Enter up and all offline events, go to the
                // activity's onKeyDown through the super reference. Its result becomes the
                // listener's return value.
                return CautareMarfaActivity.super.onKeyDown(keyCode, event);
            }
        });

        // A row tap reads two TextViews inside the tapped row view, not the adapter arrays, and
        // forwards their text to AdaugareMarfaActivity.
        listProducts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Both views are looked up in the tapped row, so the values belong to that row and
                // not to another visible one.
                TextView idPrice = view.findViewById(R.id.priceID);
                TextView productPrice = view.findViewById(R.id.productPrice);

                String priceID = idPrice.getText().toString();
                // The price is passed as the view's text, a String, so the receiving activity gets
                // it as text and not as a number.
                String price = productPrice.getText().toString();
                Intent intent = new Intent(CautareMarfaActivity.this, AdaugareMarfaActivity.class);
                intent.putExtra("priceID", priceID);
                intent.putExtra("price", price);
                startActivity(intent);
            }
        });

        // Online, this button sets the from marker and opens MainActivity. Offline, it shows the
        // same toast and opens the same settings screen as the other buttons.
        settings.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (MA.isOnline()) {
                    Intent intent = new Intent(CautareMarfaActivity.this, MainActivity.class);
                    // setFrom is called before startActivity, so the value is already set when
                    // MainActivity is started.
                    MA.setFrom("from");
                    startActivity(intent);
                }
                else {
                    Toast toast = Toast.makeText(CautareMarfaActivity.this, getResources().getString(R.string.network_error), Toast.LENGTH_SHORT);
                    toast.show();
                    startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 0);
                }
            }
        });

        // The request and the result handling match the Enter key path, except that the
        // empty-result alert uses a different title.
        searchProducts.setOnClickListener(new View.OnClickListener() {
            // The checks run in the same order as on the Enter path: online test, then the
            // three-character minimum, then the request. A click has no return value, and the
            // offline branch runs once per click.
            public void onClick(View view) {
                if (MA.isOnline()) {
                    // For example, a two-character code such as "12" shows the min_char alert and
                    // sends nothing.
                    if (cautareMarfa.getText().length() < 3) {
                        AlertDialog.Builder cautareMarfaErrorAlert = new AlertDialog.Builder(CautareMarfaActivity.this);

                        cautareMarfaErrorAlert.setTitle(getResources().getString(R.string.quantity));
                        cautareMarfaErrorAlert.setMessage(getResources().getString(R.string.min_char));
                        cautareMarfaErrorAlert.setCancelable(true);

                        cautareMarfaErrorAlert.setNeutralButton(
                                "OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int DialogBoxId) {
                                        dialog.dismiss();
                                    }
                                });

                        AlertDialog cautareMarfaError = cautareMarfaErrorAlert.create();
                        cautareMarfaError.show();
                    } else {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);

                        // The code is stored first, so a failed request still leaves it for the
                        // restore in onCreate.
                        MA.setProductCode(cautareMarfa.getText().toString());

                        loading = new ProgressDialog(CautareMarfaActivity.this);
                        loading.setTitle(getResources().getString(R.string.products));
                        loading.setMessage(getResources().getString(R.string.products_loading));
                        loading.setCancelable(false);

                        loading.show();

                        String api_token = MA.getPreferencesString("api_token", "");
                        RequestBody formBody = new FormBody.Builder()
                                .add("api_token", api_token)
                                .add("code", cautareMarfa.getText().toString())
                                .build();

                        String endpoint = getResources().getString(R.string.search);
                        NetworkPostRequest httpRequest = new NetworkPostRequest();
                        // This is a second anonymous Callback with the same handling as the Enter
                        // path. A change to result handling has to be made in both.
                        httpRequest.run(endpoint, formBody, new Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                e.printStackTrace();
                                CautareMarfaActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (loading.isShowing()) {
                                            loading.dismiss();
                                        }
                                        Toast toast = Toast.makeText(CautareMarfaActivity.this, getResources().getString(R.string.server_error), Toast.LENGTH_SHORT);
                                        toast.show();
                                    }
                                });
                            }

                            @Override
                            public void onResponse(Call call, final Response response) throws IOException {
                                try {
                                    // Status 404 and 429 get their own alerts. Any other non-2xx
                                    // status is rethrown below as an IOException.
                                    if (!response.isSuccessful()) {
                                        response.close();
                                        if (response.code() == 404) {
                                            CautareMarfaActivity.this.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (loading.isShowing()) {
                                                        loading.dismiss();
                                                    }
                                                    new AlertDialog.Builder(CautareMarfaActivity.this)
                                                            .setTitle(getResources().getString(R.string.invalid_code))
                                                            .setMessage(getResources().getString(R.string.products_404))
                                                            .setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    dialog.dismiss();
                                                                }
                                                            }).create().show();
                                                }
                                            });
                                        } else if (response.code() == 429) {
                                            // After a 429 answer, the Ok button starts
                                            // MainActivity instead of just closing the alert.
                                            CautareMarfaActivity.this.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (loading.isShowing()) {
                                                        loading.dismiss();
                                                    }
                                                    AlertDialog.Builder invalidApiKeyAlert = new AlertDialog.Builder(CautareMarfaActivity.this);

                                                    // set the title of the Alert Dialog box
                                                    invalidApiKeyAlert.setTitle(getResources().getString(R.string.invalid_key));
                                                    // set the message friendly disaplyed to the user
                                                    invalidApiKeyAlert.setMessage(getResources().getString(R.string.used_key));

                                                    // set the neutral button
                                                    invalidApiKeyAlert.setNeutralButton(
                                                            "Ok",
                                                            new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int DialogBoxId) {
                                                                    Intent goToMain = new Intent(CautareMarfaActivity.this, MainActivity.class);
                                                                    startActivity(goToMain);
                                                                }
                                                            });

                                                    // create alert dialog
                                                    AlertDialog invalidApiKey = invalidApiKeyAlert.create();
                                                    // show the alert
                                                    invalidApiKey.show();
                                                }
                                            });
                                        } else {
                                            // The thrown IOException is caught by the catch at the
                                            // end of onResponse, so it is not passed back to
                                            // OkHttp.
                                            throw new IOException(getString(R.string.failure_code) + response);
                                        }
                                    } else {
                                        try {
                                            // The body is read once. A JSON error goes on to the
                                            // server-error toast.
                                            respData = new JSONObject(response.body().string());
                                            // productsArray is a field, so the runnable posted
                                            // next reads the value assigned here.
                                            productsArray = respData.getJSONArray("products");
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            throw new IOException(e);
                                        }

                                        CautareMarfaActivity.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Each array gets productsArray.length() slots. With
                                                // 3 products, the loop fills indexes 0 to 2.
                                                String[] _cod = new String[productsArray.length()];
                                                String[] _desc = new String[productsArray.length()];
                                                String[] _ind = new String[productsArray.length()];
                                                String[] _price = new String[productsArray.length()];

                                                try {
                                                    for (int i = 0; i < productsArray.length(); i++) {
                                                        JSONObject prod = productsArray.getJSONObject(i);
                                                        final String cod = prod.getString("PR_COD");
                                                        final String desc = prod.getString("PR_DES");
                                                        final String indicator = prod.getString("PR_IND");
                                                        // PR_PRET is parsed from text and shown with two
                                                        // decimals, so "12.5" is shown as "12.50".
                                                        final Float price = Float.parseFloat(prod.getString("PR_PRET"));

                                                        DecimalFormat decimalFormat = new DecimalFormat("0.00");
                                                        decimalFormat.setMaximumFractionDigits(2);
                                                        // For example, "7" parses to 7.0 and goes into
                                                        // _price as "7.00".
                                                        String product_price = decimalFormat.format(price);

                                                        _cod[i] = cod;
                                                        _desc[i] = desc;
                                                        _ind[i] = indicator;
                                                        _price[i] = product_price;
                                                    }

                                                    CustomProductsList customProductsList = new CustomProductsList(CautareMarfaActivity.this, _cod, _desc, _ind, _price);

                                                    // As on the Enter path, the adapter replaces the
                                                    // list content and is handed to setProductAdapter
                                                    // before the dialog is dismissed.
                                                    listProducts.setAdapter(customProductsList);
                                                    MA.setProductAdapter(customProductsList);

                                                    if (loading.isShowing()) {
                                                        loading.dismiss();
                                                    }

                                                    // The empty-result alert here uses the products
                                                    // title. Its message is the same products_404 text
                                                    // shown for status 404.
                                                    if(customProductsList.getCount() == 0 ){
                                                        AlertDialog.Builder cautareMarfaErrorAlert = new AlertDialog.Builder(CautareMarfaActivity.this);
                                                        cautareMarfaErrorAlert.setTitle(getResources().getString(R.string.products));
                                                        cautareMarfaErrorAlert.setMessage(getResources().getString(R.string.products_404));
                                                        cautareMarfaErrorAlert.setNegativeButton(
                                                                "Ok",
                                                                new DialogInterface.OnClickListener() {
                                                                    public void onClick(DialogInterface dialog, int DialogBoxId) {
                                                                        dialog.dismiss();
                                                                    }
                                                                });
                                                        // Not cancellable, so only the Ok button closes this
                                                        // alert.
                                                        cautareMarfaErrorAlert.setCancelable(false);
                                                        AlertDialog cautareMarfaError = cautareMarfaErrorAlert.create();
                                                        cautareMarfaError.show();
                                                    }
                                                } catch (JSONException | NumberFormatException e) {
                                                    // A missing key or a non-numeric PR_PRET ends here.
                                                    // No adapter is set, so the list keeps what it
                                                    // showed before the search.
                                                    e.printStackTrace();
                                                    if (loading.isShowing()) {
                                                        loading.dismiss();
                                                    }
                                                    Toast.makeText(CautareMarfaActivity.this, getResources().getString(R.string.server_error), Toast.LENGTH_LONG).show();
                                                }
                                            }
                                        });

                                    }
                                } catch (final IOException e) {
                                    // Runs for unexpected statuses, wrapped JSON errors and body
                                    // read errors. The dialog closes and a long server-error toast
                                    // follows.
                                    CautareMarfaActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (loading.isShowing()) {
                                                loading.dismiss();
                                            }
                                            Toast toast = Toast.makeText(CautareMarfaActivity.this, getResources().getString(R.string.server_error), Toast.LENGTH_LONG);
                                            toast.show();
                                            e.printStackTrace();
                                        }
                                    });
                                }
                            }
                        });

                    }

                }
                else {
                    // Offline, the click shows the network_error toast and opens the system
                    // settings instead of searching. The field text is not stored.
                    Toast toast = Toast.makeText(CautareMarfaActivity.this, getResources().getString(R.string.network_error), Toast.LENGTH_SHORT);
                    toast.show();
                    startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 0);
                }
            }
        });

        // Online, the list button opens OrdersListActivity. Offline, it takes the same
        // toast-and-settings path as the other buttons.
        list.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (MA.isOnline()) {
                    Intent intent = new Intent(CautareMarfaActivity.this, OrdersListActivity.class);
                    startActivity(intent);
                }
                else {
                    // This offline branch is the same as the settings and search buttons'
                    // branches, request code 0 included.
                    Toast toast = Toast.makeText(CautareMarfaActivity.this, getResources().getString(R.string.network_error), Toast.LENGTH_SHORT);
                    toast.show();
                    startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 0);
                }
            }
        });
    }
}
