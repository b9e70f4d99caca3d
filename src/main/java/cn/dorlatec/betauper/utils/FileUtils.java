/*
 * Static helpers that create, delete, copy and move files and directory trees on the local file
 * system using java.io.File and byte streams. Deleting and copying a directory both walk the tree
 * recursively. A move is a copy followed by a delete of the source, so the source is removed only
 * after the whole copy has returned without throwing.
 */
package cn.dorlatec.betauper.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

public class FileUtils {

    public static void mkFile(String path, boolean isForce) throws Exception {
        File file = new File(path);
        // Parent directories are made first so that createNewFile does not fail on a missing path.
        // createNewFile leaves an existing file untouched.
        file.getParentFile().mkdirs();
        file.createNewFile();
    }

    public static boolean mkDir(String pathname) {
        // File.mkdirs returns true only when it created something, so an existing directory gives
        // false.
        return new File(pathname).mkdirs();
    }

    public static boolean delFile(String source) {
        File file = new File(source);
        return file.delete();
    }

    /**
     * With recursive false this is a single File.delete, which removes only a file or an empty
     * directory.
     */
    public static boolean delDir(String dirPath, boolean recursive) {
        if (recursive) {
            File file = new File(dirPath);
            if (file.isFile()) {
                return file.delete();
            } else if (file.isDirectory()) {
                if (file.listFiles().length == 0) {
                    return file.delete();
                } else {
                    // Deletion is depth first: each subdirectory is emptied by the recursive call
                    // before its own delete. The child results are not checked, so the return
                    // value shows only whether the top directory itself was removed.
                    int childCount = file.listFiles().length;
                    File[] children = file.listFiles();
                    for (int i = 0; i < childCount; i++) {
                        if (children[i].isDirectory()) {
                            delDir(children[i].getAbsolutePath(), true);
                        }
                        children[i].delete();
                    }
                    return file.delete();
                }
            }
            // Reached when the path is neither a file nor a directory, for example when it does
            // not exist.
            return false;
        } else {
            return delFile(dirPath);
        }
    }

    /**
     * With isDir true the whole tree under source is copied into target. With false, source is a
     * single file copied to the exact path target.
     */
    public static void copy(String source, String target, boolean isDir) throws Exception {
        if (isDir) {
            new File(target).mkdirs();
            File dir = new File(source);
            String[] fileList = dir.list();
            File tempFile;
            for (int i = 0; i < fileList.length; i++) {
                // The check avoids a doubled separator when a child path is built: source "a/"
                // with child "b" gives "a/b".
                if (source.endsWith(File.separator)) {
                    tempFile = new File(source + fileList[i]);
                } else {
                    tempFile = new File(source + File.separator + fileList[i]);
                }
                if (tempFile.isFile()) {
                    FileInputStream input = new FileInputStream(tempFile);
                    // FileOutputStream truncates any existing file at the target, so files already
                    // there are overwritten.
                    FileOutputStream output = new FileOutputStream(target + "/" +
                            tempFile.getName());
                    byte[] b = new byte[1024];
                    int len;
                    // read returns up to 1024 bytes and only len bytes are written, so the last
                    // partial buffer adds no padding.
                    while ((len = input.read(b)) != -1) {
                        output.write(b, 0, len);
                    }
                    output.flush();
                    output.close();
                    input.close();
                }
                if (tempFile.isDirectory()) {// 如果是子文件夹
                    copy(source + "/" + fileList[i], target + "/" + fileList[i], true);
                }
            }
        } else {
            int byteread = 0;
            File oldfile = new File(source);
            // A missing source file makes this branch do nothing and throw nothing.
            if (oldfile.exists()) {
                InputStream inStream = new FileInputStream(source); // 读入原文件
                File file = new File(target);
                file.getParentFile().mkdirs();
                file.createNewFile();
                FileOutputStream fs = new FileOutputStream(file);
                byte[] buffer = new byte[1024];
                while ((byteread = inStream.read(buffer)) != -1) {
                    fs.write(buffer, 0, byteread);
                }
                inStream.close();
                fs.close();
            }
        }
    }

    /**
     * An exception from copy propagates before any delete runs. Otherwise the result is whatever
     * the delete of the source returns.
     */
    public static boolean move(String source, String target, boolean isDir) throws Exception {
        copy(source, target, isDir);
        if (isDir) {
            return delDir(source, true);
        } else {
            return delFile(source);
        }
    }
}
