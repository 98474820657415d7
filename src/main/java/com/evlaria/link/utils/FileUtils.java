/*
 * Static helpers for device files: deleting a path, checking a downloaded file against an expected
 * hex MD5 digest, and copying the app database to external storage; readFile is the only instance
 * method and reads the lines of a file named from the current time. The public methods catch I/O
 * errors themselves and signal failure through a return value (false, null or a shorter list) or a
 * log line instead of throwing. The external storage root is read once, when the class is
 * initialised, and the log directory derived from it is kept in a constant.
 */
package com.evlaria.link.utils;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

public class FileUtils
{
    private static final String TAG = FileUtils.class.getSimpleName();

    /**
     * Computed once at class load and ends with a slash, so names appended to it become direct
     * children of the storage root.
     */
    private static final String SDCARD_ROOT = Environment.getExternalStorageDirectory()
            .getAbsolutePath() + "/";

    private static final String LOG_DIR = SDCARD_ROOT + "logs";
    /**
     * Format pattern whose %s receives a value in readFile; the resulting name has no directory
     * part.
     */
    private static final String FILENAME = "logs_%s";

    /**
     * This method reads a log file and return an array list containing each line in an array item
     *
     * @return The return object is an array list that will contain each line of the log file
     */
    public List<String> readFile()
    {
        List<String> data = new ArrayList<>();

        // The name comes from the current time in milliseconds, e.g. 1000 gives "logs_1000", and
        // having no path it is resolved against the process's working directory.
        long time = System.currentTimeMillis();
        final String fileName = String.format(FILENAME, String.valueOf(time));

        BufferedReader br = null;
        String line = null;

        try
        {
            br = new BufferedReader(new FileReader(fileName));
            // Lines are added in file order without their terminators; if reading fails partway
            // the lines read so far are still returned, and if the file cannot be opened the list
            // is empty.
            while((line = br.readLine()) != null)
            {
                data.add(line);
            }
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            // Close the BufferedReader
            try
            {
                // br stays null when the FileReader constructor throws, so this guard keeps close
                // from being called on null.
                if(br != null)
                {
                    br.close();
                }
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
        }

        return data;
    }

    public static void deleteFile(String fullFilePath){
        try{
            Log.d(TAG, "Deleting file " + fullFilePath);
            File file = new File(fullFilePath);
            // A path that does not exist is skipped quietly, and any exception raised while
            // handling the File is logged, not thrown.
            if(file.exists()) {
                file.delete();
            }
        }catch(Exception e){
            Log.e(TAG, "Error inside " + TAG + ".deleteFile - e="+e);
        }
    }

    public static boolean verifyDownloadFile(String fullFilePath, String checksum){
        boolean result = false;
        InputStream inputstream = null;
        try{
            // Any failure, such as an unavailable algorithm, a missing file, a read error or a
            // null checksum, lands in the catch and leaves result false.
            MessageDigest md5Digest = MessageDigest.getInstance("MD5");
            inputstream = new FileInputStream(fullFilePath);
            byte[] bufferBytes = new byte[2014];
            int byteCount;
            // read returns -1 only at end of stream, and only the bytes actually read in each pass
            // are fed to the digest.
            while ((byteCount = inputstream.read(bufferBytes)) != -1)
            {
                if (byteCount > 0) {
                    md5Digest.update(bufferBytes, 0, byteCount);
                }
            }

            byte[] checksumBytes = md5Digest.digest(); //this is the md5 checksum
            String calchecksum = bytesToString(checksumBytes);
            // The expected value is lowercased because bytesToString always yields lowercase hex,
            // so the caller's string may be in either case.
            result = checksum.toLowerCase().equals(calchecksum);
        }
        catch(Exception e){
            Log.e(TAG, "Error inside " + TAG + ".verifyDownloadFile - e="+e);
        }
        finally {
            if (inputstream != null) {
                try {
                    inputstream.close();
                } catch (IOException e) {
                    Log.e(TAG, "Error inside " + TAG + ".verifyDownloadFile - e="+e);
                }
            }
        }
        return result;
    }

    private static String bytesToString(byte[] values){
        String result = "";
        for (int i = 0; i < values.length; i++) {
            // Adding 0x100 forces a three-digit hex string whose first digit is dropped, which
            // keeps leading zeros: byte 0x0a gives 10+256=266, "10a", then "0a"; byte -1 masks to
            // 255, gives 511, "1ff", then "ff".
            result += Integer.toString( ( values[i] & 0xff ) + 0x100, 16).substring( 1 );
        }
        return result.toLowerCase();
    }

    public static File exportDB() {
        File sd = Environment.getExternalStorageDirectory();
        File data = Environment.getDataDirectory();
        FileChannel source = null;
        FileChannel destination = null;

        String currentDBPath = "/data/com.evlaria.link.staging/databases/buttonlink.db";
        String exportDBPath = "buttonlink.db";

        // The source is the database file at currentDBPath under the system data directory; the
        // copy is written to the external storage root under the same file name.
        File currentDB = new File(data, currentDBPath);
        File exportedDB = new File(sd, exportDBPath);
        try {
            source = new FileInputStream(currentDB).getChannel();
            destination = new FileOutputStream(exportedDB).getChannel();
            // Copies source.size() bytes into the destination from position 0, and
            // FileOutputStream has just truncated that file, so an earlier export is replaced.
            destination.transferFrom(source, 0, source.size());
            source.close();
            destination.close();
        } catch (IOException exception) {
            Log.d(TAG, "Error when export DB " + exception);
            // Callers get null when opening or copying fails and the exported File otherwise.
            exportedDB = null;
        }
        return exportedDB;
    }
}
