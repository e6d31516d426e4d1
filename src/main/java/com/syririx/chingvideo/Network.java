/*
 * Uploads a recorded video to an HTTP endpoint and deletes the local copy once the server reports
 * success, and can also check whether Wi-Fi is enabled. The constructor finds the WifiManager's
 * getWifiState method by reflection, and wifiIsActif calls it. transfertVideo takes a file from
 * the shared VideoGestion list and posts it with an asynchronous client. The client callbacks
 * share mProgressDialog: onStart creates it, onProgress updates it, and onSuccess or onFailure
 * dismiss it. getStringFromByteArray turns server response bodies into text for the log.
 */
package com.syririx.chingvideo;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiManager;
import android.support.v4.provider.DocumentFile;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

public class Network {
    MainActivity parent;
    MyLog mLog;
    /**
     * Stays null when the runtime class declares no method of that name; wifiIsActif then reports
     * false through its generic catch.
     */
    Method getWifiState = null;
    private WifiManager wifiManager;
    ProgressDialog mProgressDialog;

    public Network(MainActivity p) {
        parent = p;
        mLog = new MyLog("ee", parent);

        wifiManager = (WifiManager) p.getSystemService(Context.WIFI_SERVICE);
        // getDeclaredMethods lists only methods declared on the runtime class itself, not
        // inherited ones, and if several share the name the last one found is kept.
        Method[] wmMethods = wifiManager.getClass().getDeclaredMethods();
        for (Method method : wmMethods) {
            if (method.getName().equals("getWifiState")) {
                getWifiState = method;
            }
        }
    }

    /**
     * Returns true only when the reflected call yields WIFI_STATE_ENABLED; any exception,
     * including a missing method, gives false.
     */
    public boolean wifiIsActif() {
        boolean ouiOuNon = false;
        try {
            Object stateObj = getWifiState.invoke(wifiManager );
            if ((Integer)stateObj ==  WifiManager.WIFI_STATE_ENABLED) {
                ouiOuNon =  true;
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();mLog.d("erreur3");
            ouiOuNon =  false;
        } catch (IllegalAccessException e) {
            e.printStackTrace();mLog.d("erreur4");
            ouiOuNon = false;
        } catch (InvocationTargetException e) {
            e.printStackTrace();mLog.d("erreur5");
            ouiOuNon = false;
        } catch (Exception e) {
            mLog.d("erreur6");
            ouiOuNon =  false;
        }
        return ouiOuNon;
    }

    /**
     * Decodes one char at a time using the platform default charset; an IOException keeps whatever
     * text was read so far, and callers check for a null array before calling.
     */
    public String getStringFromByteArray(byte[] bArray) {
        ByteArrayInputStream bais = new ByteArrayInputStream(bArray);
        Reader reader = new BufferedReader(new InputStreamReader(bais));
        StringBuilder out = new StringBuilder();
        int b ;
        try {
            while ((b = reader.read()) != -1) {
                out.append((char) b);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return out.toString();
    }


    private Handler mhandler = new Handler() {
        @Override
        public void publish(LogRecord record) {

        }

        @Override
        public void flush() {

        }

        @Override
        public void close() {

        }
    };

    /**
     * numVideo indexes parent.videoGestion.liste when the upload starts. onSuccess deletes that
     * same file, even if liste has changed meanwhile.
     */
    public void transfertVideo(final int numVideo) {
        mLog.v("xxxxx numero " + numVideo);
        // ArrayList.get throws IndexOutOfBoundsException here if numVideo is outside the current
        // list.
        final DocumentFile video = parent.videoGestion.liste.get(numVideo);
        RequestParams params = new RequestParams();
        try {

            // If the content URI cannot be opened, no request is sent, the upload error box is
            // shown, and the method returns.
            params.put("video.mp4", parent.getContentResolver().
                    openInputStream(video.getUri()), "video_mp4");
            params.put("identifiant", parent.identifiant);
            // A repeatable entity lets the client resend the same body if the request is retried.
            params.setHttpEntityIsRepeatable(true);
            params.setUseJsonStreamer(false);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            DiagBox diag = new DiagBox(parent);
            diag.erreurUpload();
            return;
        }

        AsyncHttpClient client = new AsyncHttpClient();
        // The target URL comes from the "adresseUpload" preference, and the literal is used only
        // when that key is unset.
        client.post(parent.preferences.getString("adresseUpload", "https://upload.example/enregistreVideo.php"), params, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
                // called before request is started
                mProgressDialog = new ProgressDialog(parent);
                mProgressDialog.setMessage("Téléchargment :");
                // Stays indeterminate until the first onProgress call switches it to a percentage
                // bar.
                mProgressDialog.setIndeterminate(true);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                mProgressDialog.setCancelable(true);
                mProgressDialog.setCanceledOnTouchOutside(false);
                mProgressDialog.show();

                // The Cancel button only dismisses the dialog. The request keeps running, and
                // onSuccess can still delete the file.
                mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                        "Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                mLog.v("Reponse : " + getStringFromByteArray(response));
                if (mProgressDialog != null) mProgressDialog.dismiss();

                // The isFile check skips deletion if the document is already gone. update then
                // rebuilds liste, so indices held elsewhere may no longer match.
                if (video.isFile()) {
                    video.delete();
                    parent.videoGestion.update();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // The body is null when no response arrived, for example after a connection
                // failure, so it is logged as empty instead of being decoded.
                if (errorResponse == null) {
                    mLog.v("Reponse vide");
                } else {
                    mLog.v("Reponse : " + getStringFromByteArray(errorResponse));
                }

                if (mProgressDialog != null) mProgressDialog.dismiss();
                mLog.v("ereeeeeeeeeeee");
                DiagBox diag = new DiagBox(parent);
                diag.erreurUpload();
            }

            @Override
            public void onProgress(long bytesWritten,long totalSize){
                super.onProgress(bytesWritten, totalSize);
                mLog.v( "login:progress" + bytesWritten + " of " + totalSize);
                // Multiplying by 100 before dividing, in long arithmetic, keeps integer precision:
                // 2,500,000 of 10,000,000 bytes gives 25. This assumes totalSize is non-zero.
                int te = (int) ((bytesWritten*100)/totalSize);
                // Uses the dialog created in onStart, which the client calls before any progress.
                // The bar switches to determinate on the first progress event, on a 0–100 scale.
                mProgressDialog.setIndeterminate(false);
                mProgressDialog.setProgress(te);
                mProgressDialog.setMax(100);
            }
            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
            }
        });

    }
}
