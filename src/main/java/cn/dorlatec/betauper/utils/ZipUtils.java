/*
 * Wraps zip4j to extract archives and to build them from a file or folder, with optional password
 * protection. The public unzip and zip overloads only fill in defaults and funnel into one private
 * unzip and one four-argument zip. zip works out its output path through
 * buildDestinationZipFilePath, which creates the target folder first. unzip reports failures as
 * ZipException, while zip returns null when adding the content fails.
 */
package cn.dorlatec.betauper.utils;

import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

public class ZipUtils {

    /**
     * 压缩文件解压
     *
     * @param zipFilePath 待解压文件路径
     * @param destPath    解压目录路径
     * @param password    若文件有密码，则传入正确密码；否则传 null
     * @return 解压出的文件列表（不含文件夹）
     */
    public static File[] unzip(String zipFilePath, String destPath, String password) throws
            ZipException {
        return unzip(new File(zipFilePath), destPath, password);
    }

    /**
     * 压缩文件解压，文件默认存放在压缩文件所在目录下
     *
     * @param password 若文件有密码，则传入正确密码；否则传 null
     * @return 解压出的文件列表（不含文件夹）
     */
    public static File[] unzip(String zipFilePath, String password) throws ZipException {
        File zipFile = new File(zipFilePath);
        // Needs a path that has a directory part, because getParentFile() is used directly; the
        // archive is then extracted beside itself.
        return unzip(zipFile, zipFile.getParentFile().getAbsolutePath(), password);
    }

    /**
     * 压缩文件解压
     *
     * @param zipFile  待解压文件
     * @param destPath 解压目录路径
     * @param password 若文件有密码，则传入正确密码；否则传 null
     * @return 解压出的文件列表（不含文件夹）
     */
    private static File[] unzip(File zipFile, String destPath, String password) throws ZipException {
        // The validity check runs before any folder is created, so a damaged archive leaves the
        // destination untouched.
        ZipFile zFile = new ZipFile(zipFile);
        // 压缩文件不合法, 可能被损坏
        if (!zFile.isValidZipFile()) {
            throw new ZipException("压缩文件不合法,可能被损坏.");
        }
        File destDir = new File(destPath);
        if (!destDir.exists()) {
            // mkdir creates only the last path element, so the destination's parent must already
            // exist for it to succeed.
            destDir.mkdir();
        }
        // 设置压缩文件解压密码
        if (zFile.isEncrypted()) {
            // An encrypted archive with a null or empty password fails here rather than during
            // extraction.
            if (TextUtils.isEmpty(password)) {
                throw new ZipException("压缩文件已加密，请传入密码");
            }
            zFile.setPassword(password.toCharArray());
        }
        // 解压文件到指定路径
        zFile.extractAll(destPath);

        List<FileHeader> fileHeaders = zFile.getFileHeaders();
        List<File> extractedFileList = new ArrayList<>();
        // Paths are built from the archive's own entry names joined under destDir and are not
        // checked on disk; the entry www/index.html becomes destDir/www/index.html, and folder
        // entries are left out.
        for (FileHeader fileHeader : fileHeaders) {
            if (!fileHeader.isDirectory()) {
                extractedFileList.add(new File(destDir,
                        fileHeader.getFileName()));
            }
        }
        File[] extractedFiles = new File[extractedFileList.size()];
        extractedFileList.toArray(extractedFiles);
        return extractedFiles;
    }

    /**
     * 压缩文件
     *
     * @param srcPath 待压缩的文件路径，可以为文件夹或者文件。
     * @return 压缩包的路径
     * 若成功生成压缩包，则返回相应的路径字符串，否则返回 null
     */
    public static String zip(String srcPath) {
        return zip(srcPath, null);
    }

    /**
     * 压缩文件
     *
     * @param srcPath  待压缩的文件路径，可以为文件夹或者文件。
     * @param password 压缩文件加密密码，无密码可传 null
     * @return 压缩包的路径
     * 若成功生成压缩包，则返回相应的路径字符串，否则返回 null
     */
    public static String zip(String srcPath, String password) {
        return zip(srcPath, null, password);
    }

    /**
     * 压缩文件
     *
     * @param srcPath  待压缩的文件路径，可以为文件夹或者文件。
     * @param destPath 压缩文件存放路径
     * @param password 压缩文件加密密码，无密码可传 null
     * @return 压缩包的路径，若成功生成压缩包，则返回相应的路径字符串，否则返回 null
     */
    public static String zip(String srcPath, String destPath, String password) {
        // This default keeps a source folder itself as the top entry of the archive.
        return zip(srcPath, destPath, true, password);
    }

    /**
     * 压缩文件
     *
     * @param srcPath          待压缩的文件路径，可以为文件夹或者文件。
     * @param destPath         压缩文件存放路径
     * @param isIncludeRootDir 待压缩的文件路径为文件夹时，是否将该文件夹本身加入压缩包
     * @param password         压缩文件加密密码，无密码可传 null
     * @return 压缩包的路径，若成功生成压缩包，则返回相应的路径字符串，否则返回 null
     */
    public static String zip(String srcPath, String destPath, boolean isIncludeRootDir,
                             String password) {
        File srcFile = new File(srcPath);
        String zipFilePath = buildDestinationZipFilePath(srcFile, destPath);

        ZipParameters parameters = new ZipParameters();
        ZipFile zipFile;
        // A non-empty password turns on AES encryption for every added entry; a null or empty one
        // gives a plain archive.
        if (!TextUtils.isEmpty(password)) {
            // 压缩文件设置密码
            parameters.setEncryptFiles(true);
            parameters.setEncryptionMethod(EncryptionMethod.AES);
            zipFile = new ZipFile(zipFilePath, password.toCharArray());
        } else {
            zipFile = new ZipFile(zipFilePath);
        }

        try {
            if (srcFile.isDirectory()) {
                // 不含根目录时仅添加文件夹下的内容（含子文件夹），不包含文件夹本身
                parameters.setIncludeRootFolder(isIncludeRootDir);
                zipFile.addFolder(srcFile, parameters);
            } else {
                zipFile.addFile(srcFile, parameters);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Failures while adding content return null instead of a path.
            return null;
        }
        return zipFilePath;
    }

    /**
     * 解析压缩文件保存路径
     *
     * @param srcFile  待压缩的文件
     * @param destPath 目标存放路径
     * @return 压缩文件保存路径
     */
    private static String buildDestinationZipFilePath(File srcFile, String destPath) {
        String filePath;
        // Example without destPath: /a/b/log.txt gives /a/b/log.zip, the folder /a/b/dir gives
        // /a/b/dir.zip, and archive.tar.gz loses only its last extension to give archive.tar.zip.
        if (TextUtils.isEmpty(destPath)) {
            // 如果压缩文件存放路径为空，则 zip 压缩文件默认保存到与待压缩文件相同的目录
            if (srcFile.isDirectory()) {
                filePath = srcFile.getParent() + File.separator + srcFile.getName() + ".zip";
            } else {
                int dotIndex = srcFile.getName().lastIndexOf(".");
                String fileName = dotIndex < 0 ? srcFile.getName() : srcFile.getName().substring(0, dotIndex);
                filePath = srcFile.getParent() + File.separator + fileName + ".zip";
            }
        } else {
            // 存放路径为目录时，以待压缩文件名（不加后缀）命名压缩文件
            createDestDirectoryIfNecessary(destPath);
            // A destPath ending in the separator is a folder and gets the source name plus .zip,
            // so /out/ with log.txt gives /out/log.zip; any other destPath, such as /out/x.zip, is
            // taken as the full archive file name.
            if (destPath.endsWith(File.separator)) {
                String fileName = "";
                if (srcFile.isDirectory()) {
                    fileName = srcFile.getName();
                } else {
                    int dotIndex = srcFile.getName().lastIndexOf(".");
                    fileName = dotIndex < 0 ? srcFile.getName() : srcFile.getName().substring(0, dotIndex);
                }
                filePath = destPath + fileName + ".zip";
            } else {
                filePath = destPath;
            }
        }
        return filePath;
    }

    /**
     * 用于创建文件的路径，根据文件的绝对路径，若文件所在文件夹不存在
     * 则会根据绝对路径创建文件夹
     *
     * @param destinationPath 待创建的文件绝对路径
     */
    private static void createDestDirectoryIfNecessary(String destinationPath) {
        File destinationPathFile;
        // 解析 destinationPathFile
        if (!destinationPath.endsWith(File.separator)) {
            int separatorIndex = destinationPath.lastIndexOf(File.separator);
            if (separatorIndex < 0) {
                // 路径不含目录部分，无需创建
                return;
            }
            destinationPathFile = new File(
                    destinationPath.substring(0, separatorIndex));
        } else {
            destinationPathFile = new File(destinationPath);
        }
        if (!destinationPathFile.exists()) {
            destinationPathFile.mkdirs();
        }
    }
}
