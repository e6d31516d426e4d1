package com.syririx.chingvideo;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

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

    /** Launches MainActivity with the folder "racine" stored, as on any launch after the first. */
    MainActivity lance() {
        RuntimeEnvironment.getApplication().getSharedPreferences("ChingVideo", Context.MODE_PRIVATE).edit()
                .putString("dossierStockage", DossierProvider.arbre("racine").toString()).commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }
}
