package com.syririx.chingvideo;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.provider.DocumentFile;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Common ground of the tests: the document provider stand-in over a temporary folder, whose
 * "racine" the user picks, and a launch of MainActivity with that folder stored.
 */
abstract class EssaiChingVideo {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    File racine;
    ActivityController<MainActivity> controller;

    @Before
    public void enregistreProvider() {
        DossierProvider.enregistre(temp.getRoot());
        racine = new File(temp.getRoot(), "racine");
        racine.mkdir();
    }

    File chingVideo() {
        return new File(racine, "ChingVideo");
    }

    /** Writes a video of n bytes into the ChingVideo folder. */
    File video(String nom, int n) throws IOException {
        chingVideo().mkdir();
        File f = new File(chingVideo(), nom);
        FileOutputStream out = new FileOutputStream(f);
        out.write(new byte[n]);
        out.close();
        return f;
    }

    /** Stores a value in the app's "ChingVideo" preferences. */
    void preference(String cle, String valeur) {
        RuntimeEnvironment.getApplication().getSharedPreferences("ChingVideo", Context.MODE_PRIVATE).edit()
                .putString(cle, valeur).commit();
    }

    /** Launches MainActivity as the host does. */
    MainActivity demarre() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /** Launches MainActivity with the folder "racine" stored, as on any launch after the first. */
    MainActivity lance() {
        preference("dossierStockage", DossierProvider.arbre("racine").toString());
        return demarre();
    }

    /** Launches with the videos already there, keeps them, and opens the video panel. */
    MainActivity ouvrePanneau() {
        MainActivity activity = lance();
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonCancel).performClick();
        for (DocumentFile video : activity.videoGestion.liste)
            ShadowMediaMetadataRetriever.addFrame(activity, video.getUri(), 1, Bitmap.createBitmap(32, 18, Bitmap.Config.ARGB_8888));
        activity.findViewById(R.id.boutonParametre).performClick();
        return activity;
    }

    String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.tvId)).getText().toString();
    }
}
