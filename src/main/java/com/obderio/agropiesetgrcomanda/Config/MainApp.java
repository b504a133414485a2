/*
 * The application object. It keeps the current instance for static access, along with one
 * process-wide order array and a set of string and adapter fields that screens set and read to
 * pass values between themselves. Settings are not cached: getPreferencesString reads the config
 * through JSONConfig on every call and falls back to the given default when the config or the key
 * is missing. setLocale switches both the default locale and the given context's resources, and
 * isOnline checks the active network.
 */
package com.obderio.agropiesetgrcomanda.Config;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.obderio.agropiesetgrcomanda.Adapter.CustomProductsList;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The application. Holds the values that one screen hands on to the next and reads the settings
 * that MainActivity stores in config.json.
 */
public class MainApp extends Application {
    /**
     * Set in onCreate, so getInstance returns null before the application is created.
     */
    private static MainApp instance;
    /**
     * Final, so every screen and the tests see the same array for the life of the process; the
     * tests count saved order lines by its length.
     */
    private final JSONArray order = new JSONArray();
    /**
     * The string fields start as "" rather than null, so getters never return null unless a setter
     * is given null.
     */
    private String from = "";
    private String priceProduct = "";
    private String priceID = "";
    private String denMarfa = "";
    private String codMarfa = "";
    private String cantProduct = "";
    private String clientName = "";
    private String clientPhone = "";
    private String fiscalCode = "";
    private String comment = "";
    private String nrDoc = "";
    private String productCode = "";
    private CustomProductsList productAdapter;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static MainApp getInstance() {
        return instance;
    }

    /**
     * Applies the language to the resources of the given context.
     */
    @SuppressWarnings("deprecation")
    public static void setLocale(String lang, Context context) {
        // setDefault changes the default locale for the whole process, not only for this context.
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration config = resources.getConfiguration();
        config.setLocale(locale);
        // Updates the context's resources in place; text already set on views stays as it was, and
        // only later lookups use the new language.
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    @SuppressWarnings("deprecation")
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // Null means there is no active network; a network that is present but not connected also
        // counts as offline.
        return netInfo != null && netInfo.isConnected();
    }

    public String getPreferencesString(String param, String defaultValue) {
        // Read anew on each call, so a value that MainActivity has just written is seen by the
        // next call.
        JSONObject preferences = new JSONConfig().readObject();
        String value;
        if (preferences == null) {
            value = defaultValue;
        } else {
            try {
                value = preferences.getString(param);
            } catch (JSONException e) {
                // A missing key lands here. For example, getPreferencesString("sediuID", "")
                // without that key returns the default.
                value = defaultValue;
            }
        }
        return value;
    }

    public JSONArray getOrder() {
        return order;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void setPriceProduct(String priceProduct) {
        this.priceProduct = priceProduct;
    }

    public String getPriceID() {
        return priceID;
    }

    public void setPriceID(String priceID) {
        this.priceID = priceID;
    }

    public void setDenMarfa(String denMarfa) {
        this.denMarfa = denMarfa;
    }

    public void setCodMarfa(String codMarfa) {
        this.codMarfa = codMarfa;
    }

    public String getCantProduct() {
        return cantProduct;
    }

    public void setCantProduct(String cantProduct) {
        this.cantProduct = cantProduct;
    }

    public String getClientName() {
        return clientName;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public String getClientPhone() {
        return clientPhone;
    }

    public void setClientPhone(String clientPhone) {
        this.clientPhone = clientPhone;
    }

    public String getFiscalCode() {
        return fiscalCode;
    }

    public void setFiscalCode(String fiscalCode) {
        this.fiscalCode = fiscalCode;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getNrDoc() {
        return nrDoc;
    }

    public void setNrDoc(String nrDoc) {
        this.nrDoc = nrDoc;
    }

    public String getProductCode() {
        return productCode;
    }

    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }

    public CustomProductsList getProductAdapter() {
        return productAdapter;
    }

    public void setProductAdapter(CustomProductsList productAdapter) {
        this.productAdapter = productAdapter;
    }
}
