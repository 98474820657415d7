package com.evlaria.link.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.evlaria.link.utils.CryptoUtils;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.nio.charset.StandardCharsets;

/** A firmware file is fetched into the app's files under its version, checked and announced. */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    /**
     * Deleted when the JVM exits. US-ASCII keeps the file's bytes equal to the string handed to
     * CryptoUtils.md5.
     */
    private File source(String text) throws Exception {
        File file = File.createTempFile("firmware", ".bin");
        file.deleteOnExit();
        FileUtils.writeStringToFile(file, text, StandardCharsets.US_ASCII);
        return file;
    }

    @Test
    public void aMatchingFileIsKeptAndAnnounced() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File source = source("firmware");
        FileDownloader downloader = new FileDownloader(app);

        // doInBackground and onPostExecute are called directly on the test thread, not through
        // execute(), so both run before the asserts. The arguments are source URL, expected
        // checksum, device model and target file name.
        assertTrue(downloader.doInBackground(source.toURI().toString(), CryptoUtils.md5("firmware"), "FL.2.1", "FL2.2.8r.bin"));
        downloader.onPostExecute(true);

        assertEquals("firmware", FileUtils.readFileToString(new File(app.getFilesDir(), "FL2.2.8r.bin"), StandardCharsets.US_ASCII));
        // Taking index 0 relies on nothing else having been broadcast in this test.
        Intent sent = Shadows.shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("com.evlaria.link.update_fw", sent.getAction());
        assertEquals("FL.2.1", sent.getStringExtra("device_model"));
        assertEquals("FL2.2.8r.bin", sent.getStringExtra("firmware_version"));
    }

    @Test
    public void aFileWithTheWrongChecksumIsDeletedAndNotAnnounced() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FileDownloader downloader = new FileDownloader(app);

        // The content "broken" is checked against the checksum of "firmware", so the check must
        // fail.
        assertFalse(downloader.doInBackground(source("broken").toURI().toString(), CryptoUtils.md5("firmware"), "FL.2.1", "FL2.2.9r.bin"));
        // With false, onPostExecute must broadcast nothing.
        downloader.onPostExecute(false);

        assertFalse(new File(app.getFilesDir(), "FL2.2.9r.bin").exists());
        assertTrue(Shadows.shadowOf(app).getBroadcastIntents().isEmpty());
    }
}
