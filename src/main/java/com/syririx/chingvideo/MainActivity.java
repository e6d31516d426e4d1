/*
 * Runs the main screen of a landscape video recorder. It keeps the screen in landscape or reverse
 * landscape from the orientation sensor, asks for camera and audio permissions, resolves a storage
 * folder, and then starts VideoGestion and VideoCapture. The storage folder is a ChingVideo
 * subfolder inside a parent folder. On API 21 and later the user picks that parent as a document
 * tree, and it is remembered in the SharedPreferences "ChingVideo" under "dossierStockage"; older
 * systems use a default folder. Setup runs dossierStockageCreation and then activeCamera, either
 * directly in onCreate or from onActivityResult after the picker. videoOuvre fills a side panel
 * with one thumbnail per video plus delete and upload icons that open DiagBox dialogs.
 */
package com.syririx.chingvideo;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.SensorManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.provider.DocumentFile;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

public class MainActivity extends Activity {
    SharedPreferences preferences;
    static final String TAG = "MainActivity";
    String appVersion;
    OrientationEventListener mOrientationListener;
    /**
     * While true, the orientation listener and videoOuvre return at once without acting.
     */
    boolean recording; // Le logiciel est en train d'enregistrer
    boolean bErreur;
    VideoGestion videoGestion ;
    RelativeLayout mainLayout; // Layout principal
    VideoCapture videoCapture; // Layout de la caméra
    // Liste video
    ScrollView scrollImage; // Zone scrollable pour les thumbnails des vidéos
    LinearLayout linearLayoutScroll;
    /**
     * Sets the panel width: vignetteLongueur + 20 gives 520 pixels.
     */
    int vignetteLongueur;
    // Upload video
    Network network;
    /**
     * Filled by the identifiant dialog just before a Network is created for an upload.
     */
    String identifiant ;


    boolean bLibreOnClick = true;
    /**
     * True when reverse landscape was the last orientation requested, false after landscape.
     */
    boolean screenReverse = false;
    /**
     * A fixed multiplier in pixels for margins and paddings, used here and by DiagBox;
     * 2*coefDensite is 20 pixels.
     */
    int coefDensite = 10 ;

    MyLog mLog;

    /**
     * dossierParent is the picked or default parent folder; dossier is its ChingVideo subfolder
     * and stays null until dossierStockageCreation succeeds.
     */
    DocumentFile dossierParent = null ;
    DocumentFile dossier = null ;

    /**
     * The request code of the folder picker; onActivityResult acts only on this code.
     */
    int LAUNCH_SECOND_ACTIVITY = 1 ;
    private static final int MY_CAMERA_REQUEST_CODE = 100;
    private static final int MY_AUDIO_REQUEST_CODE = 101;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        final MainActivity myActivity = this; // Sert pour pouvoir utiliser "myActivity" dans une classe dérivée.

        mainLayout = findViewById(R.id.activity_main);

        vignetteLongueur = 500;
        scrollImage = new ScrollView(this);
        scrollImage.setBackgroundResource(R.drawable.vignette_box);
        scrollImage.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        linearLayoutScroll = new LinearLayout(this);
        linearLayoutScroll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        linearLayoutScroll.setOrientation(LinearLayout.VERTICAL);
        linearLayoutScroll.setGravity(Gravity.CENTER_HORIZONTAL);
        linearLayoutScroll.setGravity(Gravity.TOP);
        scrollImage.addView(linearLayoutScroll);
        // The panel starts hidden; videoOuvre shows it and videoFerme hides it again.
        scrollImage.setVisibility(View.INVISIBLE);
        // The panel is 520 pixels wide and full height, with 20-pixel margins, pinned to the
        // bottom-left of mainLayout.
        RelativeLayout.LayoutParams paramsScrollImage = new RelativeLayout.LayoutParams(vignetteLongueur+20, RelativeLayout.LayoutParams.MATCH_PARENT);
        paramsScrollImage.setMargins(2*coefDensite, 2*coefDensite, 2*coefDensite, 2*coefDensite);
        paramsScrollImage.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        paramsScrollImage.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        mainLayout.addView(scrollImage, paramsScrollImage);




        // Log init
        mLog = new MyLog("MainActivity", this);
        mLog.v("______ onCreate");

        appVersion = "1.7";

        mOrientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                // The requested orientation is frozen during a recording, so the screen does not
                // rotate mid-recording.
                if (recording) return;
                int currentOrientation = myActivity.getRequestedOrientation();
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
                    // Adding 0 modulo 360 leaves 0 to 359 unchanged. The listener's unknown value,
                    // -1, stays -1 and matches neither range below.
                    orientation = (orientation + 0) % 360;
                    // Device angles from 10 to 170 select reverse landscape and angles from 190 to
                    // 350 select landscape; for example, 90 gives reverse and 270 gives landscape.
                    // Angles in 171 to 189 and 351 to 9 match neither range, so the current
                    // orientation is kept. Comparing with currentOrientation avoids requesting the
                    // same orientation again.
                    if (orientation >= 10 && orientation <= 170 && currentOrientation != ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
                        myActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                        screenReverse = true;
                    }
                    if (orientation <= 350 && orientation >= 190 && currentOrientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                        myActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        screenReverse = false;
                    }
                }
                else if (currentOrientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                    myActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    screenReverse = false;
                }

            }
        };
        mOrientationListener.enable();

        /**
         * Paramètre et Vidéo Ouvre
         */
        ImageView iParametre = findViewById(R.id.boutonParametre);
        // The parameter button opens the thumbnail panel.
        iParametre.setOnClickListener( new View.OnClickListener() {public void onClick(View v) {
            myActivity.videoOuvre();
        }});

        // The permission request is asynchronous, and the code below runs without waiting for the
        // answer. Only one request can be pending at a time, so the camera request also asks for
        // audio, and audio is asked alone only when the camera is already granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            Log.v("aaaaaaaaaaaaaaaaaaaa","oui");
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                    MY_CAMERA_REQUEST_CODE);
        }
        else {
            Log.v("aaaaaaaaaaaaaaaaaaaa","non");
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.RECORD_AUDIO},
                        MY_CAMERA_REQUEST_CODE);
            }
        }

        preferences = getSharedPreferences("ChingVideo", MODE_PRIVATE);
        // The empty default means no folder has been stored yet.
        String uri = preferences.getString("dossierStockage", "");
        mLog.v("yxxxxxa preference A: " + uri);
        // With no stored folder on API 21+, the user picks a folder tree and setup continues in
        // onActivityResult.
        if (uri == "") {
            // Pour API21 et suivant : Demande à  l'utilisateur le dossier principal
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mLog.v("yxxxx iii 1");
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                startActivityForResult(intent, LAUNCH_SECOND_ACTIVITY);
            }
            else {
                // Dossier stockage par défaut
                if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                    mLog.v("yxxxx iii 2");
                    // With external storage mounted, the default parent is the public Pictures
                    // directory; otherwise it is the app's private "ChingVideo" directory.
                    dossierParent = DocumentFile.fromFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
                } else {
                    mLog.v("yxxxx iii 3");
                    dossierParent = DocumentFile.fromFile(getDir("ChingVideo", MODE_PRIVATE));
                }
                Log.v("yxxxx E", dossierParent.getName());
                SharedPreferences.Editor editor = preferences.edit();
                Log.v("yxxxx F", dossierParent.getUri().getPath());
                // Before API 21 this stores the file path, not the URI string, and the else branch
                // below reads it back with new File.
                editor.putString("dossierStockage", dossierParent.getUri().getPath());
                // commit writes the preference synchronously before setup continues.
                editor.commit();
                dossierStockageCreation();
                activeCamera();
            }
        } else {
            Log.v("yxxx D ", uri);
            // The stored value is the tree URI string saved in onActivityResult, or before API 21
            // the path of the default folder.
            dossierParent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? DocumentFile.fromTreeUri(this, Uri.parse(uri)) : DocumentFile.fromFile(new File(uri));
            dossierStockageCreation();
            activeCamera();
        }
        mLog.v("yxxxxxc preference B: "+uri);
    }

    public void activeCamera() {
        videoGestion = new VideoGestion(this);
        videoGestion.update();
        mLog.v("yxxxx nombre de video enregistre : "+videoGestion.liste.size()) ;

        if (videoGestion.liste.size() != 0) {
            // If recorded videos remain, the delete-all dialog is shown while the camera starts
            // below it.
            DiagBox diagBox = new DiagBox(MainActivity.this); diagBox.effaceVideo();
        }

        // VideoCapture is created after videoGestion, so the list already exists when the camera
        // starts.
        videoCapture = new VideoCapture(this);
        videoCapture.demarreCamera() ;
        mLog.v("aaaaaaaaaaa6");
    }

    /**
     * Finds or creates the ChingVideo directory under dossierParent. If creation fails, it shows
     * an error that finishes the activity on OK and returns without setting dossier.
     */
    public void dossierStockageCreation() {
        mLog.v("_____ dossierStockageCreation "+dossierParent.getUri());
        DocumentFile dossierMaitre = dossierParent.findFile("ChingVideo");
        if(dossierMaitre == null) {
            dossierMaitre = dossierParent.createDirectory("ChingVideo");
            if (dossierMaitre == null) {
                DiagBox diagBox = new DiagBox(MainActivity.this);
                diagBox.erreur("Erreur création dossier", true);
                return;
            }
            mLog.v("yxxx B "+dossierMaitre+" "+dossierMaitre.getName());
        }
        mLog.v("yxxx A "+dossierMaitre+" "+dossierMaitre.getName());
        mLog.v("yxxx C "+dossierMaitre+" "+dossierMaitre.getName());
        // dossier is assigned only once a directory was found or created.
        dossier = dossierMaitre;
    };


    // Appellé pour la récupération de l'uri du dossier principal
    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        Log.v("yxxxx", " fff "+requestCode + " "+resultCode);
        if (requestCode == LAUNCH_SECOND_ACTIVITY) {
            // Sans dossier choisi, l'application ne peut pas enregistrer : elle se ferme.
            if (resultCode != RESULT_OK) {
                finish();
                return;
            }
            // The returned data is the URI of the chosen document tree.
            Uri treeUri = resultData.getData();
            grantUriPermission(getPackageName(), treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // The persistable grant keeps access after restarts, which lets the next onCreate
            // rebuild the tree from the saved URI string with fromTreeUri.
            getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            dossierParent = DocumentFile.fromTreeUri(this, treeUri);

            // The same order as in onCreate: the folder first, then the camera and video list that
            // depend on it.
            dossierStockageCreation(); // Création directory associé DocumentFile dossierMaitreFile
            activeCamera(); // Active la caméra
            mLog.v("yxxxx eee "+dossier);


            preferences = getSharedPreferences("ChingVideo", MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            // The tree URI is saved only after a successful pick, so a cancelled picker leaves the
            // preference empty and the next launch asks again.
            editor.putString("dossierStockage", treeUri.toString());
            editor.apply();
            editor.commit();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        mLog.v("______ onKeyDown");
        // A headset button press is forwarded to videoCapture.onClick with a null view; the key
        // still goes on to super.
        if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK)
            if (videoCapture != null) videoCapture.onClick(null);

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Rebuilds the panel from scratch on each call. For each entry of videoGestion.liste it adds,
     * in order, the thumbnail, a delete icon and an upload icon, then shows the panel.
     */
    public void videoOuvre() {
        if (recording) return;
        mLog.v("______ Video Ouvre") ;

        linearLayoutScroll.removeAllViews();
        for (int iii = 0; iii < videoGestion.liste.size(); iii++) {
            // On regarde s'il y a un thumbnails
            String nomThumbnail = videoGestion.liste.get(iii).getName()+".jpg";
            mLog.v("nom thumbnail : "+nomThumbnail);
            DocumentFile thumbnail = dossier.findFile(nomThumbnail);// Fichier à lire
            // Si le fichier JPG est absent, on le créé, puis on l'associe à une bitmap
            if (thumbnail == null) {
                try {
                    // An empty JPEG document is created first, and the extracted frame is written
                    // into it below.
                    thumbnail = dossier.createFile("image/jpeg", nomThumbnail);
                    Bitmap bitmap = null;
                    String[] colone = {MediaStore.MediaColumns.DATA};
                    // The DATA query is used only for the log line and as a gate: when the cursor
                    // is null, no frame is extracted and bitmap stays null.
                    Cursor cursor = getContentResolver().query(videoGestion.liste.get(iii).getUri(), colone, null, null, null);
                    if (cursor != null) {
                        cursor.moveToFirst();
                        mLog.v("uuuuuu "+videoGestion.liste.get(iii).getUri()+" "+cursor.getCount()+" "+cursor.getString(0));
                        BitmapFactory.Options opts = new BitmapFactory.Options();
                        opts.inSampleSize = 1; // fixe le niveau de resolution (1(max):aucune perte )
                        MediaMetadataRetriever retriever = new MediaMetadataRetriever() ;
                        retriever.setDataSource(this, videoGestion.liste.get(iii).getUri());
                        // With no time argument, the retriever chooses which frame to return.
                        bitmap = retriever.getFrameAtTime();
                        retriever.release();
                        cursor.close();
                    }

                    if (bitmap == null) {
                        mLog.v("ErRRRRRRRRRRRRRRREUUUUUUUUUUUUUR");
                        // Without a frame, this video gets no thumbnail and no icons in the panel.
                        continue;
                    }
                    else {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        // The frame is encoded as JPEG at quality 100 into memory, then written to
                        // the thumbnail's URI in "w" mode.
                        bitmap .compress(Bitmap.CompressFormat.JPEG, 100, baos);
                        byte[] fichBytes = baos.toByteArray();
                        OutputStream operOut = new BufferedOutputStream(getContentResolver().openOutputStream(thumbnail.getUri(), "w"));
                        operOut.write(fichBytes);
                        operOut.flush();
                        operOut.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } // Fin if
            // On charge le fichier JPG dans une bitmap
            mLog.v("yyyyyyyyyyyyyy "+iii);
            Bitmap bitmap = null;
            try {
                // If the thumbnail cannot be opened or read, this video is skipped entirely.
                InputStream fluxVignette = getContentResolver().openInputStream(thumbnail.getUri());
                bitmap = BitmapFactory.decodeStream(fluxVignette);
                fluxVignette.close();
            } catch (Exception e) {
                e.printStackTrace();
                continue;
            }
            ImageView iView = new ImageView(this);
            iView.setImageBitmap(bitmap);
            iView.setBackgroundResource(R.drawable.vignette_img);
            iView.setAdjustViewBounds(true);
            iView.setScaleType(ImageView.ScaleType.CENTER_CROP);

            iView.setPadding(coefDensite, coefDensite, coefDensite, coefDensite);


            LinearLayout.LayoutParams paramsLin = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Vertical margins of 30 pixels separate the thumbnails.
            paramsLin.setMargins(0, 3*coefDensite, 0, 3*coefDensite);
            iView.setLayoutParams(paramsLin);
            linearLayoutScroll.addView(iView);

            // Pour effacer une video
            ImageView iEffacer = new ImageView(this);
            iEffacer.setImageResource(R.drawable.corbeille);
            linearLayoutScroll.addView(iEffacer);
            final MainActivity myActivity = this; // Sert pour pouvoir utiliser "myActivity" dans une classe dérivée.
            // A final copy of the loop index for the listeners; it indexes videoGestion.liste when
            // the icon is clicked.
            final int numVideo = iii;
            iEffacer.setOnClickListener( new View.OnClickListener() {public void onClick(View v) {
                // The panel is hidden before either dialog opens.
                videoFerme();
                DiagBox diagBox = new DiagBox(myActivity); diagBox.effaceVideo(numVideo);
            }});

            // Pour charger une video
            ImageView iTransfert = new ImageView(this);
            iTransfert.setImageResource(R.drawable.telechargement);
            linearLayoutScroll.addView(iTransfert);
            iTransfert.setOnClickListener( new View.OnClickListener() {public void onClick(View v) {
                videoFerme();
                DiagBox diagBox = new DiagBox(myActivity); diagBox.configIdentifiant(numVideo);
            }});




        }
        // bringToFront places the panel above the other children of mainLayout.
        scrollImage.setVisibility(View.VISIBLE);
        scrollImage.bringToFront();
    }

    // Video Ferme : Ôte les vignettes de l'image
    public void videoFerme() {
        mLog.v("______ videoFerme");
        scrollImage.setVisibility(View.INVISIBLE);
    }


    @Override
    protected void onStart() {
        // onStart, onResume and onRestart only log; the camera is started only from activeCamera.
        mLog.v("_______________ onStart");
        super.onStart();
        if (videoCapture != null) {
            if (videoCapture.mCamera != null) {
            }
        }
    }

    @Override
    protected void onResume() {
        mLog.v("_______________ onResume");
        super.onResume();
        if (videoCapture != null) {
            if (videoCapture.mCamera != null) {
            }
        }
    }

    @Override
    protected void onRestart() {
        mLog.v("_______________onRestart");
        super.onRestart();
        if (videoCapture != null) {
            if (videoCapture.mCamera != null) {
            }
        }
    }



    @Override
    protected void onStop() {
        mLog.v("_______________onStop");
        // quitteCamera is also called from onPause and onDestroy, so it can run up to three times
        // during one shutdown.
        if (videoCapture != null) videoCapture.quitteCamera();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        mLog.v("_______________onDestroy");
        if (videoCapture != null) videoCapture.quitteCamera();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        mLog.v("_______________ onPause");
        if (videoCapture != null) videoCapture.quitteCamera();
        super.onPause();
    }
}
