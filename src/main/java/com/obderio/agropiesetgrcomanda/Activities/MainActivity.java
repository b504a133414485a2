/*
 * Lets the user pick a language and a branch, type a manager key, and sign in. When the device is
 * online, onCreate fills the language spinner from a fixed list, requests the branch list and
 * fills that spinner when the answer arrives, and wires Save. When it is offline, onCreate only
 * toasts and opens the system settings. Save posts the branch id and the key, and on success
 * writes lang, sediu, sediuID, key and the returned api_token through JSONConfig, then restarts
 * ComandaMarfa. Network answers arrive on OkHttp's thread, so every view change in a callback goes
 * through runOnUiThread.
 */
package com.obderio.agropiesetgrcomanda.Activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.obderio.agropiesetgrcomanda.Adapter.LanguageAdapter;
import com.obderio.agropiesetgrcomanda.Adapter.SediiAdapter;
import com.obderio.agropiesetgrcomanda.Config.BaseAppCompatActivity;
import com.obderio.agropiesetgrcomanda.Config.JSONConfig;
import com.obderio.agropiesetgrcomanda.Config.MainApp;
import com.obderio.agropiesetgrcomanda.Model.LanguageItem;
import com.obderio.agropiesetgrcomanda.Model.SediiItemModel;
import com.obderio.agropiesetgrcomanda.R;
import com.obderio.agropiesetgrcomanda.Request.NetworkGetRequest;
import com.obderio.agropiesetgrcomanda.Request.NetworkPostRequest;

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
 * Sign-in and settings screen. The language and the branch are picked from two spinners and the
 * manager key is typed; Save signs in and stores them, with the token, in config.json.
 */
public class MainActivity extends BaseAppCompatActivity {
    /**
     * The application object, used for the online check and for reading back the values stored in
     * config.json.
     */
    MainApp MA;
    Toolbar mainToolbar;
    Spinner langs;
    Spinner sedii;
    EditText managerKey;
    Button save;
    /**
     * Positions here are spinner positions, so the stored language is found by its index in this
     * list.
     */
    final ArrayList<LanguageItem> languageList = new ArrayList<>();
    /**
     * Stays empty until the branch answer is handled on the UI thread, and until then the branch
     * spinner has no selected item.
     */
    final ArrayList<SediiItemModel> sediiList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mainToolbar = findViewById(R.id.mainToolbar);
        setSupportActionBar(mainToolbar);

        MA = (MainApp) getApplication();
        langs = findViewById(R.id.langs);
        sedii = findViewById(R.id.sedii);
        managerKey = findViewById(R.id.managerKey);
        save = findViewById(R.id.save);

        // Offline, none of the listeners below are attached, so Save does nothing on this screen.
        if (MA.isOnline()) {
            languageList.add(new LanguageItem("Română", "ro"));
            languageList.add(new LanguageItem("Русский", "ru"));
            langs.setAdapter(new LanguageAdapter(this, languageList));
            // Falls back to "ru" when there is no config or it lacks "lang". For example, a stored
            // "ro" matches index 0 and selects Română.
            String lang = MA.getPreferencesString("lang", "ru");
            for (int i = 0; i < languageList.size(); i++) {
                if (languageList.get(i).getLang().equals(lang)) {
                    langs.setSelection(i);
                }
            }

            // Asynchronous: onCreate returns at once, and the spinner is filled later from the
            // callback.
            new NetworkGetRequest().run(getString(R.string.sedii), new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                    runOnUiThread(MainActivity.this::showServerError);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // A non-2xx status ends the callback with an exception before any parsing, so
                    // the branch spinner stays empty and Save reports a server error.
                    if (!response.isSuccessful()) {
                        throw new IOException(getString(R.string.failure_code) + response);
                    }
                    try {
                        // The body is read here, off the UI thread, because reading it blocks;
                        // only the parsed array is passed to the UI thread.
                        final JSONArray data = new JSONArray(response.body().string());
                        runOnUiThread(() -> {
                            try {
                                // If no id is stored, or none matches, selected stays 0 and the
                                // first branch is shown. Example: the rows FIL_ID "3" and "7" with
                                // a stored "7" select position 1.
                                String sediuID = MA.getPreferencesString("sediuID", "");
                                int selected = 0;
                                for (int i = 0; i < data.length(); i++) {
                                    JSONObject sediu = data.getJSONObject(i);
                                    sediiList.add(new SediiItemModel(sediu.getString("FIL_DEN"), sediu.getString("FIL_ID")));
                                    if (sediu.getString("FIL_ID").equals(sediuID)) {
                                        // Index i in data equals the spinner position because the
                                        // list starts empty and this runs once per created
                                        // activity.
                                        selected = i;
                                    }
                                }
                                sedii.setAdapter(new SediiAdapter(MainActivity.this, sediiList));
                                sedii.setSelection(selected);
                            } catch (JSONException e) {
                                // A malformed row stops the loop before the adapter is set, so the
                                // spinner stays empty even if earlier rows were added.
                                e.printStackTrace();
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

            save.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // All three values are read at click time; the login callback later uses these
                    // captured copies, not the views.
                    final String key = managerKey.getText().toString();
                    final LanguageItem language = (LanguageItem) langs.getSelectedItem();
                    final SediiItemModel sediu = (SediiItemModel) sedii.getSelectedItem();
                    if (key.equals("")) {
                        new AlertDialog.Builder(MainActivity.this)
                                .setMessage(getResources().getString(R.string.enter_key))
                                .setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).create().show();
                    } else if (sediu == null) {
                        // The branches have not come in, so there is nothing to sign in to.
                        showServerError();
                    } else {
                        // Only the branch id and the key are sent; the language is stored locally
                        // but not sent.
                        RequestBody formBody = new FormBody.Builder()
                                .add("fil_id", sediu.getSediuID())
                                .add("key", key)
                                .build();
                        new NetworkPostRequest().run(getString(R.string.login), formBody, new Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                e.printStackTrace();
                                runOnUiThread(MainActivity.this::showServerError);
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                // Checked before isSuccessful so a wrong key gets its own toast
                                // instead of the server error; nothing is written in that case.
                                if (response.code() == 401) {
                                    runOnUiThread(() -> Toast.makeText(MainActivity.this, getResources().getString(R.string.invalid_key), Toast.LENGTH_SHORT).show());
                                    return;
                                }
                                try {
                                    if (!response.isSuccessful()) {
                                        throw new IOException(getString(R.string.failure_code) + response);
                                    }
                                    // Holds exactly the keys that getPreferencesString later
                                    // reads, such as "lang" and "sediuID".
                                    JSONObject config = new JSONObject();
                                    config.put("lang", language.getLang());
                                    config.put("sediu", sediu.getSediu());
                                    config.put("sediuID", sediu.getSediuID());
                                    config.put("key", key);
                                    // A body without api_token throws before writeObject runs, so
                                    // nothing is written and the server error is shown.
                                    config.put("api_token", new JSONObject(response.body().string()).getString("api_token"));
                                    new JSONConfig().writeObject(config);
                                    runOnUiThread(() -> {
                                        // The order screen is created anew, in the new language
                                        // and with the new token.
                                        Intent intent = new Intent(MainActivity.this, ComandaMarfa.class);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(intent);
                                        // Finishing takes the sign-in screen off the back stack
                                        // once the order screen is started.
                                        finish();
                                    });
                                } catch (IOException | JSONException e) {
                                    e.printStackTrace();
                                    runOnUiThread(MainActivity.this::showServerError);
                                }
                            }
                        });
                    }
                }
            });
        } else {
            Toast.makeText(MainActivity.this, getResources().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
            // Opens the system settings so the user can connect.
            startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 0);
        }
    }

    /**
     * Builds a toast, so callers on OkHttp's thread pass it through runOnUiThread.
     */
    private void showServerError() {
        Toast.makeText(MainActivity.this, getResources().getString(R.string.server_error), Toast.LENGTH_SHORT).show();
    }
}
