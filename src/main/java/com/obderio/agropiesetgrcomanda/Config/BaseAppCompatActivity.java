/*
 * Base activity that loads saved settings before normal creation and applies the saved language.
 * onCreate reads config.json from the app's internal files directory as one string written with
 * writeUTF (the format JSONConfig.writeObject produces) and parses it into preferences. Subclasses
 * read settings through getPreferencesString, which falls back to a default whenever the file, the
 * JSON or the key is missing.
 */
package com.obderio.agropiesetgrcomanda.Config;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseAppCompatActivity extends AppCompatActivity {
    /**
     * Null when the file is missing or unreadable; every read goes through getPreferencesString,
     * which checks for that.
     */
    public JSONObject preferences;
    private String filePath;
    private FileInputStream fileIn;
    private ObjectInputStream objectIn;
    private FileOutputStream fileOut;
    private ObjectOutputStream objectOut;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            filePath = getFilesDir().getAbsolutePath() + "/config.json";
            fileIn = new FileInputStream(filePath);
            objectIn = new ObjectInputStream(fileIn);
            // readUTF expects the length-prefixed form written by ObjectOutputStream.writeUTF; a
            // plain JSON text file fails here with an IOException and preferences stays null.
            preferences = new JSONObject(objectIn.readUTF());
            // The language setting defaults to "ru" when no config or no "lang" key exists.
            MainApp.setLocale(getPreferencesString("lang", "ru"), this);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // Runs on success and on failure; objectIn can be null when the ObjectInputStream
            // constructor threw after fileIn was opened.
            if (fileIn != null) {
                try {
                    if (objectIn != null) {
                        objectIn.close();
                    }
                    fileIn.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        super.onCreate(savedInstanceState);
    }

    public String getPreferencesString(String param, String defaultValue) {
        String value;
        // A missing or unreadable config file gives the default for every key.
        if (preferences == null) {
            value = defaultValue;
        } else {
            try {
                // getString throws JSONException when the key is absent, so a missing key also
                // falls back to defaultValue.
                value = preferences.getString(param);
            } catch (JSONException e) {
                value = defaultValue;
                e.printStackTrace();
            } catch (NullPointerException e) {
                value = defaultValue;
                e.printStackTrace();
            }
        }
        return value;
    }

}
