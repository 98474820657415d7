/*
 * Lists supported apps by name and shows a check icon on the row whose name matches the current
 * app. Rows are recycled through an AppItem holder stored as the view tag, and the current app
 * must be set before rows are drawn because getView reads its name.
 */
package com.evlaria.link.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.evlaria.link.R;
import com.evlaria.link.customs.TypefaceTextView;
import com.evlaria.link.models.AppInfo;

import java.util.List;

public class SupportedAppAdapter extends BaseAdapter {

	private class AppItem {
		TypefaceTextView name;
		ImageView checkIcon;
	}
	
	private List<AppInfo> mListAppInfos;
	private AppInfo mCurrentAppInfo;

	public SupportedAppAdapter(List<AppInfo> listAppInfo) {
		mListAppInfos = listAppInfo;
	}


	@Override
	public int getCount() {
		return mListAppInfos.size();
	}

	@Override
	public Object getItem(int position) {
		return mListAppInfos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AppItem item;
		// A new row is inflated with its views cached in the holder; a recycled row reuses its
		// holder from the tag.
		if (convertView == null){
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_app_item, parent, false);
			item = new AppItem();
			item.name = (TypefaceTextView) convertView.findViewById(R.id.app_name);
			item.checkIcon = (ImageView) convertView.findViewById(R.id.check_icon);
			convertView.setTag(item);
		}
		else{
			item = (AppItem) convertView.getTag();
		}
		
		String appName = mListAppInfos.get(position).getAppName();
		item.name.setText(appName);
		// Matching is by app name, so every app with the current app's name gets the check icon.
		if(appName.equals(mCurrentAppInfo.getAppName())){
			item.checkIcon.setVisibility(View.VISIBLE);
		}
		else{
			item.checkIcon.setVisibility(View.GONE);
		}
		return convertView;
	}

	public AppInfo getCurrentAppInfo() {
		return mCurrentAppInfo;
	}

	public void setCurrentAppInfo(AppInfo currentAppInfo) {
		this.mCurrentAppInfo = currentAppInfo;
	}
	
}
