package com.drasabex.mdtext.data;

import android.net.Uri;

/**
 * Names of the app's content provider and its table of cached practices.
 */
public final class MDTextContract {
    public static final String CONTENT_AUTHORITY = "com.drasabex.mdtext";

    /**
     * Columns, in this order: id_item, titulo, dominio.
     */
    public static final class PracticaEntry {
        public static final String TABLE_NAME = "practica";
        public static final Uri CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY + "/" + TABLE_NAME);
    }
}
