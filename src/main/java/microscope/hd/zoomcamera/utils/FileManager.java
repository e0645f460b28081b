/*
 * Keeps one lazily created, process-wide list of media file paths. initPhotosPaths rebuilds the
 * list from a named folder under the public Pictures directory, creating the folder if needed.
 * addPhoto and addVideo append newly captured files, so the most recent is last. Positions passed
 * to getPath, getUriForPosition and deleteFile index this list, and deleteFile removes only the
 * list entry, not the file on disk.
 */
package microscope.hd.zoomcamera.utils;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;

import microscope.hd.zoomcamera.NVApplication;
import microscope.hd.zoomcamera.R;

public class FileManager {
    private static FileManager instance;

    private ArrayList<String> arrFiles = new ArrayList<String>();

    public static FileManager getInstance() {
        if (instance == null) {
            instance = new FileManager();
        }

        return instance;
    }

    public String getFilesPath() {
        return NVApplication.getContext().getApplicationContext().getFilesDir().toString();
    }

    public static String createFileNameFromUrl(String url) {
        if (url == null) {
            return "";
        }

        return url.replaceAll("[^a-zA-Z0-9]", "");
    }

    public void initPhotosPaths() {
        arrFiles.clear(); // if previously was filled.

        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), NVApplication.getContext().getString(R.string.folder_name));
        if (!folder.exists()) {
            folder.mkdirs();
        }

        // listFiles returns null when the folder cannot be read, so the list then stays empty.
        // Entries keep the order the file system returns.
        File[] arrFolderFiles = folder.listFiles();

        if (arrFolderFiles != null) {
            for (File file : arrFolderFiles) {
                arrFiles.add(file.getAbsolutePath());
            }
        }
    }

    public void addPhoto(File file) {
        Log.d("Velmora", "uri = " + file.toString());
        arrFiles.add(file.toString());
    }

    public void addVideo(File file) {
        Log.d("Velmora", "uri = " + file.getAbsolutePath());
        arrFiles.add(file.getAbsolutePath());
    }

    public void deleteFile(int index) {
        arrFiles.remove(index);
    }

    public String getLastPhotoUri() {
        return getUriForPosition(arrFiles.size() - 1);
    }

    /**
     * Returns null only for an empty list; any other position must be in range or get throws.
     */
    public String getUriForPosition(int position) {
        if (arrFiles.isEmpty()) {
            return null;
        }
        return "file:///" + arrFiles.get(position);
    }

    public String getPath(int position) {
        if (arrFiles.isEmpty()) {
            return null;
        }

        return arrFiles.get(position);
    }

    /**
     * Matches the path suffix exactly as written, without a dot, so the check is case-sensitive.
     */
    public static boolean isPhoto(String filePath) {
        return (filePath.endsWith("jpg") || filePath.endsWith("png") || filePath.endsWith("jpeg"));
    }

    public int getFilesCount() {
        return arrFiles.size();
    }
}
