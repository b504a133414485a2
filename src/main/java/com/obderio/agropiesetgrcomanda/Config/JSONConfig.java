/*
 * Reads and writes the app's settings as one JSON object in config.json, in the internal files
 * directory of the ComandaMarfa app instance. The text is stored through
 * ObjectOutputStream.writeUTF and read back with readUTF, the same format BaseAppCompatActivity
 * reads. To change a setting, call readObject, edit the returned object, then pass it to
 * writeObject.
 */
package com.obderio.agropiesetgrcomanda.Config;

import com.obderio.agropiesetgrcomanda.Activities.ComandaMarfa;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"FieldCanBeLocal", "ConstantConditions"})
public class JSONConfig {

    private String filePath;
    private FileInputStream fileIn;
    private ObjectInputStream objectIn;
    private FileOutputStream fileOut;
    private ObjectOutputStream objectOut;

    public JSONConfig() {
    }

    // Returns null, not an empty object, when the file is missing or cannot be read or parsed, so
    // callers must check for null before editing.
    public JSONObject readObject() {
        JSONObject config = null;
        try {
            filePath = ComandaMarfa.getAppInstance().getApplicationContext().getFilesDir().getAbsolutePath() +
                    "/config.json";
            fileIn = new FileInputStream(filePath);
            objectIn = new ObjectInputStream(fileIn);
            // The whole config is one UTF record; anything after the first record in the file is
            // ignored.
            config = new JSONObject(objectIn.readUTF());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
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
        return config;
    }

    // Replaces the whole file with the given object; keys not in config are lost. A null config
    // throws NullPointerException out of this method, because only IOException is caught.
    public void writeObject(JSONObject config) {
        try {
            filePath = ComandaMarfa.getAppInstance().getApplicationContext().getFilesDir().getAbsolutePath() +
                    "/config.json";
            fileOut = new FileOutputStream(filePath);
            objectOut = new ObjectOutputStream(fileOut);
            // writeUTF throws UTFDataFormatException, an IOException, when the encoded text is
            // longer than 65535 bytes, so a larger config is not saved.
            objectOut.writeUTF(config.toString());
            // Forces the bytes to storage before close, so a later readObject or a crash right
            // after does not find a half-written file.
            fileOut.getFD().sync();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing objectOut also flushes its buffer into fileOut before fileOut is closed.
            if (objectOut != null) {
                try {
                    objectOut.close();
                    fileOut.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
