/*
 * Tests start-up and the storage folder. It covers the first launch with the folder picker
 * (request code 1), the fallback folder before API 21, re-finding a stored tree URI on later
 * launches, failure to create the folder, and the dialog about leftover videos. The tests answer
 * the picker with tree URIs over the temporary folder that EssaiChingVideo registers. Later
 * launches read the "dossierStockage" preference that the first launch writes.
 */
package com.syririx.chingvideo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.RandomAccessFile;

/** Start, storage folder, old videos at start. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends EssaiChingVideo {

    /** Answers the folder picker with the folder base/documentId. */
    void choisit(MainActivity activity, String documentId) {
        // This takes the request that demarre left pending, so it must run after launch and before
        // any other started activity is consumed.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(DossierProvider.arbre(documentId)));
    }

    @Test
    public void demarrageSansDossier() {
        MainActivity activity = demarre();
        assertNotNull(activity.findViewById(R.id.cameraView));
        assertNotNull(activity.findViewById(R.id.boutonParametre));
        assertEquals(View.INVISIBLE, activity.scrollImage.getVisibility());
        assertEquals(activity.mainLayout, activity.scrollImage.getParent());
        ShadowActivity.PermissionsRequest demande = shadowOf(activity).getLastRequestedPermission();
        // Camera and audio permissions are asked for together, in this order.
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, demande.requestedPermissions);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        assertEquals(1, picker.requestCode);

        // Cancelling the picker on a first launch leaves no folder to use, and the activity
        // finishes.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }

    /** Before API 21 there is no folder picker: the default folder's path is stored and found again. */
    @Test
    public void dossierParDefautAvantApi21() {
        // Lowering SDK_INT by reflection sends the activity down its pre-21 branch, which uses no
        // picker.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 20);
        MainActivity activity = demarre();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // Here the folder URI carries a plain file path, so it can be checked directly as a
        // directory.
        assertTrue(new File(activity.dossier.getUri().getPath()).isDirectory());
        MainActivity suivante = demarre();
        assertEquals(activity.dossier.getUri(), suivante.dossier.getUri());
        assertNotNull(suivante.videoCapture.mCamera);
    }

    @Test
    public void dossierChoisiPuisRetrouve() {
        MainActivity activity = demarre();
        // Picking "racine" makes the app create ChingVideo inside it through the provider.
        choisit(activity, "racine");
        assertTrue(chingVideo().isDirectory());
        assertEquals("ChingVideo", activity.dossier.getName());
        assertEquals(DossierProvider.arbre("racine").toString(),
                activity.getSharedPreferences("ChingVideo", Context.MODE_PRIVATE).getString("dossierStockage", ""));
        assertNotNull(activity.videoCapture.mCamera);

        MainActivity suivante = demarre();
        ShadowActivity.IntentForResult lancee;
        // This drains every pending started activity; none may be the folder picker once the URI
        // is stored.
        while ((lancee = shadowOf(suivante).getNextStartedActivityForResult()) != null)
            assertNotEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, lancee.intent.getAction());
        assertEquals(activity.dossier.getUri(), suivante.dossier.getUri());
        // A single ChingVideo entry shows the existing folder was found again, not created twice.
        assertArrayEquals(new String[]{"ChingVideo"}, racine.list());
        assertNotNull(suivante.videoCapture.mCamera);
    }

    @Test
    public void dossierImpossibleACreer() {
        MainActivity activity = demarre();
        // "absent" does not exist under the base, so creating ChingVideo inside it fails.
        choisit(activity, "absent");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Erreur création dossier", message(dialog));
        // The error dialog has no Cancel button, so OK is the only way out, and it finishes the
        // activity.
        assertNull(dialog.findViewById(R.id.buttonCancel));
        dialog.findViewById(R.id.buttonOk).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anciennesVideosEffacees() throws Exception {
        video("1.mp4", 600 * 1024);
        video("2.mp4", 424 * 1024);
        video("2.mp4.jpg", 0);
        video("vide.mp4", 0);
        MainActivity activity = lance();
        // The empty video is removed before the dialog is shown and is not counted.
        assertFalse(new File(chingVideo(), "vide.mp4").exists());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Two videos count here, with the ".jpg" left out: 600 KiB + 424 KiB = 1024 KiB, shown as
        // 1.0 Mo.
        assertTrue(message(dialog), message(dialog).startsWith("2 vidéo(s) sont présentes.\nElles représentent : 1.0 Mo"));
        dialog.findViewById(R.id.buttonOk).performClick();
        assertFalse(dialog.isShowing());
        // OK deletes everything in the folder, including the thumbnail.
        assertEquals(0, chingVideo().list().length);
        assertEquals(0, activity.videoGestion.liste.size());
    }

    @Test
    public void anciennesVideosGardees() throws Exception {
        video("1.mp4", 1000);
        MainActivity activity = lance();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // 1000 bytes is about 0.98 Ko, yet the expected text is 0.0 Ko, so the size is cut to
        // whole units rather than rounded.
        assertTrue(message(dialog).startsWith("1 vidéo(s) sont présentes.\nElles représentent : 0.0 Ko"));
        dialog.findViewById(R.id.buttonCancel).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(new File(chingVideo(), "1.mp4").exists());
        assertEquals(1, activity.videoGestion.liste.size());

        RandomAccessFile grande = new RandomAccessFile(new File(chingVideo(), "1.mp4"), "rw");
        // 3L << 30 is 3,221,225,472 bytes, past the int range. It comes to 3072 MiB.
        grande.setLength(3L << 30);
        grande.close();
        // The file grows after the list was built, so tailleTotale must read the sizes at call
        // time.
        assertEquals("3072.0 Mo", activity.videoGestion.tailleTotale());
    }
}
