/*
 * Content observer that, on each MediaStore change, queries the newest image row and fires the
 * callback with 0 when the row's MIME type and file path match the screenshot filters. Folder
 * substrings and MIME types come from comma-separated constructor strings, with defaults when
 * either string is null or empty. A queue of the last five reported display names keeps later
 * changes to a recently reported file from firing again.
 */
package com.tencent.quantum.screenshot;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class ScreenshotContentObserver extends ContentObserver {
    private ScreenshotCallback mGameScreenCaptureCallback;
    private Context mContext;

    private List<String> arrScreencaptureFolders;
    private List<String> arrScreenshotMimeTypes;

    Queue<String> qHasCallbackDisplayNames;

    public ScreenshotContentObserver(Handler handler, Context aContext, ScreenshotCallback callback, String folders, String mimeTypes) {
        super(handler);
        mContext = aContext;
        mGameScreenCaptureCallback = callback;

        // Entries are used exactly as split, without trimming, so "Screenshots, DCIM" keeps a
        // leading space on the second folder.
        if(folders!=null && folders.length()>0)
            arrScreencaptureFolders = Arrays.asList(folders.split(","));
        else
            arrScreencaptureFolders = Arrays.asList("screenshot");

        // Entries are compared with the lowercased MIME type of each row, so an entry containing
        // uppercase letters never matches.
        if(mimeTypes!=null && mimeTypes.length()>0)
            arrScreenshotMimeTypes = Arrays.asList(mimeTypes.split(","));
        else
            arrScreenshotMimeTypes = Arrays.asList("image/png");

        qHasCallbackDisplayNames = new LinkedList<>();
    }

    private boolean isFileInScreenCatpureFolder(String aFilePath)
    {
        boolean bResult = false;
        // The match is a case-insensitive substring test, so "/Pictures/Screenshots/a.png" matches
        // the default "screenshot".
        String strLowerFilePath = aFilePath.toLowerCase();
        for (String item : arrScreencaptureFolders) {
            if (strLowerFilePath.contains(item.toLowerCase()))
            {
                bResult = true;
                break;
            }
        }
        return bResult;
    }

    private boolean isScreenCatpureMimeType(String aMimeType)
    {
        String strLowerMimeType = aMimeType.toLowerCase();
        return arrScreenshotMimeTypes.contains(strLowerMimeType);
    }

    private void onScreenshotTaken(String aFilePath, String aDisplayName)
    {
        Log.d("ScreenshotContentObserver", "onScreenshotTaken:" + aFilePath + ", "+aDisplayName);

        if(mGameScreenCaptureCallback != null)
        {
            mGameScreenCaptureCallback.onScreenCaptured(0);
        }
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        super.onChange(selfChange, uri);
        Cursor cursor = null;
        String mimeType = "";
        String filePath = "";
        String displayName = "";

        if(uri==null)
            return;

        String uriString = uri.toString();

        String[] strings = uriString.split("/");
        if(strings.length>4)
        {
            try {
                // On Android O and later, only the changed URI is queried; earlier versions query
                // the whole image collection, newest DATE_ADDED first.
                ContentResolver cResolver = mContext.getContentResolver();
                // query the last added data, assuming the mimeType and data columns will
                // be included in order to extract only screenshots
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    cursor = cResolver.query(
                            uri,
                            null,
                            null,
                            null,
                            MediaStore.Images.Media.DATE_ADDED + " DESC");
                } else {
                    String sortOrder = String.format(
                            "%s DESC",
                            MediaStore.Images.Media.DATE_ADDED
                    );
                    cursor = cResolver.query(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            null,
                            null,
                            null,
                            sortOrder
                    );
                }

                // A null or empty cursor leaves nothing to check, and the cursor is closed before
                // returning.
                if (cursor == null || !cursor.moveToFirst()) {
                    if (cursor != null) {
                        cursor.close();
                    }
                    return;
                }

                // Any exception thrown while reading these columns or matching them is caught
                // below, which prints it and closes the cursor.
                mimeType = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.MIME_TYPE));
                filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                displayName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));


                if(isScreenCatpureMimeType(mimeType)) {

                    if(isFileInScreenCatpureFolder(filePath))
                    {
                        // At most five names are kept, and adding a sixth drops the oldest; if
                        // names a through f are reported in order, a can fire again afterward.
                        if(!qHasCallbackDisplayNames.contains(displayName))
                        {
                            qHasCallbackDisplayNames.add(displayName);
                            if(qHasCallbackDisplayNames.size()>5)
                            {
                                qHasCallbackDisplayNames.poll();
                            }
                            onScreenshotTaken(filePath, displayName);
                        }
                    }
                }
                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }
}
