package io.dcloud.common.adapter.io;

import cn.hutool.core.io.FileUtil;

import java.io.File;

/**
 * Stand-in for the uni-app runtime's file helper (the runtime cannot be had here).
 */
public class DHFile {

    /** Whether the runtime runs an app from its debug base; this stand-in runs release apps only. */
    public static boolean hasFile() {
        return false;
    }

    /** 1 when the file or folder at path was deleted, 0 otherwise. */
    public static int deleteFile(String path) {
        File file = new File(path);
        return file.exists() && FileUtil.del(file) ? 1 : 0;
    }
}
