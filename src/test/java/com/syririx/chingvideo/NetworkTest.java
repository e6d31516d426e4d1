/*
 * Tests uploading a video to a local HTTP server, a failed upload, and the Wi-Fi check. envoie
 * opens the panel, presses a video's upload button and answers the identifier dialog. The upload
 * then completes on other threads, and its callbacks reach the main looper, which attend drives
 * until a condition holds or about 20 seconds pass.
 */
package com.syririx.chingvideo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.text.InputType;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

/** Uploading a video to the upload server stand-in, and the Wi-Fi state. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest extends EssaiChingVideo {

    /** Sets the upload address, opens the panel and sends video numVideo under "eleve1". */
    MainActivity envoie(String adresse, int numVideo) throws Exception {
        // Every call adds 1.mp4, so each test has at least one video.
        video("1.mp4", 5000);
        preference("adresseUpload", adresse);
        MainActivity activity = ouvrePanneau();
        // Index 3·numVideo+2 is that video's upload button.
        activity.linearLayoutScroll.getChildAt(3 * numVideo + 2).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Identifiant :", message(dialog));
        EditText identifiant = dialog.findViewById(R.id.identifiantEditId);
        // Only the input class is compared, so flags such as no-suggestions do not matter.
        assertEquals(InputType.TYPE_CLASS_TEXT, identifiant.getInputType() & InputType.TYPE_MASK_CLASS);
        identifiant.setText("eleve1");
        dialog.findViewById(R.id.buttonOk).performClick();
        return activity;
    }

    /** Runs the main looper, where the client's callbacks arrive, until the condition holds. */
    void attend(BooleanSupplier condition) throws Exception {
        // At most 1000 rounds of 20 ms, so about 20 s, each running the main looper's queued tasks
        // so the callbacks can land.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void miseEnLigne() throws Exception {
        ServeurUpload serveur = new ServeurUpload();
        video("2.mp4", 5000);
        MainActivity activity = envoie(serveur.adresse(), 1);
        // While it is sent, the user deletes the other video.
        activity.findViewById(R.id.boutonParametre).performClick();
        // Child 1 is the delete button of the first video, pressed while the second is still being
        // sent.
        activity.linearLayoutScroll.getChildAt(1).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonOk).performClick();
        attend(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        ProgressDialog progression = (ProgressDialog) ShadowDialog.getLatestDialog();
        // The list ends empty only once the uploaded video is also removed after a successful
        // send.
        attend(() -> activity.videoGestion.liste.isEmpty());
        serveur.arrete();
        assertArrayEquals(new byte[5000], serveur.videos.get("eleve1"));
        assertFalse(progression.isShowing());
        assertEquals(0, chingVideo().list((d, nom) -> nom.endsWith(".mp4")).length);
    }

    @Test
    public void miseEnLigneImpossible() throws Exception {
        // Binding port 0 and closing the socket yields a port with nothing listening, so the
        // connection is refused.
        ServerSocket libre = new ServerSocket(0);
        libre.close();
        envoie("http://127.0.0.1:" + libre.getLocalPort() + "/enregistreVideo.php", 0);
        attend(() -> ShadowDialog.getLatestDialog() instanceof DiagBox && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Le fichier n'a pas pu être mis en ligne", message(ShadowDialog.getLatestDialog()));
        // A failed upload keeps the local file.
        assertTrue(new File(chingVideo(), "1.mp4").exists());
    }

    @Test
    public void etatWifi() {
        MainActivity activity = lance();
        WifiManager wifi = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
        Network network = new Network(activity);
        wifi.setWifiEnabled(true);
        assertTrue(network.wifiIsActif());
        wifi.setWifiEnabled(false);
        assertFalse(network.wifiIsActif());
    }
}
