/*
 * Drives the sign-in and settings screen MainActivity under Robolectric. A right key saves branch,
 * branch ID, key and language to MainApp's preferences and leads to ComandaMarfa; an empty or
 * wrong key is refused and nothing is stored; the chosen language shows on later screens and can
 * be changed back from settings. As the tests read, startSignIn takes a language position, then a
 * branch position: (0, 1) stores "ro" and the branch with ID 2.
 */
package com.obderio.agropiesetgrcomanda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.widget.Spinner;

import com.obderio.agropiesetgrcomanda.Activities.ComandaMarfa;
import com.obderio.agropiesetgrcomanda.Activities.MainActivity;
import com.obderio.agropiesetgrcomanda.Config.MainApp;
import com.obderio.agropiesetgrcomanda.Model.SediiItemModel;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SignInTest extends AppTest {
    @Test
    public void rightKeyStoresTheSettingsAndTheTokenThatTheNextRequestSends() {
        MainActivity signIn = startSignIn(0, 1);
        Spinner sedii = signIn.findViewById(R.id.sedii);
        assertEquals(3, sedii.getCount());
        assertEquals("Filiala Soroca", ((SediiItemModel) sedii.getItemAtPosition(2)).getSediu());
        type(signIn, R.id.managerKey, "7310");
        click(signIn, R.id.save);
        // isFinishing turns true when the screen closes after a successful login, so this wait
        // also waits for the network answer.
        waitFor(signIn::isFinishing);
        MainApp app = MainApp.getInstance();
        assertEquals("Filiala Ungheni", app.getPreferencesString("sediu", null));
        assertEquals("2", app.getPreferencesString("sediuID", null));
        assertEquals("7310", app.getPreferencesString("key", null));
        assertEquals("ro", app.getPreferencesString("lang", null));
        ComandaMarfa order = next(ComandaMarfa.class);
        // The number arriving on the launcher shows that the request after sign-in carried the
        // newly stored token.
        waitFor(() -> "1001".equals(text(order, R.id.nrDoc)));
    }

    @Test
    public void wrongOrEmptyKeyIsRefusedAndNothingIsStored() {
        MainActivity signIn = startSignIn(0, 1);
        click(signIn, R.id.save);
        // With the key field still empty, the enter_key alert is expected.
        alert(signIn.getString(R.string.enter_key));
        type(signIn, R.id.managerKey, "4821");
        click(signIn, R.id.save);
        waitFor(() -> signIn.getString(R.string.invalid_key).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(signIn.isFinishing());
        // No api_token preference is written. Key 4821 is refused here at branch position 1 but
        // signs in at position 0 in the last test, so keys hold only for their own branch.
        assertNull(MainApp.getInstance().getPreferencesString("api_token", null));
    }

    @Test
    public void chosenLanguageShowsTheNextScreensInIt() {
        MainActivity signIn = startSignIn(1, 0);
        type(signIn, R.id.managerKey, "4821");
        click(signIn, R.id.save);
        waitFor(signIn::isFinishing);
        ComandaMarfa order = next(ComandaMarfa.class);
        assertEquals("Найти", text(order, R.id.search));

        click(order, R.id.settings);
        MainActivity settings = next(MainActivity.class);
        // The settings screen reopens with the stored language selected. After switching to
        // position 0, the wait lets the branch spinner fill again before the key is typed and
        // saved.
        assertEquals(1, ((Spinner) settings.findViewById(R.id.langs)).getSelectedItemPosition());
        ((Spinner) settings.findViewById(R.id.langs)).setSelection(0);
        waitFor(() -> ((Spinner) settings.findViewById(R.id.sedii)).getCount() > 0);
        type(settings, R.id.managerKey, "4821");
        click(settings, R.id.save);
        waitFor(settings::isFinishing);
        assertEquals("Caută", text(next(ComandaMarfa.class), R.id.search));
    }
}
