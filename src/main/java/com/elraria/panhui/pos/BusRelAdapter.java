/*
 * Feeds a list of business relations to a list view, one row per entry showing account, name,
 * alias, nickname, phone and cell phone. A row is inflated only when the list view passes no
 * recycled view. The holder of its text views is kept as the row's tag, so reused rows are rebound
 * without new lookups.
 */
package com.elraria.panhui.pos;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class BusRelAdapter extends BaseAdapter
{
	public ArrayList<BusRelObject> brList = new ArrayList<BusRelObject>();
	
	/**
	 * Points at the holder of the row bound most recently, and each getView call replaces it, so
	 * it tells nothing about other rows.
	 */
	public BusRelAdapter.ViewHolder busRelViewHolder;
	static class ViewHolder {
		TextView brAccount;
		TextView brName;
		TextView brAlias;
		TextView brNickName;
		TextView brPhone;
		TextView brCellPhone;
	}

	private LayoutInflater layoutInflater;
	
	/**
	 * Keeps the caller's list itself, not a copy, so the caller's later changes show once the list
	 * view is told the data changed.
	 */
	public BusRelAdapter(Context mContext, ArrayList<BusRelObject> data){
       brList = data;
       layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return brList.size();
    }

    @Override
    public Object getItem(int position) {
        return brList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.bus_rel_layout, parent, false);
            busRelViewHolder = new BusRelAdapter.ViewHolder();
            busRelViewHolder.brAccount = convertView.findViewById(R.id.textViewBusRelAccount);
            busRelViewHolder.brName = convertView.findViewById(R.id.textViewBusRelName);
            busRelViewHolder.brAlias = convertView.findViewById(R.id.textViewBusRelAlias);
            busRelViewHolder.brNickName = convertView.findViewById(R.id.textViewBusRelNickName);
            busRelViewHolder.brPhone = convertView.findViewById(R.id.textViewBusRelPhone);
            busRelViewHolder.brCellPhone = convertView.findViewById(R.id.textViewBusRelCellPhone);
            
            convertView.setTag(busRelViewHolder);
        } else {
        	busRelViewHolder = (BusRelAdapter.ViewHolder) convertView.getTag();
        }
        // Every text is set on each call because a recycled row still shows the values of the
        // entry it held before.
        BusRelObject tBusRel = brList.get(position);
        
        busRelViewHolder.brAccount.setText(tBusRel.brAccount);
        busRelViewHolder.brName.setText(tBusRel.brName);
        busRelViewHolder.brAlias.setText(tBusRel.brNameAlias);
        busRelViewHolder.brNickName.setText(tBusRel.brNickName);
        busRelViewHolder.brPhone.setText(tBusRel.brPhone);
        busRelViewHolder.brCellPhone.setText(tBusRel.brCellularPhone);
       
        return convertView;
    }	
}
