package com.syririx.chingvideo;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsProvider;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Part of the document provider stand-in: Robolectric's ContentResolver calls the provider's old
 * five-argument query, which DocumentsProvider rejects. This shadow hands it to the Bundle form
 * that DocumentsProvider answers.
 */
@Implements(DocumentsProvider.class)
public class ShadowDossierProvider {
    @RealObject
    DocumentsProvider real;

    @Implementation
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return real.query(uri, projection, (Bundle) null, null);
    }
}
