/*
 * Tests recording on a device set up with back camera 0 and a 480p profile, both registered before
 * launch. tape sets bLibreOnClick so that a click passes the 3-second gate. A plain click or a
 * second headset press without the flag leaves the state unchanged. Two shadows that throw, for
 * camera open and recorder prepare, are enabled per test through @Config to reach the error paths.
 */
package com.syririx.chingvideo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.io.FileOutputStream;

/** Recording, orientation, leaving. The device has a back camera with a 480p profile. */
@RunWith(RobolectricTestRunner.class)
public class VideoCaptureTest extends EssaiChingVideo {
    MainActivity activity;

    /** A camera that another app holds. */
    @Implements(Camera.class)
    public static class CameraOccupee extends ShadowCamera {
        @Implementation
        protected static Camera open() {
            // Any Camera.open while this shadow is active fails, as it does when another app holds
            // the camera.
            throw new RuntimeException("Caméra occupée");
        }
    }

    /** A recorder that the device fails to prepare. */
    @Implements(MediaRecorder.class)
    public static class RecorderEnPanne extends ShadowMediaRecorder {
        @Implementation
        protected void prepare() {
            // Preparation fails after the recorder is configured, so the error path must release
            // it.
            throw new IllegalStateException("Préparation impossible");
        }
    }

    @Before
    public void appareil() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        // The 210 is the profile duration in seconds, and the 720×480 frame gives the 480 height
        // checked later.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_480P, ShadowCamcorderProfile.createProfile(
                210, CamcorderProfile.QUALITY_480P, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
                2000000, 30, 720, 480, MediaRecorder.AudioEncoder.AAC, 96000, 44100, 1));
        activity = lance();
    }

    /** A tap once the 3 s gate has passed. */
    void tape() {
        // Without this flag, a tap inside the gate is ignored, as the click at 475 shows.
        activity.bLibreOnClick = true;
        activity.findViewById(R.id.cameraView).performClick();
    }

    int fond() {
        return ((ColorDrawable) activity.mainLayout.getBackground()).getColor();
    }

    @Test
    public void enregistreEtArrete() throws Exception {
        tape();
        assertTrue(activity.recording);
        assertEquals(activity.getResources().getColor(R.color.rouge), fond());
        File video = chingVideo().listFiles()[0];
        // Each video gets a 13-digit numeric name with ".mp4".
        assertTrue(video.getName().matches("\\d{13}\\.mp4"));
        ShadowMediaRecorder recorder = shadowOf(activity.videoCapture.recorder);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        // 210000 ms matches the profile's 210 s.
        assertEquals(210000, recorder.getMaxDuration());
        assertEquals(50000000, recorder.getMaxFileSize());
        assertEquals(480, recorder.getVideoHeight());
        // Bytes written to the recorder's descriptor end up in the listed file, so the recorder
        // writes through the document's descriptor.
        FileOutputStream out = new FileOutputStream(recorder.getOutputFileDescriptor());
        out.write(new byte[1000]);
        assertEquals(1000, video.length());

        activity.findViewById(R.id.cameraView).performClick();
        assertTrue(activity.recording);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());

        // Stopping releases the recorder, turns the background white and adds the file to the
        // list.
        tape();
        assertFalse(activity.recording);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        assertEquals(activity.getResources().getColor(R.color.blanc), fond());
        assertEquals(video.getName(), activity.videoGestion.liste.get(0).getName());
    }

    @Test
    public void boutonCasque() {
        KeyEvent casque = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK);
        // The first press starts a recording with no flag set. The second one needs bLibreOnClick
        // reset to stop it.
        activity.onKeyDown(KeyEvent.KEYCODE_HEADSETHOOK, casque);
        assertTrue(activity.recording);
        activity.bLibreOnClick = true;
        activity.onKeyDown(KeyEvent.KEYCODE_HEADSETHOOK, casque);
        assertFalse(activity.recording);
    }

    @Test
    public void dureeMaximaleAtteinte() throws Exception {
        tape();
        MediaRecorder recorder = activity.videoCapture.recorder;
        new FileOutputStream(shadowOf(recorder).getOutputFileDescriptor()).write(new byte[1000]);
        // The max-duration event stops the recording without a tap and still lists the file.
        shadowOf(recorder).getInfoListener().onInfo(recorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
        assertNotEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).getState());
        assertEquals(1, activity.videoGestion.liste.size());
    }

    @Test
    @Config(shadows = CameraOccupee.class)
    public void cameraOccupee() {
        tape();
        assertFalse(activity.recording);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The open failure is reported with OK only, and OK finishes the activity.
        assertEquals(activity.getString(R.string.erreurOuvertureCam), message(dialog));
        dialog.findViewById(R.id.buttonOk).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    @Config(shadows = RecorderEnPanne.class)
    public void enregistrementImpossible() {
        tape();
        // The failed prepare sets bErreur and still releases the recorder.
        assertTrue(activity.bErreur);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(activity.videoCapture.recorder).getState());
    }

    @Test
    public void orientation() {
        // 90° turns the screen to reverse landscape.
        activity.mOrientationListener.onOrientationChanged(90);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, activity.getRequestedOrientation());
        assertTrue(activity.screenReverse);
        // 5° is not enough to turn it back.
        activity.mOrientationListener.onOrientationChanged(5);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, activity.getRequestedOrientation());
        tape();
        // Recording in reverse landscape rotates the camera display by 180.
        assertEquals(180, shadowOf(activity.videoCapture.mCamera).getDisplayOrientation());
        // During recording, 270° does not change screenReverse. It changes only after the stop at
        // 536.
        activity.mOrientationListener.onOrientationChanged(270);
        assertTrue(activity.screenReverse);
        tape();
        activity.mOrientationListener.onOrientationChanged(270);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertFalse(activity.screenReverse);
    }

    @Test
    public void quitteEnEnregistrant() {
        tape();
        MediaRecorder recorder = activity.videoCapture.recorder;
        Camera camera = activity.videoCapture.mCamera;
        // Pausing mid-recording releases both recorder and camera and clears mCamera, so stop and
        // destroy must cope with no camera.
        controller.pause();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
        assertTrue(shadowOf(camera).isReleased());
        assertNull(activity.videoCapture.mCamera);
        assertFalse(activity.recording);
        controller.stop().destroy();
    }
}
