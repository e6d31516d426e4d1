/*
 * Serves files under the static base folder through DocumentsProvider calls, with each document id
 * being a path below base joined by "/". enregistre must therefore run before any query. A missing
 * document gives an empty cursor, while a failed create or delete throws FileNotFoundException.
 */
package com.syririx.chingvideo;

import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLConnection;

/**
 * Stand-in for the system's document provider that answers the folder picker
 * (ACTION_OPEN_DOCUMENT_TREE) on a device. Under Robolectric none exists: this one serves a local
 * folder, and a document id is a path relative to that folder.
 */
public class DossierProvider extends DocumentsProvider {
    static final String AUTORITE = "com.syririx.chingvideo.documents";
    static final String[] COLONNES = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_SIZE, Document.COLUMN_FLAGS};
    static File base;

    /**
     * Registers the provider over the folder base, as the system does with its own.
     */
    public static void enregistre(File dossier) {
        base = dossier;
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTORITE;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = "android.permission.MANAGE_DOCUMENTS";
        info.writePermission = "android.permission.MANAGE_DOCUMENTS";
        Robolectric.buildContentProvider(DossierProvider.class).create(info);
    }

    /**
     * The tree URI the picker answers with when the user picks the folder base/documentId.
     */
    public static Uri arbre(String documentId) {
        return DocumentsContract.buildTreeDocumentUri(AUTORITE, documentId);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    File fichier(String documentId) {
        return new File(base, documentId);
    }

    void ajoute(MatrixCursor cursor, String documentId) {
        File f = fichier(documentId);
        if (!f.exists()) return;
        String type = f.isDirectory() ? Document.MIME_TYPE_DIR : URLConnection.guessContentTypeFromName(f.getName());
        cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, documentId)
                .add(Document.COLUMN_DISPLAY_NAME, f.getName())
                .add(Document.COLUMN_MIME_TYPE, type != null ? type : "application/octet-stream")
                .add(Document.COLUMN_SIZE, f.length())
                .add(Document.COLUMN_FLAGS, Document.FLAG_SUPPORTS_DELETE | Document.FLAG_SUPPORTS_WRITE
                        | (f.isDirectory() ? Document.FLAG_DIR_SUPPORTS_CREATE : 0));
    }

    @Override
    public Cursor queryRoots(String[] projection) {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : new String[]{Root.COLUMN_ROOT_ID, Root.COLUMN_DOCUMENT_ID});
        cursor.newRow().add(Root.COLUMN_ROOT_ID, "racine").add(Root.COLUMN_DOCUMENT_ID, "racine");
        return cursor;
    }

    @Override
    public Cursor queryDocument(String documentId, String[] projection) {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : COLONNES);
        ajoute(cursor, documentId);
        return cursor;
    }

    @Override
    public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : COLONNES);
        File[] fichiers = fichier(parentDocumentId).listFiles();
        if (fichiers != null)
            for (File f : fichiers) ajoute(cursor, parentDocumentId + "/" + f.getName());
        return cursor;
    }

    @Override
    public boolean isChildDocument(String parentDocumentId, String documentId) {
        return documentId.startsWith(parentDocumentId + "/");
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal) throws FileNotFoundException {
        return ParcelFileDescriptor.open(fichier(documentId), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String createDocument(String parentDocumentId, String mimeType, String displayName) throws FileNotFoundException {
        File f = new File(fichier(parentDocumentId), displayName);
        boolean cree;
        try {
            cree = Document.MIME_TYPE_DIR.equals(mimeType) ? f.mkdir() : f.createNewFile();
        } catch (IOException e) {
            cree = false;
        }
        if (!cree) throw new FileNotFoundException("Création impossible : " + f);
        return parentDocumentId + "/" + displayName;
    }

    @Override
    public void deleteDocument(String documentId) throws FileNotFoundException {
        if (!fichier(documentId).delete()) throw new FileNotFoundException("Effacement impossible : " + documentId);
    }
}
