package hu.selnobex.patrolapp.tools;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class FileCleaner {

    public static boolean debug = false;
    private static final String TAG = "CUSTOM_FileCleaner";

    /**
     * This method clears all files under the given directory, including subdirectories, that are older than the given time limit.
     * Directories (if included) are attempted regardless of their age; only empty ones can be deleted.
     *
     * The method returns an ArrayList<String> with the deleted file absolute path.
     *
     * @param ctx           Context, context where the process runs
     * @param basePath      String, absolute filepath of the base directory
     * @param olderThanSec  int, time limit in sec
     * @param includeDirs   boolean, the method include dirs in the delete process or not
     * @param whiteList     String[], absolute filepaths or file names which must remain untouched
     */
    public static ArrayList<String> clearAllFilesOlderThanRecursive(Context ctx, String basePath, int olderThanSec, boolean includeDirs, String[] whiteList) {

        File baseDir = new File(basePath);
        ArrayList<String> filesRemoved = new ArrayList<>();

        // Both storage permissions are required; otherwise nothing is touched and the list comes
        // back empty.
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

            if (baseDir.exists()) {

                // Entries match whole strings only. Bare names are checked in this method alone;
                // the scan checks absolute paths, so a directory listed only by name still has its
                // contents collected.
                List whtlst = Arrays.asList(whiteList);
                if (!whtlst.contains(basePath)) {

                    // Each directory is listed after its contents, so children are deleted first
                    // and an emptied directory can go in the same pass.
                    ArrayList<File> files = getAllFilesInDirRecursive(baseDir, includeDirs, whiteList);

                    if (files != null && files.size() > 0) {

                        Date today = new Date();
                        for (File currFile : files) {

                            if (!whtlst.contains(currFile.getAbsolutePath())) {
                                if (!whtlst.contains(currFile.getName())) {
                                    // For example, a file modified 2 hours ago gives 7200.
                                    int stampDiffSec = (int) ((today.getTime() - currFile.lastModified()) / 1000);
                                    // A file exactly olderThanSec old is kept; only strictly older
                                    // ones go. Directories skip the age check.
                                    if (stampDiffSec <= olderThanSec && !currFile.isDirectory()) {
                                        if (debug) {
                                            Log.e(TAG, "File not old enough: " + currFile.getName() + " " + stampDiffSec + " sec");
                                            LogToFile.write("File not old enough: " + currFile.getName() + " " + stampDiffSec + " sec", "info");
                                        }
                                    } else {
                                        if (currFile.delete()) {
                                            if (debug) {
                                                Log.e(TAG, "File removed: " + currFile.getAbsolutePath());
                                                LogToFile.write("FileCleaner - File removed: " + currFile.getAbsolutePath(), "info");
                                            }
                                            filesRemoved.add(currFile.getAbsolutePath());
                                        } else {
                                            if (debug) Log.e(TAG, "File remove failed: " + currFile.getAbsolutePath());
                                            // Failed directory deletes are usually non-empty
                                            // directories, so they are logged only in debug mode.
                                            if (debug || !currFile.isDirectory()) LogToFile.write("FileCleaner - File remove failed: " + currFile.getAbsolutePath(), "error");
                                        }
                                    }
                                } else if (debug) {
                                    Log.e(TAG, "File on the whitelist: " + currFile.getName());
                                    LogToFile.write("File on the whitelist: " + currFile.getName(), "info");
                                }
                            } else if (debug) {
                                Log.e(TAG, "File path on the whitelist: " + currFile.getAbsolutePath());
                                LogToFile.write("File path on the whitelist: " + currFile.getAbsolutePath(), "info");
                            }
                        }
                    } else if (debug) {
                        Log.e(TAG, "No items found");
                        LogToFile.write("No items found", "info");
                    }
                } else if (debug) {
                    Log.e(TAG, "Base directory on the whitelist: " + baseDir.getAbsolutePath());
                    LogToFile.write("Base directory on the whitelist: " + baseDir.getAbsolutePath(), "info");
                }
            } else if (debug) {
                Log.e(TAG, "Base Directory missing: " + baseDir.getAbsoluteFile());
                LogToFile.write("Base Directory missing: " + baseDir.getAbsoluteFile(), "info");
            }
        } else if (debug) {
            Log.e(TAG, "Permissions not granted");
            LogToFile.write("Permissions not granted", "info");
        }

        return filesRemoved;
    }

    /**
     * This method returns an ArrayList<File> with all files under the given directory. Files only by the default, subdirs can be included too.
     * @param directory     File, the parent directory to scan
     * @param includeDirs   boolean, whenever to include subdirectories in the returning array or not
     * @param whiteList     String[], an array of the absolute filepaths which must remain untouched
     * @return ArrayList<File> - all subfiles in the parent dir, or null if the directory is null or on the whitelist
     */
    private static ArrayList<File> getAllFilesInDirRecursive(File directory, boolean includeDirs, String[] whiteList) {

        ArrayList<File> files = null;
        if (directory != null) {

            List whtlst = Arrays.asList(whiteList);
            if (!whtlst.contains(directory.getAbsolutePath())) {

                if (debug) {
                    Log.e(TAG, "Scanning: " + directory.getAbsolutePath());
                    LogToFile.write("Scanning: " + directory.getAbsolutePath(), "info");
                }
                files = new ArrayList<>();
                // listFiles returns null on an I/O error or for a non-directory; the result is
                // then an empty list.
                File[] fList = directory.listFiles();

                if (fList != null && fList.length > 0) {
                    for (File currFile : fList) {
                        if (!whtlst.contains(currFile.getAbsolutePath())) {
                            if (currFile.isDirectory()) {
                                ArrayList<File> subItems = getAllFilesInDirRecursive(currFile, includeDirs, whiteList);
                                if (subItems != null) files.addAll(subItems);
                                if (includeDirs) files.add(currFile);
                            } else files.add(currFile);
                        } else if (debug) {
                            Log.e(TAG, "Item on the whitelist: " + currFile.getAbsolutePath());
                            LogToFile.write("Item on the whitelist: " + currFile.getAbsolutePath(), "info");
                        }
                    }
                }
            } else if (debug) {
                Log.e(TAG, "Directory on the whitelist: " + directory.getAbsolutePath());
                LogToFile.write("Directory on the whitelist: " + directory.getAbsolutePath(), "info");
            }
        }
        return files;
    }
}
