/*
 * Feeds customers to a list view, showing account, name and phone in each row. A row is inflated
 * only when no recycled view is passed, and a holder of its three text views is kept in the row's
 * tag so reused rows skip the lookups.
 */
package com.elraria.panhui.pos;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class CustomerAdapter extends BaseAdapter
{
	public ArrayList<CustomerObject> customerList = new ArrayList<CustomerObject>();
	
	private CustomerAdapter.ViewHolder customerViewHolder;
	static class ViewHolder {
		TextView custAccount;
		TextView custName;
		TextView custPhone;
	}

	private Context mContext;
	private LayoutInflater layoutInflater;
	
	/**
	 * A null list keeps the empty default, so getCount returns 0 instead of failing; any other
	 * list is kept itself, not a copy.
	 */
	public CustomerAdapter(Context mContext, ArrayList<CustomerObject> customerList){
		this.mContext = mContext;
       if (customerList != null) {this.customerList = customerList;}
       layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return customerList.size();
    }

    @Override
    public Object getItem(int position) {
        return customerList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.customer_layout, parent, false);
            customerViewHolder = new CustomerAdapter.ViewHolder();
            customerViewHolder.custAccount = convertView.findViewById(R.id.textViewCustAccount);
            customerViewHolder.custName = convertView.findViewById(R.id.textViewCustName);
            customerViewHolder.custPhone = convertView.findViewById(R.id.textViewCustPhone);
            
            convertView.setTag(customerViewHolder);
        } else {
        	customerViewHolder = (CustomerAdapter.ViewHolder) convertView.getTag();
        }
        // All three texts are set on every call because a recycled row still holds the previous
        // entry's values; email and address are never shown.
        CustomerObject tCust = customerList.get(position);
        
        customerViewHolder.custAccount.setText(tCust.custAccount);
        customerViewHolder.custName.setText(tCust.custName);
        customerViewHolder.custPhone.setText(tCust.custPhone);
       
        return convertView;
    }	
}
