/*
 * Keeps liste, the current mp4 files of the activity's folder, which Network.transfertVideo
 * indexes into. update rebuilds it after recording or upload. The other methods report the
 * folder's total size and delete its videos.
 */
package com.syririx.chingvideo;

import android.support.v4.provider.DocumentFile;

import java.util.ArrayList;

public class VideoGestion {
    MainActivity parent ;
    MyLog mLog ;
    ArrayList<DocumentFile> liste = new ArrayList<DocumentFile>();
    public VideoGestion(MainActivity p) {
        parent = p;
        mLog = new MyLog("VideoGestion", parent);
        mLog.v("______ VideoGestion");
    }

    public void update() {
        mLog.v("______ update");
        // Assigns a new list instead of clearing the old one, so anyone still holding the old
        // reference keeps its contents. A null folder leaves the list empty.
        liste = new ArrayList<DocumentFile>();
        if (parent.dossier == null) return;

        for (DocumentFile dF : parent.dossier.listFiles()) {
            mLog.v( "fichier : " + dF.getName());
            if (dF.isFile()) {
                // Keeps names containing ".mp4" but not ".jpg": "123.mp4" is kept and
                // "123.mp4.jpg" is skipped. Zero-length matches, such as a recording that wrote no
                // data, are deleted.
                if (dF.getName().indexOf(".mp4") > -1 &&
                       dF.getName().indexOf(".jpg") == -1) {
                    if (dF.length() == 0) {dF.delete();continue;}
                    mLog.v("tttttt " + dF.getName());
                    liste.add(dF);
                }
            }
        }
    }

    /**
     * Sums every file in the folder, not only videos, into a long. Integer division floors the
     * result, so 3,500,000 bytes gives "3.0 Mo" and 500,000 bytes gives "488.0 Ko".
     */
    public String tailleTotale() {
        mLog.v("______ tailleTotale");
        DocumentFile[] liste = parent.dossier.listFiles();

        long taille = 0;
        for (DocumentFile dF : liste) {

            if (dF.exists()) {
                mLog.v( "xxxxxxx " + dF.getName() + " " + dF.length());
                taille += dF.length();
            }
        }
        String ret;
        if (taille < 1024 * 1024)
            ret = Math.floor((int)(taille/1024)) + " Ko";
        else
            ret = Math.floor((int)(taille/ (1024 * 1024))) + " Mo";
        return ret;
    }

    public void effaceVideo() {
        mLog.v("______ effaceVideo");
        // Deletes any file whose name contains ".mp4", including ".mp4.jpg" names, and does not
        // rebuild liste.
        for (DocumentFile dF : parent.dossier.listFiles()) {
            mLog.v("fichier : " + dF.getName());
            if (dF.isFile()) {
                if (dF.getName().indexOf(".mp4") > -1) {
                    dF.delete();
                }
            }
        }
    }

}
