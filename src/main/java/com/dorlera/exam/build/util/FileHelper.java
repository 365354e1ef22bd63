package com.dorlera.exam.build.util;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public final class FileHelper {

    private FileHelper() {
    }

    /**
     * Copies the source tree into destination, making folders as needed and keeping modification
     * times. With smart true, a file is copied only when it is missing from destination or differs
     * in length or modification time.
     */
    public static void synchronize(File source, File destination, boolean smart) throws IOException {
        if (source.isDirectory()) {
            FileUtils.forceMkdir(destination);
            for (String name : source.list()) {
                synchronize(new File(source, name), new File(destination, name), smart);
            }
        } else if (!smart || !destination.exists() || destination.length() != source.length()
                || destination.lastModified() != source.lastModified()) {
            FileUtils.copyFile(source, destination, true);
        }
    }
}
