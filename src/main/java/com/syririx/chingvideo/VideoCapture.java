/*
 * Records camera video into a new mp4 file in the folder the activity holds, starting and stopping
 * on taps on the preview view. The constructor registers this object as the preview surface
 * callback and the view's click listener. onClick alternates between startRecorder, which opens
 * the camera through demarreCamera, configures a MediaRecorder and starts it, and stopRecorder,
 * which stops and releases both and refreshes the video list. State is shared with MainActivity
 * through recording, bErreur and bLibreOnClick. Any camera or recorder failure sets bErreur, after
 * which the other handlers return early. Each toggle clears bLibreOnClick, and clickTimer restores
 * it three seconds later.
 */
package com.syririx.chingvideo;

import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.ParcelFileDescriptor;
import android.support.v4.provider.DocumentFile;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.IOException;
import java.util.Date;
import java.util.List;

public class VideoCapture
        implements Camera.ErrorCallback, MediaRecorder.OnErrorListener,
        MediaRecorder.OnInfoListener, View.OnClickListener, SurfaceHolder.Callback {
    MainActivity parent;
    MyLog mLog;
    Camera mCamera;
    SurfaceHolder holder;
    MediaRecorder recorder;

    public VideoCapture(MainActivity p) {
        parent = p;
        mLog = new MyLog("VideoCapture", parent);
        mLog.v("______ VideoCapture");
        parent.recording = false;
        mLog.v("aaaaaaaaaaaaaaa 5");
        SurfaceView cameraView = parent.findViewById(R.id.cameraView);
        mLog.v("aaaaaaaaaaaaaaa 4");
        holder = cameraView.getHolder();
        mLog.v("aaaaaaaaaaaaaaa 3");
        holder.addCallback(this);
        mLog.v("aaaaaaaaaaaaaaa 2");
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        mLog.v("aaaaaaaaaaaaaaa 1");
        cameraView.setClickable(true);
        cameraView.setOnClickListener(this);
        mLog.v("aaaaaaaaaaaaaaa 0");

    }

    public void demarreCamera() {
        mLog.v("____ demarreCamera");
        try {
            // If opening fails, bErreur is set and the method returns; startRecorder checks that
            // flag right after calling here.
            mCamera = Camera.open();
        }
        catch (Exception e) {
            e.printStackTrace();
            parent.bErreur = true;
            return ;
        }
        Camera.Parameters params = mCamera.getParameters();

        List<String> focusModes = params.getSupportedFocusModes();
        // Prefers continuous video focus and falls back to auto; if the camera supports neither,
        // its default focus mode is kept.
        if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            mLog.v("Focus mode continuous");
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            mLog.v("Focus mode auto");
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        } else {
            mLog.v("Pas de focus");
        }
        mCamera.setParameters(params);
        mCamera.setErrorCallback(this);
        try {
            // A failure to attach the preview is only logged and does not set bErreur.
            mCamera.setPreviewDisplay(holder);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    void initRecorder() {

    }


    public void quitteCamera() {
        mLog.v("_______ quitteCamera");
        stopRecorder();
        // After a normal stopRecorder, mCamera is already null. This branch runs only when
        // stopRecorder returned early because bErreur was set.
        if (mCamera != null) {
            mLog.v("mCamera null -- ne doit pas s'executer");

            mCamera.unlock();
            mCamera.release();
            mCamera = null;
        }
    }

    private void startRecorder() {
        mLog.v("_____________ startRecorder");
        demarreCamera();

        if (parent.bErreur) {
            mLog.v("Stop : bErreur");
            return;
        }

        recorder = new MediaRecorder();

        if (parent.screenReverse) {
            mCamera.setDisplayOrientation(180);
        }
        else {
            mCamera.setDisplayOrientation(0);
        }
        // MediaRecorder can use the camera only after it is unlocked from this process's Camera
        // object. The source setters must come before setProfile, and setProfile before the output
        // file.
        mCamera.unlock();
        recorder.setCamera(mCamera);
        recorder.setVideoSource(MediaRecorder.VideoSource.DEFAULT);
        recorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
        // Limits of 210,000 ms and 50,000,000 bytes. Reaching either one is reported through
        // onInfo.
        recorder.setMaxDuration(210000);
        recorder.setMaxFileSize(50000000);

        recorder.setAudioSamplingRate(16000);

        CamcorderProfile profile = CamcorderProfile.get(CamcorderProfile.QUALITY_480P);
        recorder.setProfile(profile);



        Date date = new Date();
        // The file name is the current time in milliseconds plus ".mp4", so names sort by creation
        // time.
        DocumentFile videoFil = parent.dossier.createFile("video/mp4", "" +
                date.getTime()+".mp4");
        ParcelFileDescriptor pfd = null;
        try {
            // Mode "rwt" opens the file for read-write and truncates it. On failure the method
            // returns without setting bErreur.
            pfd = parent.getContentResolver().openFileDescriptor(videoFil.getUri(),
                "rwt");
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        mLog.v("yyyy " + videoFil.getUri());
        recorder.setOutputFile(pfd.getFileDescriptor());

        if (parent.screenReverse) {
            recorder.setOrientationHint(180);
        }
        else {
            recorder.setOrientationHint(0);
        }

        recorder.setPreviewDisplay(holder.getSurface());

        // Any failure in prepare or start sets bErreur and releases the recorder here. From then
        // on stopRecorder, onClick, surfaceDestroyed and onInfo all return early.
        try {
            recorder.prepare();
            // Pauses half a second on the calling thread, which is the UI thread when reached from
            // onClick.
            Thread.sleep(500);
            recorder.start();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            parent.bErreur = true;
        } catch (IOException e) {
            e.printStackTrace();
            parent.bErreur = true;
        } catch (Exception e) {
            e.printStackTrace();
            parent.bErreur = true;
        }
        if (parent.bErreur) recorder.release();

        recorder.setOnErrorListener(this);
        recorder.setOnInfoListener(this);

    }

    public void stopRecorder() {
        mLog.v("__________ stopRecorder");
        if (parent.bErreur) {
            mLog.v("Stop : bErreur");
            return;
        }

        if (recorder != null) {
            // stop throws a RuntimeException when no valid data was recorded, for example right
            // after start. It is caught so that the recorder and camera are still released. The
            // resulting empty file is removed by VideoGestion.update.
            try {recorder.stop();
            } catch (RuntimeException stopException){
                stopException.printStackTrace();
            }
            recorder.reset();
            recorder.release();
            recorder.setOnErrorListener(null);
            recorder.setOnInfoListener(null);

            // Clearing the reference makes a second call skip this block.
            recorder = null;
        }
        if (mCamera != null) {
            // lock takes the camera back from MediaRecorder before it is released.
            mCamera.lock();
            mCamera.release();
            mCamera = null;
        }
        parent.videoGestion.update();
        parent.recording = false;
    }



    @Override
    public void onClick(View view) {
        mLog.v("______ onClick");
        // Yellow is set on every tap. It becomes red when recording starts and white after it
        // stops.
        parent.mainLayout.setBackgroundColor(parent.getResources().getColor(R.color.jaune));

        if (parent.bErreur) {
            mLog.v("Stop : bErreur");
            DiagBox diag = new DiagBox(parent);
            diag.erreur(parent.getResources().getString(R.string.erreurOuvertureCam), true);
            diag.show();
            return;
        }


        // bLibreOnClick stays false from the toggle below until clickTimer resets it three seconds
        // later, so taps in between are ignored.
        if (! parent.bLibreOnClick) {
            //La camera met du tps a démarrer ==> Eviter 2 clicks
            mLog.v("eeeeeeeee Trop rapide");
            return;
        }
        if  (parent.scrollImage.getVisibility() == View.INVISIBLE) {
            // Liste des videos masquée : démarre ou arrête l'enregistrement
            parent.bLibreOnClick = false;
            if (parent.recording) {
                // Stop
                mLog.v("action: stop");
                stopRecorder();

                try {
                    // Sleeps two seconds after stopping and one second before starting, both on
                    // the UI thread.
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                parent.mainLayout.setBackgroundColor(parent.getResources().getColor(R.color.blanc));
                parent.recording = false;
            }
            else {
                // Start
                parent.mainLayout.setBackgroundColor(parent.getResources().getColor(R.color.rouge));
                mLog.v("action: start");
                parent.recording = true;
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                startRecorder();
            }
            clickTimer();
        }
        else {
            // Ferme la liste des videos
            parent.videoFerme();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        mLog.v("______ surfaceCreated");
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {
        mLog.v("______ surfaceChanged");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        mLog.v("______ surfaceDestroyed");
        if (parent.bErreur) {
            mLog.v("Stop : bErreur");
            return;
        }

        // stopRecorder already clears recording when it runs to the end.
        stopRecorder();
        if (parent.recording) {
            parent.recording = false;
        }
    }

    @Override
    public void onError(int i, Camera camera) {
        // Camera errors are only logged; they neither stop recording nor set bErreur.
        mLog.v("Camera onError. what=" + i + ".");

    }

    @Override
    public void onInfo(MediaRecorder mr, int what, int extra) {
        mLog.v("__________ onInfo");
        if (parent.bErreur) {
            mLog.v("Stop : bErreur");
            return;
        }

        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED ) {
            mLog.v("VIDEOCAPTURE Maximum Duration Reached");
            // Stops the recorder but leaves recording true and the recorder unreleased. The next
            // tap then goes through stopRecorder, whose second stop failure is caught.
            mr.stop();
            parent.videoGestion.update();
        }
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED)  {
            mLog.v("VIDEOCAPTURE Max size");
            mr.stop();
            parent.videoGestion.update();
        }
    }

    @Override
    public void onError(MediaRecorder mr, int what, int extra) {
        mLog.v("___________ onError");
        mLog.v("MediaRecorder onError. what=" + what + ". extra=" + extra);
        // Only the unknown-error code stops recording; other codes are just logged.
        if (what == MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN) {
            stopRecorder();
        }
    }
    public void clickTimer() {
        // Runs on a background thread so the three-second wait does not block the UI, then writes
        // the flag directly.
        new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep( 3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                parent.bLibreOnClick = true;
            }
        }).start();

    }

}
