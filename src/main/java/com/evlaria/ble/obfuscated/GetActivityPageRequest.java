package com.evlaria.ble.obfuscated;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reads one activity page file (handle 0x0101 + page index) whole. The file's own header gives
 * its format (u16 at offset 2) and its base timestamp (u32 at offset 8).
 */
public class GetActivityPageRequest extends FileTransferCommand {
    private ActivityPageResponse pageResponse;
    private final ByteArrayOutputStream fileData = new ByteArrayOutputStream();

    public static class ActivityPageResponse extends CommandResult {
        public int fileFormat;
        public long timestamp;
        public byte[] activityData;
        public byte[] rawData;
    }

    @Override
    public String getName() {
        return "fileGetActivityPage";
    }

    @Override
    public int getTimeout() {
        // 20 seconds covers the whole page: the header and every data notification.
        return 20000;
    }

    @Override
    public CommandResult getResult() {
        return pageResponse;
    }

    public ActivityPageResponse getActivityPageResponse() {
        return pageResponse;
    }

    /**
     * Asks from offset 0 for length 0xFFFFFFFF, that is the whole file.
     */
    public void setPageHandle(short handle) {
        prepareFileRequest(handle, 0, 0xFFFFFFFFL);
    }

    @Override
    protected FileTransferResult parseResponse(byte[] data) {
        // The base parse runs first, so fileLength and the done test in onResponse still use the
        // header.
        FileTransferResult header = super.parseResponse(data);
        // A new page response is made for each header, so its data fields start null.
        pageResponse = new ActivityPageResponse();
        pageResponse.status = header.status;
        pageResponse.errorCode = header.errorCode;
        // An empty page cannot hold the file header.
        if (header.status == 0 && header.fileLength < 12) {
            pageResponse.status = 1;
        }
        // The header is returned unchanged, so a short file still runs its data phase; only
        // pageResponse shows status 1.
        return header;
    }

    @Override
    public void onDataReceived(byte[] data) {
        // Data accumulates across notifications. The fields are set only once the whole file and
        // its 12-byte header are in.
        fileData.write(data, 0, data.length);
        byte[] file = fileData.toByteArray();
        if (file.length >= getLogResult().fileLength && file.length >= 12) {
            ByteBuffer buffer = ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN);
            pageResponse.fileFormat = ByteUtils.shortToUnsignedInt(buffer.getShort(2));
            pageResponse.timestamp = ByteUtils.intToUnsignedLong(buffer.getInt(8));
            // Both fields hold the same whole file, header included.
            pageResponse.activityData = file;
            pageResponse.rawData = file;
        }
    }
}
