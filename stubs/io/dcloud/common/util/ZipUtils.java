package io.dcloud.common.util;

import java.io.File;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;

/**
 * Stand-in for the uni-app runtime's unzip helper (the runtime cannot be had here), on zip4j.
 */
public class ZipUtils {

    public static void upZipFile(File zipFile, String folderPath) throws ZipException {
        new ZipFile(zipFile).extractAll(folderPath);
    }
}
