/*
 * Tests the video panel against two zero-filled videos of 1000 and 2000 bytes. Each test starts
 * from the state that ouvrePanneau leaves: the old-videos dialog answered with Cancel, a 32×18
 * frame registered per video, and the panel open. The panel holds three views per video, with the
 * thumbnail at 3i, delete at 3i+1 and upload at 3i+2.
 */
package com.syririx.chingvideo;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/** The video panel and deleting one video, with two videos in the folder. */
@RunWith(RobolectricTestRunner.class)
public class DiagBoxTest extends EssaiChingVideo {
    MainActivity activity;

    @Before
    public void deuxVideos() throws Exception {
        video("1.mp4", 1000);
        video("2.mp4", 2000);
        activity = ouvrePanneau();
    }

    @Test
    public void panneauDesVideos() throws Exception {
        assertEquals(View.VISIBLE, activity.scrollImage.getVisibility());
        // Two videos at three views each give 6 children.
        assertEquals(6, activity.linearLayoutScroll.getChildCount());
        File vignette = new File(chingVideo(), activity.videoGestion.liste.get(0).getName() + ".jpg");
        // The width 32 comes from the frame that ouvrePanneau registered, saved beside the video
        // under its name plus ".jpg".
        assertEquals(32, BitmapFactory.decodeFile(vignette.getPath()).getWidth());

        // The thumbnail is made once: the one on disk is shown again.
        FileOutputStream out = new FileOutputStream(vignette);
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, out);
        out.close();
        // This click rebuilds the panel, so the 8-pixel width that follows shows the JPEG on disk
        // was reused, not regenerated from the 32-pixel frame.
        activity.findViewById(R.id.boutonParametre).performClick();
        ImageView iView = (ImageView) activity.linearLayoutScroll.getChildAt(0);
        assertEquals(8, ((BitmapDrawable) iView.getDrawable()).getBitmap().getWidth());

        // While the panel is shown, a tap on the camera view closes it and must not start a
        // recording.
        activity.findViewById(R.id.cameraView).performClick();
        assertEquals(View.INVISIBLE, activity.scrollImage.getVisibility());
        assertFalse(activity.recording);

        // With recording set, the settings button leaves the panel hidden.
        activity.recording = true;
        activity.findViewById(R.id.boutonParametre).performClick();
        assertEquals(View.INVISIBLE, activity.scrollImage.getVisibility());
    }

    @Test
    public void effaceUneVideo() {
        String premiere = activity.videoGestion.liste.get(0).getName();
        String seconde = activity.videoGestion.liste.get(1).getName();
        // Child 4 is 3·1+1, the delete button of the second video.
        activity.linearLayoutScroll.getChildAt(4).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Souhaitez vous effacer cette vidéo?", message(dialog));
        dialog.findViewById(R.id.buttonOk).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(new File(chingVideo(), seconde).exists());
        assertTrue(new File(chingVideo(), premiere).exists());
        assertEquals(1, activity.videoGestion.liste.size());
    }

    @Test
    public void annuleEffacement() {
        activity.linearLayoutScroll.getChildAt(4).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.buttonCancel).performClick();
        assertFalse(dialog.isShowing());
        // Cancelling also closes the panel, on top of keeping both files.
        assertEquals(View.INVISIBLE, activity.scrollImage.getVisibility());
        assertEquals(2, activity.videoGestion.liste.size());
        assertEquals(2, chingVideo().list((d, nom) -> nom.endsWith(".mp4")).length);
    }
}
