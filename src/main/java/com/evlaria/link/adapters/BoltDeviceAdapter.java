/*
 * Lists Bolt devices for a ListView from a snapshot of the given list, showing each name, an
 * update-required hint and a selection check mark; a flag dims every row when the list is not of
 * connected devices.
 */
package com.evlaria.link.adapters;

import android.app.Service;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlaria.link.R;
import com.evlaria.link.entities.BoltObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BoltDeviceAdapter extends BaseAdapter {

  private List<BoltObject> mBoltObjectDevices;
  /**
   * True for the connected-devices list: names are white and check marks opaque; false dims them
   * and hides the update hint.
   */
  private boolean mConnectedDevives;

  public BoltDeviceAdapter(CopyOnWriteArrayList<BoltObject> list, boolean connectedDevices) {
    // Copying lets the adapter keep a stable snapshot while the source list changes.
    mBoltObjectDevices = new ArrayList<BoltObject>(list);
    mConnectedDevives = connectedDevices;
  }

  public void setBoltDevices(CopyOnWriteArrayList<BoltObject> list) {
    // The new snapshot shows in the list only once notifyDataSetChanged runs.
    mBoltObjectDevices = new ArrayList<BoltObject>(list);
  }

  @Override public int getCount() {
    return mBoltObjectDevices.size();
  }

  @Override public Object getItem(int position) {
    return mBoltObjectDevices.get(position);
  }

  @Override public long getItemId(int position) {
    // Every item reports id 0.
    return 0;
  }

  @Override public View getView(int position, View view, ViewGroup viewGroup) {

    // A recycled row view is reused and only its contents are reset below.
    if (view == null) {
      LayoutInflater li =
          (LayoutInflater) viewGroup.getContext().getSystemService(Service.LAYOUT_INFLATER_SERVICE);
      view = li.inflate(R.layout.item_connected_bolt, viewGroup, false);
    }

    BoltObject obj = mBoltObjectDevices.get(position);

    TextView boltName = (TextView) view.findViewById(R.id.bolt_name);
    boltName.setText(obj.getName());
    boltName.setTextColor(
        view.getResources().getColor(mConnectedDevives ? R.color.white : R.color.white_30));

    TextView updateRequired = (TextView) view.findViewById(R.id.bolt_update_required);
    updateRequired.setText("(" + view.getResources().getString(R.string.update_required) + ")");
    if (mConnectedDevives) {
      // The update-required hint appears only for connected devices that need an update.
      updateRequired.setVisibility(obj.isUpdateRequired() ? View.VISIBLE : View.GONE);
    } else {
      updateRequired.setVisibility(View.GONE);
    }

    ImageView checkMark = (ImageView) view.findViewById(R.id.check_mark);
    if (obj.isSelected()) {
      checkMark.setVisibility(View.VISIBLE);
    } else {
      checkMark.setVisibility(View.GONE);
    }
    // Check marks are drawn at 30% opacity in the list of devices that are not connected.
    checkMark.setAlpha(mConnectedDevives ? 1.0f : 0.3f);

    return view;
  }
}
