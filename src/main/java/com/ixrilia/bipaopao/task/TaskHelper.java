/*
 * Static helpers behind the page's native actions: the clipboard, saving an image to the gallery,
 * leaving the app, opening a browser or a file chooser, reading contacts and building third-party
 * login data. They keep no state and work on the Context or Activity they are given. The chooser's
 * answer returns to that activity's onActivityResult under FILE_CHOOSER_REQUEST_CODE.
 */
package com.ixrilia.bipaopao.task;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TaskHelper {
    /** The request the file chooser answers; BaseWebActivity hands its file to the page. */
    public static final int FILE_CHOOSER_REQUEST_CODE = 13;

    /**
     * The clip's label is always "text", and the new clip replaces whatever the clipboard held.
     */
    public static void xViewCopyTextToClipboard(Context context, String text) {
        ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("text", text));
    }

    /** Puts the downloaded image into the gallery with the text as its title and description. */
    public static void xViewSaveImageToGallery(Context context, String text, String path) {
        // The file is decoded in full into a bitmap in memory before being stored.
        MediaStore.Images.Media.insertImage(context.getContentResolver(), BitmapFactory.decodeFile(path), text, text);
    }

    /** type "1" closes the app's page; any other type sends the app to the background. */
    public static void xViewExitApp(Activity activity, String type) {
        // Null or any value other than "1" moves the task back instead. finish ends only the
        // calling activity, and moveTaskToBack(true) works even when that activity is not the
        // task's root.
        if ("1".equals(type)) {
            activity.finish();
        } else {
            activity.moveTaskToBack(true);
        }
    }

    public static void xViewJumpToBrowser(Activity activity, String url) {
        // The url's scheme picks the app that opens it; if no app handles it, startActivity throws
        // ActivityNotFoundException.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static void xViewChooserFileType(Activity activity, String acceptType, boolean multiple) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType(TextUtils.isEmpty(acceptType) ? "*/*" : acceptType)
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple);
        // The chooser title is null, so the system's default title is shown.
        activity.startActivityForResult(Intent.createChooser(intent, null), FILE_CHOOSER_REQUEST_CODE);
    }

    /** Each contact's "name" and "phone". */
    public static List<Map<String, String>> xViewGetAddressBook(Context context) {
        List<Map<String, String>> contacts = new ArrayList<>();
        // The Phone table has one row per number, so a contact with two numbers appears twice
        // under the same name. try-with-resources closes the cursor.
        try (Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER},
                null, null, null)) {
            while (cursor.moveToNext()) {
                Map<String, String> contact = new HashMap<>();
                // Indexes 0 and 1 follow the projection order: the name, then the number.
                contact.put("name", cursor.getString(0));
                contact.put("phone", cursor.getString(1));
                contacts.add(contact);
            }
        }
        return contacts;
    }

    /** The platform's login data with the login type added, as one JSON text. */
    public static String unifiedThirdLogin(String type, Map<String, String> map, JSONObject data) throws JSONException {
        // data is copied by parsing its text, so the caller's object is left unchanged. "type"
        // overwrites any key of that name, so {"id":"1"} with type "wx" gives
        // {"id":"1","type":"wx"}.
        return new JSONObject(data.toString()).put("type", type).toString();
    }
}
