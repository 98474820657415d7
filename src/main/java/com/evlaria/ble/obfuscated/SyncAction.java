/*
 * Runs a sync as a chain of BLE requests, where each response to the current request picks the
 * next request. start resets the per-run state and asks for the page count. Pages are then fetched
 * one at a time, parsed, merged and handed to a PageListener, which can end the run early. After
 * the last page, activity files may be erased in a loop; then the hardware log is fetched and
 * erased. setStatus ends the run and reports to both the action listener and the sync callback.
 */
package com.evlaria.ble.obfuscated;

import android.os.Bundle;

import com.evlaria.ble.shine.ActionID;
import com.evlaria.ble.shine.ShineProfile;
import com.evlaria.ble.shine.result.SyncResult;
import com.evlaria.ble.util.MutableBoolean;

public class SyncAction extends ShineAction {
  private SwimSessionTracker swimTracker;
  /**
   * Despite its name this is a merger, not a parser; start recreates it for each run, and
   * correctSyncResult passes it every page of that run.
   */
  private SyncResultMerger activityParser;
  private SyncProgress progress;
  private PageListener pageListener;
  /**
   * Receives a result on every setStatus call and also from stop.
   */
  private ShineProfile.SyncCallback syncCallback;

  public SyncAction(ActionListener listener, ShineProfile.SyncCallback callback,
      PageListener pageListener) {
    super(ActionID.SYNC, "sync", listener);
    this.syncCallback = callback;
    this.pageListener = pageListener;
  }

  @Override
  public void start() {
    super.start();

    this.progress = new SyncProgress();
    this.activityParser = new SyncResultMerger();
    this.swimTracker = new SwimSessionTracker();
    sendRequest(createCommand(GetPageCountRequest.class));
  }

  @Override
  public void stop() {
    super.stop();
    // stop reports INTERRUPTED after the base stop runs, whatever state the chain was in.
    syncCallback.onSyncCompleted(ShineProfile.ActionResult.INTERRUPTED);
  }

  @Override
  public void onError(BleRequest request, int code) {
    // Errors for any request other than the one in flight are dropped, so late replies cannot end
    // a newer run.
    if ((null != request) && (request.equals(this.currentRequest))) {
      super.onError(request, code);

      // Maps error codes 1, 2 and 3 to statuses 1, 3 and 9; any other code only reaches
      // super.onError and sets no status here.
      if (code == 1) {
        setStatus(1);
      } else if (code == 2) {
        setStatus(3);
      } else if (code == 3) {
        setStatus(9);
      }
    }
  }

  @Override
  public void onResponse(BleRequest request, int code) {
    if ((null != request) && (request.equals(this.currentRequest))) {
      super.onResponse(request, code);

      // Codes 1 and 2 end the run before the request type is checked; only other codes reach the
      // per-request handling below.
      if (code == 1) {
        setStatus(2);
      } else if (code == 2) {
        setStatus(3);
      } else if ((request instanceof GetPageCountRequest)) {
        GetPageCountRequest.PageCountResponse response =
            ((GetPageCountRequest) request).getPageCountResponse();
        if (response.status != 0) {
          setStatus(4);
        } else {
          this.progress.pageCount = response.pageCount;
          // One chained assignment resets both the page cursor and the erase counter to 0.
          this.progress.pageIndex = (this.progress.eventCount = 0);
          this.progress.epoch = response.epoch;

          // With zero or a negative page count, no page is fetched and no activity file is erased;
          // the chain goes straight to the hardware log.
          if (this.progress.pageCount > 0) {
            sendRequest(createCommand(GetActivityPageRequest.class));
          } else {
            sendRequest(createCommand(GetHardwareLogRequest.class));
          }
        }
      } else if ((request instanceof GetActivityPageRequest)) {
        GetActivityPageRequest.ActivityPageResponse response =
            ((GetActivityPageRequest) request).getActivityPageResponse();
        if (response.status != 0) {
          setStatus(4);
        } else {
          float progress = 0.0F;
          // The guard avoids dividing by zero. With 4 pages and pageIndex 1, the progress is (1 +
          // 1) / 4 = 0.5.
          if (this.progress.pageCount != 0)
            progress = (1 + this.progress.pageIndex) * 1.0F / this.progress.pageCount;

          // With 4 pages, only pageIndex 3 or higher counts as the end of the sync.
          boolean isEndOfSync = this.progress.pageIndex >= this.progress.pageCount - 1;

          SyncResult syncResult =
              parseSyncData(response.fileFormat, response.timestamp, response.activityData,
                  isEndOfSync);
          if (null == syncResult) {
            // A page that fails to parse ends the run with status 5, and the listener never sees
            // it.
            setStatus(5);
          } else {
            syncResult = correctSyncResult(syncResult, response.timestamp, isEndOfSync);
            long originalEpoch = response.timestamp;
            // Stays 0 when the merged result is null or has no activities; otherwise it is the
            // start of the first merged activity.
            long correctedEpoch = 0L;
            if ((null != syncResult) && (null != syncResult.mActivities)
                && (syncResult.mActivities.size() > 0)) {
              correctedEpoch = syncResult.mActivities.get(0).mStartTimestamp;
            }

            Bundle bundle = new Bundle();
            bundle.putByteArray("com.evlaria.ble.Shine.ShineProfile.syncRawDataKey", response.rawData);
            bundle.putFloat("com.evlaria.ble.Shine.ShineProfile.syncProgressDataKey", progress);
            bundle.putLong("com.evlaria.ble.Shine.ShineProfile.syncOriginalEpochKey", originalEpoch);
            bundle.putLong("com.evlaria.ble.Shine.ShineProfile.syncCorrectedEpochKey", correctedEpoch);

            // The listener sets this flag to true to stop. That gives status 7, which setStatus
            // reports as a failure.
            MutableBoolean sync = new MutableBoolean(false);
            this.pageListener.onPageReceived(this, syncResult, bundle, sync, this.syncCallback);

            if (sync.getValue()) {
              setStatus(7);
            } else {
              advancePage();
            }
          }
        }
      } else if ((request instanceof EraseActivityFileRequest)) {
        FileEraseCommand.EraseResponse response =
            ((EraseActivityFileRequest) request).getEraseResponse();
        // The erase loop ends when, with eventCount at least pageCount, the device answers status
        // 1 with error 2; the chain then moves on to the hardware log.
        if ((this.progress.eventCount >= this.progress.pageCount) && (response.status == 1)
            && (response.errorCode == 2))
          sendRequest(createCommand(GetHardwareLogRequest.class));
        else if (response.status != 0) {
          setStatus(4);
        } else {
          // The short cast wraps after 32767 erases.
          this.progress.eventCount = ((short) (this.progress.eventCount + 1));
          sendRequest(createCommand(EraseActivityFileRequest.class));
        }
      } else if ((request instanceof GetHardwareLogRequest)) {
        // A successful log read is always followed by a log erase, and a successful erase ends the
        // run with status 0.
        if (((GetHardwareLogRequest) request).getHardwareLog().status != 0) {
          setStatus(4);
        } else
          sendRequest(createCommand(EraseHardwareLogRequest.class));
      } else if ((request instanceof EraseHardwareLogRequest)) {
        if (((EraseHardwareLogRequest) request).getEraseResponse().status != 0) {
          setStatus(4);
        } else
          setStatus(0);
      }
    }
  }

  /**
   * Returns null for any type not listed here.
   */
  private BleRequest createCommand(Class<? extends BleRequest> type) {
    BleRequest command = null;
    if (type.equals(GetPageCountRequest.class)) {
      command = new GetPageCountRequest();
      ((GetPageCountRequest) command).buildPayload();
    } else if (type.equals(GetActivityPageRequest.class)) {
      command = new GetActivityPageRequest();
      // Page handles start at 0x0101.
      ((GetActivityPageRequest) command).setPageHandle((short) (1 + 256 + this.progress.pageIndex));
    } else if (type.equals(EraseActivityFileRequest.class)) {
      command = new EraseActivityFileRequest();
      ((EraseActivityFileRequest) command).buildPayload();
    }  else if (type.equals(GetHardwareLogRequest.class)) {
      command = new GetHardwareLogRequest();
      ((GetHardwareLogRequest) command).buildPayload();
    } else if (type.equals(EraseHardwareLogRequest.class)) {
      command = new EraseHardwareLogRequest();
      ((EraseHardwareLogRequest) command).buildPayload();
    }

    return command;
  }

  private void advancePage() {
    this.progress.pageIndex = ((short) (this.progress.pageIndex + 1));
    // Once the cursor passes the last page, the swim tracker decides whether activity files are
    // erased before the hardware log.
    if (this.progress.pageIndex < this.progress.pageCount) {
      sendRequest(createCommand(GetActivityPageRequest.class));
    } else {
      if (this.swimTracker.shouldEraseActivityFiles())
        sendRequest(createCommand(EraseActivityFileRequest.class));
      else
        sendRequest(createCommand(GetHardwareLogRequest.class));
    }
  }

  private SyncResult parseSyncData(int format, long epoch, byte[] activityData,
      boolean isEndOfSync) {
    // A new parser, chosen by file format, is made for each page, so no parser state carries over
    // between pages.
    SyncDataParser activityParser = ActivityFileParserFactory.createParser(format);
    SyncResult syncResult = null;
    if (activityParser.parse(activityData, format, epoch)) {
      syncResult = new SyncResult();
      syncResult.mActivities = activityParser.mActivities;
      syncResult.mTapEventSummarys = activityParser.mTapEventSummarys;
      syncResult.mSessionEvents = activityParser.mSessionEvents;

      // Falls back to the page epoch and is replaced by the end time of the last activity when the
      // page has any activities.
      double dayTimestamp = epoch;
      if ((syncResult.mActivities != null) && (syncResult.mActivities.size() > 0)) {
        int lastActivityIndex = syncResult.mActivities.size() - 1;
        dayTimestamp = syncResult.mActivities.get(lastActivityIndex).mEndTimestamp;
      }

      // Swim sessions come from the parser's detail samples, built by the tracker that spans the
      // whole run.
      syncResult.mSwimSessions = this.swimTracker
          .buildSwimSessions(activityParser.detailSamples, dayTimestamp, isEndOfSync);
    }
    return syncResult;
  }

  private SyncResult correctSyncResult(SyncResult syncResult, long originalEpoch,
      boolean isEndOfSync) {
    return this.activityParser.addSyncResult(syncResult, originalEpoch, isEndOfSync);
  }

  private void setStatus(int statusCode) {
    this.resultCode = statusCode;

    // Only code 0 counts as success; every non-zero code is reported as FAILED to the sync
    // callback.
    if (this.resultCode == 0) {
      this.listener.onSucceeded(this);
      this.syncCallback.onSyncCompleted(ShineProfile.ActionResult.SUCCEEDED);
    } else {
      this.listener.onFailed(this);
      this.syncCallback.onSyncCompleted(ShineProfile.ActionResult.FAILED);
    }
  }

  public static abstract interface PageListener {
    /**
     * Called once for each page that parses successfully. Setting the flag to true stops the sync;
     * leaving it false fetches the next page.
     */
    public abstract void onPageReceived(SyncAction syncAction, SyncResult syncResult, Bundle bundle,
        MutableBoolean mutablebool, ShineProfile.SyncCallback syncCallback);
  }
  
  /**
   * pageIndex and eventCount are reset when the page count arrives and then grow by one per page
   * and per erase.
   */
  public class SyncProgress {
    public short pageCount;
    public short pageIndex;
    public short eventCount;
    public long epoch;
  }
}
