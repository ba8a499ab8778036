/*
 * Small helpers built on plain java.io. They make folders, delete a folder's contents recursively,
 * copy streams and files, list a folder, and take the file name from a path. copy is the shared
 * step: callers open both streams, and copy closes only the input.
 */
package com.ixrilia.bipaopao.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileUtils {

    public static boolean createOrExistsDir(String dirPath) {
        File dir = new File(dirPath);
        // True if the folder already existed or was made together with its parents. A plain file
        // at the path gives false.
        return dir.isDirectory() || dir.mkdirs();
    }

    /** Deletes everything inside the folder, sub-folders included; true when all went. */
    public static boolean deleteFilesInDir(String dirPath) {
        File[] files = new File(dirPath).listFiles();
        boolean deleted = true;
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    // Sub-folders are emptied first, since File.delete removes a folder only when
                    // it is empty.
                    deleted &= deleteFilesInDir(file.getPath());
                }
                // &= keeps deleting after a failure while remembering it, so one stuck file still
                // makes the result false.
                deleted &= file.delete();
            }
        }
        return deleted;
    }

    public static boolean copyFile(String srcPath, String destPath) {
        try (OutputStream out = new FileOutputStream(destPath)) {
            copy(new FileInputStream(srcPath), out);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /** Writes all of in to out and closes in; out stays open. */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            // read returns -1 at the end. count can be smaller than the buffer, so only that many
            // bytes are written.
            for (int count; (count = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
    }

    /** Null when the folder does not exist. */
    public static List<File> listFilesInDir(String dirPath) {
        File[] files = new File(dirPath).listFiles();
        return files == null ? null : new ArrayList<>(Arrays.asList(files));
    }

    public static boolean isFile(File file) {
        return file != null && file.isFile();
    }

    public static boolean deleteFile(String filePath) {
        return deleteFile(new File(filePath));
    }

    public static boolean deleteFile(File file) {
        return file.delete();
    }

    public static String getFileName(String filePath) {
        // With no slash, lastIndexOf gives -1, so the whole path comes back.
        return filePath.substring(filePath.lastIndexOf('/') + 1);
    }
}
