/*
 * Shows firmware update progress for the selected Bolts, two per grid row, each as a progress
 * wheel with a blinking icon. Each Bolt's progress and blink state lives in a BoltItem keyed by
 * its index in the selected list, so it survives row rebinding; getView reattaches each item to
 * its row's freshly inflated views, and updateProgress writes a new percent to the wheel that was
 * bound last.
 */
package com.evlaria.link.adapters;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.evlaria.link.R;
import com.evlaria.link.customs.TypefaceTextView;
import com.evlaria.link.entities.BoltObject;
import com.todddavies.components.progressbar.ProgressWheel;

import java.util.ArrayList;

public class BoltUpdateFirmwareAdapter extends BaseAdapter {

  private static final int BOLTS_PER_ROW = 2;

  /**
   * Keeps one Bolt's progress and blink state along with the views of the row it was last bound
   * to.
   */
  private class BoltItem {

    public String mNameValue;
    public TypefaceTextView mName;
    public int mProgress;
    public boolean mBlinking;
    public boolean mStopped;
    public ProgressWheel mProgressWheel;
    public ImageView mIcon;

    public void startBlinking() {
      // Blinking starts only when the icon has no animation yet, so rebinding does not stack
      // animations.
      if (mIcon.getAnimation() == null) {
        // The icon fades between alpha 0 and 0.3 every second, reversing and repeating forever.
        Animation animation = new AlphaAnimation(0.0f, 0.3f);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.REVERSE);
        animation.setDuration(1000);
        mIcon.setAnimation(animation);
        animation.start();
        mBlinking = true;
        mProgressWheel.setBarColor(mContext.getResources().getColor(R.color.white));
      }
    }

    public void stopBlinking() {
      mIcon.clearAnimation();
      mIcon.setAlpha(1f);
      mProgressWheel.setBarColor(mContext.getResources().getColor(R.color.mode_bolt_control));
      mBlinking = false;
      // mStopped stays set, so rebinding shows the item as stopped instead of blinking again.
      mStopped = true;
    }
  }

  private Context mContext;

  /**
   * Keys run from 0 to the number of selected Bolts minus 1, in selection order.
   */
  private SparseArray mBoltItems;

  public BoltUpdateFirmwareAdapter(Context context, ArrayList<BoltObject> selectedBolts) {
    mContext = context;
    mBoltItems = new SparseArray<BoltItem>();
    final int boltCount = selectedBolts.size();
    for (int idx = 0; idx < boltCount; idx++) {
      BoltItem item = new BoltItem();
      item.mNameValue = selectedBolts.get(idx).getName();
      mBoltItems.put(idx, item);
    }
  }

  @Override public int getCount() {
    int count = mBoltItems.size();
    // Rounds up to whole rows: five Bolts give 5 / 2 + 1 = 3 rows.
    return count / BOLTS_PER_ROW + (count % BOLTS_PER_ROW);
  }

  @Override public Object getItem(int position) {
    return null;
  }

  @Override public long getItemId(int position) {
    return 0;
  }

  @Override public View getView(int position, View view, ViewGroup parent) {

    LayoutInflater li =
        (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // A new row view is inflated on every call, and the items are reattached to it below.
    view = li.inflate(R.layout.item_available_bolts_update_firmware, parent, false);

    // draw first progress view
    int currPos = position * BOLTS_PER_ROW;
    Log.d("---", "--- pos=" + position + ", index=" + currPos);
    BoltItem yourItem;
    if (currPos < mBoltItems.size()) {
      yourItem = (BoltItem) mBoltItems.get(currPos);
    } else {
      yourItem = new BoltItem();
      mBoltItems.put(currPos, yourItem);
    }
    View pview = view.findViewById(R.id.bolt_update_progress_view_1);
    initProgressView(pview, yourItem, yourItem.mNameValue);

    // draw second progress view
    pview = view.findViewById(R.id.bolt_update_progress_view_2);
    // With an odd count the last row has no second Bolt: with five Bolts, row 2 holds only item 4
    // and hides the second slot.
    if (currPos + 1 >= mBoltItems.size()) {
      pview.setVisibility(View.GONE);
    } else {
      pview.setVisibility(View.VISIBLE);
      if (currPos + 1 < mBoltItems.size()) {
        yourItem = (BoltItem) mBoltItems.get(currPos + 1);
      } else {
        yourItem = new BoltItem();
        mBoltItems.put(currPos + 1, yourItem);
      }
      initProgressView(pview, yourItem, yourItem.mNameValue);
    }

    return view;
  }

  /**
   * Rebinds the item to this row's views, restarts blinking if the icon has no animation and the
   * update has not ended, and restores the stored progress.
   */
  private void initProgressView(View pview, BoltItem item, String name) {
    item.mProgressWheel =
        (ProgressWheel) pview.findViewById(R.id.bolt_update_progress_wheel);
    item.mName = (TypefaceTextView) pview.findViewById(R.id.bolt_update_progress_bolt_name);
    item.mIcon = (ImageView) pview.findViewById(R.id.bolt_update_progress_icon);
    item.mName.setText(name);
    if (item.mStopped) {
      item.stopBlinking();
    } else {
      item.startBlinking();
    }
    // A percent becomes wheel degrees at 3.6 per percent: 50 percent gives 180.
    item.mProgressWheel.setProgress((int) (item.mProgress * 3.6));
  }

  private void setProgress(BoltItem item, final int percent) {
    // A negative percent stops blinking and keeps the last stored progress.
    if (percent < 0) {
      item.stopBlinking();
    } else {
      // Reaching 100 stops blinking, but the progress is still stored and drawn.
      if (percent >= 100) {
        item.stopBlinking();
      }
      item.mProgress = percent;
      int progressValue = (int) (item.mProgress * 3.6);
      item.mProgressWheel.setProgress(progressValue);
    }
  }

  /**
   * index is the Bolt's position in the selected list. getView must have bound that item first,
   * because setProgress draws on the item's progress wheel.
   */
  public void updateProgress(int index, final int percent) {
    // Out-of-range indexes are ignored.
    if (index >= mBoltItems.size() || index < 0) {
      return;
    }
    BoltItem item = (BoltItem) mBoltItems.get(index);
    setProgress(item, percent);
  }
}
