package com.ss.union.network;

import android.content.SharedPreferences;

public class EditorCommitter {

    // Writes the edits in the background.
    public static void commit(SharedPreferences.Editor editor) {
        editor.apply();
    }
}
