/*
 * Builds a custom dialog from the dialog_main layout with an icon, a title, a message area and OK
 * and Cancel buttons, both of which only dismiss it by default. Each public method sets the dialog
 * up for one purpose: it writes the text through setMessage, may remove a button or replace the OK
 * listener, and then calls show. Callers create a new DiagBox for each use, and the methods reach
 * back into the MainActivity given to the constructor for its version, storage folder, video list,
 * network and identifiant. Removing a button with cancelCache or okCache lasts for the life of
 * that instance.
 */
package com.syririx.chingvideo;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.provider.DocumentFile;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ScaleXSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;

class DiagBox extends Dialog {
    /**
     * Inside the anonymous click listeners `this` is the listener, so they use dBox to reach the
     * dialog.
     */
    public final DiagBox dBox = this;
    int couleurTexte;
    MyLog mLog;
    public MainActivity parent;

    public DiagBox(final MainActivity activity) {super(activity);
        parent  = activity;
        mLog  = new MyLog("DiagBox", parent);
        mLog.d("__________ constructeur");
        couleurTexte = Color.CYAN;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_main);
        // The width is 80% of the screen width in pixels, truncated by the cast; a 1080-pixel-wide
        // screen gives 864. The height follows the content.
        int ecranWidth = (int)(parent.getResources().getDisplayMetrics().widthPixels*0.80);
        getWindow().setLayout(ecranWidth, WindowManager.LayoutParams.WRAP_CONTENT);

        getWindow().setBackgroundDrawableResource(R.drawable.dialog_shape);

        ImageView i = findViewById(R.id.image);
        i.setImageResource(R.drawable.icone);

        Button buttonOk = findViewById(R.id.buttonOk);
        buttonOk.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dBox.dismiss();
            }
        });

        Button buttonCancel = findViewById(R.id.buttonCancel);
        buttonCancel.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dBox.dismiss();
            }
        });

        // The title reads parent.appVersion, so the activity must set it before it creates any
        // dialog.
        setTitre("ChingProf - Version "+parent.appVersion);
    }

    /**
     * Removes the Cancel button from its LinearLayout parent. Once removed, the button is no
     * longer in the dialog's hierarchy, so a second call finds null and does nothing.
     */
    public void cancelCache() {mLog.d("___ cancelCache");
        Button buttonCancel = findViewById(R.id.buttonCancel);
        if (buttonCancel != null) {
            // The cast requires the button's parent in dialog_main to be a LinearLayout.
            LinearLayout parentView = (LinearLayout) buttonCancel.getParent();
            if (parentView != null)
                parentView.removeView(buttonCancel);
        }
    }

    public void okCache() {mLog.d("___ okCache");
        Button buttonOk = findViewById(R.id.buttonOk);
        LinearLayout parentView = (LinearLayout) buttonOk.getParent();
        if (parentView != null)
            parentView.removeView(buttonOk);
    }

    public void setTitre(String t) {mLog.d("___ setTitre");
        // Both spans cover the whole title: italic, with each glyph stretched to twice its width.
        // INCLUSIVE_INCLUSIVE also styles any text later inserted at either end.
        SpannableStringBuilder s = new SpannableStringBuilder(t);
        StyleSpan SS = new StyleSpan(Typeface.ITALIC);
        ScaleXSpan SXS = new ScaleXSpan(2.0f);
        s.setSpan(SS, 0, s.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        s.setSpan(SXS, 0, s.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        TextView tv = findViewById(R.id.titleDialog);
        tv.setText(s);
    }

    public void configAp() {mLog.d("___ configAp");
    }

    /**
     * The message TextView is created only once. The first call adds a new TextView to contentDiag
     * and gives it the id tvId, so later calls find it and only restyle it and replace its text.
     * configIdentifiant uses tvId to place its edit field under the message.
     */
    public void setMessage(String mStr) {mLog.d("___ setMessage");
        RelativeLayout contentDiag = findViewById(R.id.contentDiag);
        TextView aside = null;
        if(contentDiag.findViewById(R.id.tvId) == null) {
            aside = new TextView(parent);
            RelativeLayout.LayoutParams asideParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            asideParams.addRule(RelativeLayout.BELOW, aside.getId());
            contentDiag.addView(aside, asideParams);
        } else
            aside = findViewById(R.id.tvId);
        // Line spacing is 1.2 times normal with no extra pixels. setTextSize(18) is in scaled
        // pixels.
        aside.setLineSpacing(0, 1.2f);
        aside.setTextColor(couleurTexte);
        aside.setTextSize(18);
        // The id is set after the view is added. The lookup above depends on it, and so does the
        // layout rule that anchors the identifiant field.
        aside.setId(R.id.tvId);
        aside.setText(mStr);
    }

    @Override
    public void onDetachedFromWindow ()  {super.onDetachedFromWindow();
        mLog.d("___ onDetachedFromWindow");
    }

    public void erreur(String str) {mLog.d("___ erreur");
        erreur(str, false);
    }

    /**
     * Cancel is removed, so OK is the only way out. With b true, OK's listener is replaced so that
     * closing the error also finishes the activity; MainActivity uses this when its storage folder
     * cannot be created.
     */
    public void erreur(String str, boolean b) {mLog.d("___ erreur");
        cancelCache();
        if (b == true) {
            Button buttonOk = findViewById(R.id.buttonOk);
            buttonOk.setOnClickListener( new View.OnClickListener() {public void onClick(View v) {
                dBox.dismiss();
                parent.finish();
            }});
        }
        setMessage(str);
        show();
    }

    public void aPropos() {mLog.d("___ aPropos");
        // Calcul le nombre de fichiers et la taille totale.
        File[] files = (new File(""+parent.dossier)).listFiles();
        long taille=0; int numberOfFiles = 0 ;
        // The files liste.txt and profIdentifiant.txt are left out of both the count and the total
        // size.
        for (File file : files)
            if (!(file.getName().equals("liste.txt") || file.getName().equals("profIdentifiant.txt"))) {
                numberOfFiles ++ ;
                taille += file.length() ;
            }

        String tailleTotal;
        // The size is truncated to one decimal by integer division. For example, 2560 bytes gives
        // 25600/1024 = 25, then 2.5, so the text is "2.5ko". Exactly 1048576 bytes stays in the ko
        // branch and shows "1024.0ko".
        if (taille > 1048576)
            tailleTotal = (float)(Math.floor(taille*10/1048576)/10 ) + "Mo";
        else
            tailleTotal = (float)(Math.floor(taille*10/1024)/10 ) + "ko";

        setMessage("Afficher vos pdf au vidéoprojecteur, transmettre des fichiers aux élèves." +
                "\n\nLe dossier de stockage est \"" + parent.dossier + "\"" +
                "\n\nFichiers : " + numberOfFiles +
                "\nTaille totale : " + tailleTotal) ;
        show();
    }

    /**
     * Asks whether to delete every recorded video, showing their count and total size. OK deletes
     * them through videoGestion and then refreshes its list; Cancel keeps its default dismiss.
     * MainActivity.activeCamera calls this at startup when videos remain.
     */
    public void effaceVideo() {
        setMessage(parent.videoGestion.liste.size()+" vidéo(s) sont présentes.\nElles représentent : "+parent.videoGestion.tailleTotale()+"\n\nSouhaitez vous les effacer?");
        Button buttonOk = findViewById(R.id.buttonOk);
        buttonOk.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                parent.videoGestion.effaceVideo();
                parent.videoGestion.update();
                dismiss();
            }
        });
        show();
    }

    /**
     * numVideo indexes videoGestion.liste when OK is clicked, so the list must still match the
     * thumbnail panel that supplied the index. Both buttons also call videoFerme so the panel
     * stays hidden after the dialog closes.
     */
    public void effaceVideo(final int numVideo) {
        setMessage("Souhaitez vous effacer cette vidéo?");
        Button buttonOk = findViewById(R.id.buttonOk);
        buttonOk.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DocumentFile video = parent.videoGestion.liste.get(numVideo);
                // The file is deleted only if it still exists. The list is then refreshed so that
                // it no longer holds the deleted entry.
                if (video.exists())
                    video.delete();
                dismiss();
                parent.videoFerme();
                parent.videoGestion.update();
            }
        });
        Button buttonCancel = findViewById(R.id.buttonCancel);
        buttonCancel.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                parent.videoFerme();
            }
        });
        show();
    }

    /**
     * Only OK remains, with its default listener that just dismisses.
     */
    public void erreurUpload() {
        setMessage("Le fichier n'a pas pu être mis en ligne");
        cancelCache();
        show();
    }

    /**
     * setMessage must run before the EditText is added, because the field's layout rules anchor to
     * the tvId view it creates. On OK, the typed text is stored in parent.identifiant, a new
     * Network is built on each click, and the transfer of video numVideo starts. Cancel is
     * removed, so OK is the only exit.
     */
    public void configIdentifiant(final int numVideo) {mLog.d("___ Config");
        RelativeLayout contentDiag = findViewById(R.id.contentDiag);
        setMessage("Identifiant :");
        final EditText identifiantEdit = new EditText(getContext());
        identifiantEdit.setId(R.id.identifiantEditId);
        identifiantEdit.setBackgroundColor(Color.WHITE);
        identifiantEdit.setTextSize(18);
        // The padding is scaled by parent.coefDensite; with its value of 10 this gives 40, 20, 40
        // and 20 pixels.
        identifiantEdit.setPadding(4*parent.coefDensite, 2*parent.coefDensite, 4*parent.coefDensite, 2*parent.coefDensite);
        identifiantEdit.setSingleLine();
        identifiantEdit.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
            params2.setMargins(5*parent.coefDensite, 0, 5*parent.coefDensite, 0);
            params2.addRule(RelativeLayout.ALIGN_LEFT, R.id.tvId);
            params2.addRule(RelativeLayout.BELOW, R.id.tvId);
        contentDiag.addView(identifiantEdit, params2);

        Button buttonOk = findViewById(R.id.buttonOk);
            buttonOk.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    parent.identifiant = identifiantEdit.getText().toString() ;
                    parent.network = new Network(parent) ;
                    parent.network.transfertVideo(numVideo);
                    dBox.dismiss();
                }
            });
        cancelCache();
        show();
    }
}
