package com.evlaria.ble.obfuscated;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class FileUtils {
    public static boolean writeToFile(String content, File file) {
        try {
            // Replaces the file's contents and creates the file if it is absent; any IOException
            // gives false.
            Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns null when the file cannot be read.
     */
    public static String readFromFile(File file) {
        try {
            // Bytes are decoded as UTF-8, the encoding writeToFile uses.
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }
}
