/*
 * Static helpers for app-private storage and shared values used across the app. Strings are
 * written to and read back from the app's private files, each on a new background thread. The read
 * result reaches the caller only through OnFileReadListener. It also splits a content URI's
 * display name into base name and extension, and checks whether a private file exists. The public
 * static fields are process-wide mutable state, and the nine direction snippets are JavaScript
 * that each set all four arrow keys at once.
 */
package com.norrazo.hpl;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class FileManager {
    public static String temp_png_datas;
    public static String temp_state_datas;
    public static int need_load_card = 1;
    /**
     * Every snippet sends all four arrows, so switching direction also releases any arrow that was
     * held. Going from UP_LEFT_CODE to RIGHT_CODE sends keyup for Up and Left and keydown for
     * Right. This one releases all four.
     */
    public static String NONE_CODE = "sendVirtualKey(\"keyup\", \"ArrowUp\");sendVirtualKey(\"keyup\", \"ArrowRight\");sendVirtualKey(\"keyup\", \"ArrowDown\");sendVirtualKey(\"keyup\", \"ArrowLeft\");";
    public static String UP_CODE = "sendVirtualKey(\"keydown\", \"ArrowUp\");sendVirtualKey(\"keyup\", \"ArrowRight\");sendVirtualKey(\"keyup\", \"ArrowDown\");sendVirtualKey(\"keyup\", \"ArrowLeft\");";
    public static String DOWN_CODE = "sendVirtualKey(\"keyup\", \"ArrowUp\");sendVirtualKey(\"keyup\", \"ArrowRight\");sendVirtualKey(\"keydown\", \"ArrowDown\");sendVirtualKey(\"keyup\", \"ArrowLeft\");";
    public static String LEFT_CODE = "sendVirtualKey(\"keyup\", \"ArrowUp\");sendVirtualKey(\"keyup\", \"ArrowRight\");sendVirtualKey(\"keyup\", \"ArrowDown\");sendVirtualKey(\"keydown\", \"ArrowLeft\");";
    public static String RIGHT_CODE = "sendVirtualKey(\"keyup\", \"ArrowUp\");sendVirtualKey(\"keydown\", \"ArrowRight\");sendVirtualKey(\"keyup\", \"ArrowDown\");sendVirtualKey(\"keyup\", \"ArrowLeft\");";
    /**
     * The diagonal snippets press two adjacent arrows and release the other two.
     */
    public static String UP_LEFT_CODE = "sendVirtualKey(\"keydown\", \"ArrowUp\");sendVirtualKey(\"keyup\", \"ArrowRight\");sendVirtualKey(\"keyup\", \"ArrowDown\");sendVirtualKey(\"keydown\", \"ArrowLeft\");";
    public static String UP_RIGHT_CODE = "sendVirtualKey(\"keydown\", \"ArrowUp\");sendVirtualKey(\"keydown\", \"ArrowRight\");sendVirtualKey(\"keyup\", \"ArrowDown\");sendVirtualKey(\"keyup\", \"ArrowLeft\");";
    public static String DOWN_LEFT_CODE = "sendVirtualKey(\"keyup\", \"ArrowUp\");sendVirtualKey(\"keyup\", \"ArrowRight\");sendVirtualKey(\"keydown\", \"ArrowDown\");sendVirtualKey(\"keydown\", \"ArrowLeft\");";
    public static String DOWN_RIGHT_CODE = "sendVirtualKey(\"keyup\", \"ArrowUp\");sendVirtualKey(\"keydown\", \"ArrowRight\");sendVirtualKey(\"keydown\", \"ArrowDown\");sendVirtualKey(\"keyup\", \"ArrowLeft\");";

    /**
     * Returns before anything is written. Calls run on separate threads with no ordering between
     * them, and failures are only printed. MODE_PRIVATE replaces an existing file's contents
     * rather than appending. getBytes uses the platform default charset.
     */
    public static void writeToFile(String data, String fileNamed, Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try (FileOutputStream fos = context.openFileOutput(fileNamed, Context.MODE_PRIVATE)) {
                    fos.write(data.getBytes());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * readLine strips line terminators, so a file holding "a\nb" is delivered as "ab". The
     * listener is called on the background thread, not the UI thread, so it must post to the UI
     * thread before touching views.
     */
    public static void readFromFile(Context context,String fileNamed,OnFileReadListener onFileReadListener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                StringBuilder data = new StringBuilder();
                try (FileInputStream file = context.openFileInput(fileNamed);
                     BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(file))) {
                    String stringData;
                    while ((stringData = bufferedReader.readLine()) != null) {
                        data.append(stringData);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Sits outside the try, so the listener is called even after a failure such as a
                // missing file. In that case it receives whatever was read so far, possibly "".
                onFileReadListener.onFileRead(data.toString());
            }
        }).start();
    }

    /**
     * Returns {name, extension}, and either element may be null. Only "content" URIs are queried,
     * so any other scheme yields {null, null}. The split is at the last dot: "game.v1.gba" gives
     * {"game.v1", "gba"}. A name without a dot gives {name, null}, and ".sav" gives {"", "sav"}.
     */
    public static String[] extractFileNameAndFormat(Context context, Uri uri) {
        String fileName = null;
        String fileFormat = null;
        if (uri.getScheme().equals("content")) {
            Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int displayNameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                // getColumnIndex returns -1 when the provider has no display-name column, which
                // leaves fileName null.
                if (displayNameIndex >= 0) {
                    fileName = cursor.getString(displayNameIndex);
                }
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        if (fileName != null) {
            int dotIndex = fileName.lastIndexOf('.');
            if (dotIndex >= 0) {
                fileFormat = fileName.substring(dotIndex + 1);
                fileName = fileName.substring(0, dotIndex);
            }
        }
        return new String[]{fileName, fileFormat};
    }

    /**
     * Resolves the argument against the app's private files directory, the same place writeToFile
     * and readFromFile use.
     */
    public static boolean isFileHave(Context context, String dir) {
        return context.getFileStreamPath(dir).exists();
    }

    public static interface OnFileReadListener {
        void onFileRead(String data);
    }
}
