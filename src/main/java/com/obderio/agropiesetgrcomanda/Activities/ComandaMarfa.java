/*
 * Runs the start screen for a goods order, and does its setup only when MA.isOnline() reports a
 * connection. It first compares the installed version code with the one the server returns and may
 * offer an update. It then asks for storage permissions and opens MainActivity when no credentials
 * are stored. Next it fetches the next order number with a POST and shows it in nrDoc, and wires
 * three buttons that open the search, settings and order-list screens. OkHttp callbacks run on a
 * background thread, so every view or dialog change is posted with runOnUiThread.
 */
package com.obderio.agropiesetgrcomanda.Activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.obderio.agropiesetgrcomanda.Config.BaseAppCompatActivity;
import com.obderio.agropiesetgrcomanda.Config.MainApp;
import com.obderio.agropiesetgrcomanda.Config.UpdateApp;
import com.obderio.agropiesetgrcomanda.R;
import com.obderio.agropiesetgrcomanda.Request.NetworkGetRequest;
import com.obderio.agropiesetgrcomanda.Request.NetworkPostRequest;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ComandaMarfa extends BaseAppCompatActivity {
    public static String TAG="TAG";
    EditText fiscalCode,clientName, clientPhone,nrDoc;
    EditText comment;
    ImageButton settings,list;
    Button search;
    Context context;
    /**
     * Holds the instance from the latest onCreate, which getAppInstance returns. It is null before
     * the first onCreate, and nothing in this class clears it afterwards.
     */
    public static ComandaMarfa appInstance;
    MainApp MA;
    static public synchronized ComandaMarfa getAppInstance() {
        return appInstance;
    }
    Toolbar toolbar;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comanda_marfa);
        // The application context is used here for the package lookup. Dialogs and toasts use
        // ComandaMarfa.this instead, because an AlertDialog needs an activity window.
        context =getApplicationContext();
        appInstance=this;
        MA=(MainApp)getApplication();
        toolbar = findViewById(R.id.mainToolbar);
        setSupportActionBar(toolbar);
        settings=findViewById(R.id.settings);
        list=findViewById(R.id.list);
        search=findViewById(R.id.search);
        // All view lookups, requests and click listeners sit inside this branch. When offline,
        // fiscalCode, clientName and the other fields stay null and no button has a listener.
        if(MA.isOnline()){
            try {
                // getPackageInfo can throw NameNotFoundException, which the catch below logs.
                // versionCode is the integer compared with the server; versionName is only shown
                // in the toast.
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                final int versionCode = pInfo.versionCode;
                final String versionName = pInfo.versionName;
                Toast.makeText(ComandaMarfa.this, getResources().getString(R.string.appVersion) + " " + versionName, Toast.LENGTH_LONG).show();
                String url = getString(R.string.serverVersion);
                new NetworkGetRequest().run(url, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        e.printStackTrace();
                    }
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // The response is closed before throwing so the connection is released.
                        // The exception surfaces on OkHttp's thread, so no dialog or toast appears
                        // for a failed version check.
                        if (!response.isSuccessful()) {
                            response.close();
                            throw new IOException(getString(R.string.failure_code) + response);
                        }
                        // The body must be plain integer text. For example, installed 41 and
                        // server "42" opens the dialog, while 42 or 43 does nothing; a non-numeric
                        // body makes parseInt throw and no dialog appears.
                        final int serverVersionCode = Integer.parseInt(response.body().string());
                        // OkHttp runs callbacks off the main thread, so the dialog has to be built
                        // on the UI thread, and only while this screen still has its window.
                        ComandaMarfa.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (versionCode < serverVersionCode && !isDestroyed()) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(ComandaMarfa.this);
                                    builder.setTitle(getResources().getString(R.string.update_title)).setMessage(getResources().getString(R.string.update_message))
                                            .setCancelable(false)
                                            .setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.dismiss();
                                                }
                                            })
                                            .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    // On Android 7.0 (N) and later the update runs
                                                    // in-app through UpdateApp. Older versions hand the
                                                    // apkLink URL to whatever app handles ACTION_VIEW.
                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                                        new UpdateApp(ComandaMarfa.this).execute();
                                                    }else{
                                                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                                                Uri.parse(getString(R.string.apkLink)));
                                                        startActivity(intent);
                                                    }
                                                }
                                            }).create().show();
                                }
                            }
                        });
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, e.getMessage());
            }
            // Runtime permission requests exist only from API 23. Request code 1 is the value
            // onRequestPermissionsResult checks.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if(!checkPermission()){
                    requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                }
            }
            // The redirect happens only when the stored "key" and "sediu" values are both absent
            // and MA.getFrom() is empty. The new activity opens on top, and this one continues its
            // own setup underneath.
            String pass=MA.getPreferencesString("key",null);
            String user=MA.getPreferencesString("sediu",null);
            String from=MA.getFrom();
            if(pass==null && user==null && from.equals("")){
                startActivity(new Intent(ComandaMarfa.this, MainActivity.class));
            }
            fiscalCode=findViewById(R.id.fiscalCode);
            clientName=findViewById(R.id.clientName);
            clientPhone=findViewById(R.id.phone);
            comment=findViewById(R.id.comment);
            nrDoc=findViewById(R.id.nrDoc);
            // The dialog cannot be cancelled by the user. The response handler dismisses it only
            // if it is still showing, so a second dismiss call is harmless.
            final ProgressDialog dialog=new ProgressDialog(ComandaMarfa.this);
            dialog.setMessage(getResources().getString(R.string.loading_data));
            dialog.setCancelable(false);
            dialog.show();

            clientName.requestFocus();

            // The settings button sets this mark to "from" before opening MainActivity, and each
            // onCreate clears it here. The check above reads the value before this reset.
            MA.setFrom("");
            // With no stored token the request is still sent, carrying an empty api_token field.
            String apiToken = MA.getPreferencesString("api_token","");
            FormBody formBody = new FormBody.Builder()
                    .add("api_token", apiToken)
                    .build();
            String url = getResources().getString(R.string.get_request_number);
            new NetworkPostRequest().run(url, formBody, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                    // A network failure only shows a toast. The text field stays empty, and
                    // MA.setNrDoc is not called.
                    ComandaMarfa.this.runOnUiThread(() -> Toast.makeText(ComandaMarfa.this, getResources().getString(R.string.server_error), Toast.LENGTH_SHORT).show());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (!response.isSuccessful()) {
                        response.close();
                        throw new IOException(getString(R.string.failure_code) + response);
                    }
                    try {
                        // The body must be a JSON array whose first element holds
                        // NR_COMANDA_TABLETA, for example [{"NR_COMANDA_TABLETA":"105"}]. An empty
                        // array or other shape throws JSONException, which is only logged, and
                        // nrDoc stays empty.
                        final JSONObject jsonObject = new JSONArray(response.body().string()).getJSONObject(0);
                        ComandaMarfa.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    String requestNumber = jsonObject.getString("NR_COMANDA_TABLETA");
                                    // The number goes both to MA.setNrDoc and to the visible
                                    // field, so the value survives after this screen's views are
                                    // gone.
                                    MA.setNrDoc(requestNumber);
                                    nrDoc.setText(requestNumber);
                                    if (dialog.isShowing()) {
                                        dialog.dismiss();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            // The field values are read when the button is clicked, not when the screen is
            // created, so the latest edits are what reach the MA setters before
            // CautareMarfaActivity opens. The order number is not copied here because the POST
            // response already passed it to MA.setNrDoc.
            search.setOnClickListener(view -> {
                if (MA.isOnline()) {
                    MA.setClientName(clientName.getText().toString());
                    MA.setClientPhone(clientPhone.getText().toString());
                    MA.setComment(comment.getText().toString());
                    MA.setFiscalCode(fiscalCode.getText().toString());
                    startActivity(new Intent(ComandaMarfa.this, CautareMarfaActivity.class));
                } else {
                    Toast.makeText(ComandaMarfa.this, getResources().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                    // Request code 0 is used for the system settings screen. The same offline
                    // fallback repeats in the other two buttons and in the else branch of
                    // onCreate.
                    startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 0);
                }
            });
            settings.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(MA.isOnline()){
                        // Marks MainActivity as opened from this button rather than from the
                        // missing-credentials redirect. The next onCreate of this screen resets
                        // the mark to empty.
                        MA.setFrom("from");
                        Intent intent = new Intent(ComandaMarfa.this, MainActivity.class);
                        startActivity(intent);
                    }else{
                        Toast.makeText(ComandaMarfa.this, getResources().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                        startActivityForResult(new Intent(Settings.ACTION_SETTINGS),0);
                    }
                }
            });
            list.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(MA.isOnline()){
                        Intent intent = new Intent(ComandaMarfa.this, OrdersListActivity.class);
                        startActivity(intent);
                    }else{
                        Toast.makeText(ComandaMarfa.this, getResources().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                        startActivityForResult(new Intent(Settings.ACTION_SETTINGS),0);
                    }
                }
            });
            dialog.dismiss();
        } else{
            // Returning from system settings does not rerun onCreate unless the activity was
            // recreated. Until then, this screen keeps no bound views and no listeners.
            Toast.makeText(ComandaMarfa.this, getResources().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
            startActivityForResult(new Intent(Settings.ACTION_SETTINGS),0);
        }
    }

    private boolean checkPermission() {
        int result = ContextCompat.checkSelfPermission(getApplicationContext(),Manifest.permission.READ_EXTERNAL_STORAGE +
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return result == PackageManager.PERMISSION_GRANTED;
    }

    private void requestPermission(String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(
                this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE},
                1);
    }

    /**
     * Only request code 1 is handled, and only grantResults[0] decides the outcome. That entry
     * matches READ_EXTERNAL_STORAGE, the first permission requested in onCreate. On denial the
     * user gets a toast, then a dialog whose OK button asks again through requestPermission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1) {
            // The results array is empty when the request was interrupted, and then nothing is
            // shown.
            if(grantResults.length > 0){
                boolean readStoragePermission = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (!readStoragePermission){
                    Toast.makeText(getApplicationContext(),getResources().getString(R.string.permission_denied),Toast.LENGTH_LONG).show();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE +
                                Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        showMessageOKCancel(getResources().getString(R.string.need_permissions),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                            requestPermission(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                                        }
                                    }
                                });
                    }
                }
            }
        }
    }

    /**
     * Ok runs the listener passed in. Cancel has a null listener, so it only closes the dialog.
     * These two labels are literal strings, while the title and message come from resources.
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(ComandaMarfa.this)
                .setMessage(message)
                .setTitle(getResources().getString(R.string.permissions))
                .setPositiveButton("Ok", okListener)
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }
}
