/*
 * Stores a small key-value map in a file named MyApplication.audioFileName inside the public
 * Documents or Downloads directory, and saves bitmaps under DCIM. writeKeyValueFile turns each
 * entry into "key=value", encodes it with StringHashUtils and writes one line per entry.
 * _readKeyValueFile reads the lines back, decodes each one and splits it at the first "=". The
 * read and write helpers for Documents and Downloads only choose the directory. saveImage writes a
 * file directly and asks the media scanner to index it, except on Android 10, where it inserts
 * through MediaStore instead.
 */
package hk.braderix.m6.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import hk.braderix.m6.app.MyApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public abstract class StorageUtils {

    /**
     * Returns an empty map, never null, when the file is missing or unreadable.
     */
    private static Map<String, String> _readKeyValueFile(File dest) {
        Map<String, String> result = new HashMap<>();
        File f = new File(dest, MyApplication.audioFileName);
        if (f.exists()) {
            String content = _readTextFile(f);
            if (StringUtils.isNotBlank(content)) {
                // Splitting on "\n" covers the newline _readTextFile adds after every line and the
                // one _writeTextFile adds at the end; lines that decode to blank text are skipped
                // below.
                for (String line: CollectionUtils.splitToList(content, "\n")) {
                    String s = StringHashUtils.decode(line);
                    if (StringUtils.isNotBlank(s)) {
                        // 判斷是否有等號
                        int index = s.indexOf("=");
                        // 唔存在，跳過
                        if (index < 0) {
                            continue;
                        }
                        // Splitting at the first "=" lets values contain "=" but not keys, so
                        // "a=b=c" gives key "a" and value "b=c"; a repeated key keeps its last
                        // value.
                        String key = s.substring(0, index);
                        String value = s.substring(index+1);
                        result.put(key, value);
                    }
                }
            }
        }
        return result;
    }

    private static String _readTextFile(File f) {
        // Returns null for a missing file or any read error, which _readKeyValueFile treats as
        // blank content.
        if (!f.exists()) {
            return null;
        }
        String content = null;
        FileReader fReader = null;
        BufferedReader bReader = null;
        try {
            fReader = new FileReader(f);
            bReader = new BufferedReader(fReader);
            StringBuffer sb = new StringBuffer();
            String line = null;
            while ((line = bReader.readLine()) != null) {
                // Every line, including the last, gets a trailing "\n", so a file holding "x"
                // reads as "x\n".
                sb.append(line+"\n");
            }
            content = sb.toString();
        } catch (Exception ex) {
            Logger.logException("_readTextFile error", ex);
        } finally {
            // The readers are closed in the finally block, with close errors ignored, so a failed
            // read does not leave the file open.
            if (bReader != null) {
                try {
                    bReader.close();
                } catch (Exception ex) {
                }
            }
            if (fReader != null) {
                try {
                    fReader.close();
                } catch (Exception ex) {
                }
            }
        }
        return content;
    }

    /**
     * The file is overwritten, not merged, so keys left out of data are lost from it; entries are
     * written in the map's iteration order.
     */
    public static boolean writeKeyValueFile(File dest, Map<String, String> data) {
        Set<String> ks = data.keySet();
        List<String> ls = new ArrayList<>();
        for (String k: ks) {
            String s = k + "=" + data.get(k);
            // Each whole "key=value" line is encoded, so the "=" separator is found only after
            // decoding on read.
            s = StringHashUtils.encode(s);
            ls.add(s);
        }
        String content = CollectionUtils.joinWithSeparator(ls, "\n");
        return _writeTextFile(new File(dest, MyApplication.audioFileName), content);
    }

    private static boolean _writeTextFile(File f, String content) {
        boolean success = false;
        File dir = f.getParentFile();
        // Creates missing parent directories first so the FileWriter can open the file.
        if (!dir.exists()) {
            dir.mkdirs();
        }
        FileWriter fWriter = null;
        try {
            // The false argument means overwrite; the method returns false if writing throws.
            fWriter = new FileWriter(f, false);
            fWriter.write(content+"\n");
            fWriter.flush();
            success = true;
        } catch (Exception ex) {
            Logger.logException("_writeTextFile error", ex);
        } finally {
            if (fWriter != null) {
                try {
                    fWriter.close();
                } catch (Exception ex) {
                }
            }
        }
        return success;
    }

    public static File getDocumentsDir() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
    }

    public static File getDownloadsDir() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }

    public static boolean hasDocumentsFile() {
        File f = new File(getDocumentsDir(), MyApplication.audioFileName);
        return f.exists();
    }

    public static boolean hasDownloadsFile() {
        File f = new File(getDownloadsDir(), MyApplication.audioFileName);
        return f.exists();
    }

    public static boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        // Read-only media counts as readable here but not in isExternalStorageMounted, where
        // MEDIA_MOUNTED means read and write access.
        if (Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }
        return false;
    }

    public static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    public static Map<String, String> readDocumentsMap() {
        return _readKeyValueFile(getDocumentsDir());
    }

    public static Map<String, String> readDownloadsMap() {
        return _readKeyValueFile(getDownloadsDir());
    }

    // saves to DCIM / path / fileName
    public static String saveImage(Context context, String path, String fileName, Bitmap finalBitmap) {
        // Only API 29 takes the MediaStore route; both older and newer versions write through the
        // File API under DCIM.
        if(Build.VERSION.SDK_INT == Build.VERSION_CODES.Q){
            return saveImageAndroid10(context, path, fileName, finalBitmap);
        }else {
            String savedImagePath = null;
            try {
                String dirPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/" + path;
                File storageDir = new File(dirPath);
                if (!storageDir.exists()) {
                    storageDir.mkdirs();
                }
                // Save image to gallery
                File imageFile = new File(storageDir, fileName);
                //如果存在將存在路徑傳回給client side
                if (imageFile.exists()) {
                    savedImagePath = imageFile.getPath();
                    Logger.logDebug("image file existed " + savedImagePath);
                    return savedImagePath;
                }
                try (FileOutputStream fos = new FileOutputStream(imageFile)) {
                    // Only a ".png" or ".PNG" ending selects PNG; any other name, such as
                    // "photo.Png", is written as JPEG at quality 100.
                    if (fileName.endsWith(".png") || fileName.endsWith(".PNG")) {
                        finalBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    } else {
                        finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    }
                    fos.flush();
                }

                // Tell the media Scanner about the new file so that it is immediately available to the user.
                MediaScannerConnection.scanFile(context, new String[]{imageFile.getAbsolutePath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                    }
                });
                return imageFile.getPath();
            } catch (Exception e) {
                Logger.logException("saveImage error", e);
            }
            return savedImagePath;
        }
    }


    public static String saveImageAndroid10(Context context, String path, String fileName, Bitmap finalBitmap) {
        try {
            ContentResolver resolver = context.getContentResolver();
            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);

            if (fileName.endsWith(".png") || fileName.endsWith(".PNG")) {
                contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
            }else{
                contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpg");
            }

            // RELATIVE_PATH places the entry under DCIM/path without any direct file access.
            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM+"/"+path);
            Uri imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
            try (OutputStream outputStream = resolver.openOutputStream(imageUri)) {
                if (fileName.endsWith(".png") || fileName.endsWith(".PNG")) {
                    finalBitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                }else{
                    finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                }
                outputStream.flush();
            }
            // Returns the path part of the content URI, not a file system path as saveImage does;
            // any exception gives null.
            return imageUri.getPath();
        } catch (Exception e) {
            Logger.logException("saveImageAndroid_10 error", e);
        }
        return null;
    }

    public static boolean writeDocumentsMap(Map<String, String> data) {
        return writeKeyValueFile(getDocumentsDir(), data);
    }

    public static boolean writeDownloadsMap(Map<String, String> data) {
        return writeKeyValueFile(getDownloadsDir(), data);
    }

}
