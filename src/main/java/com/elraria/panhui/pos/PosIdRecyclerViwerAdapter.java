package com.elraria.panhui.pos;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;

// this adapter is for the RecyclerViewer listing the found POS Invoice IDs
public class PosIdRecyclerViwerAdapter extends RecyclerView.Adapter<PosIdRecyclerViwerAdapter.ViewHolder> implements Filterable {

    private LayoutInflater mInflater;
    /**
     * mData holds the rows shown and origData the full list the filter searches. Both are the same
     * list while no filter is set.
     */
    private ArrayList<InvoiceObject> mData, origData;

    // data is passed into the constructor
    PosIdRecyclerViwerAdapter(Context context, ArrayList<InvoiceObject> listData) {
        this.mInflater = LayoutInflater.from(context);
        this.mData = listData;
        this.origData= listData;

    }

    // inflates the row layout from xml when needed
    @Override
    public PosIdRecyclerViwerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.posid_layout, parent, false);
        return new PosIdRecyclerViwerAdapter.ViewHolder(view);
    }

    // binds the data to the view
    @Override
    public void onBindViewHolder(PosIdRecyclerViwerAdapter.ViewHolder holder, final int position) {

        holder.tvPosId.setText(mData.get(position).invoiceId);
        holder.tvCustAccount.setText(mData.get(position).custAccount);
        holder.tvCustName.setText(mData.get(position).invCustomerName);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads mData at click time using the position from bind time.
                PopupQrScan.posIdFound(mData.get(position));
            }
        });


    }

    // total number of rows
    @Override
    public int getItemCount() {
        // A null list shows no rows instead of failing.
        if (mData==null) return 0;
        return mData.size();
    }

    @Override
    public Filter getFilter() {
        return null;
    }

    // when the text in EditText changes, the Recycle viewer will filter
    public void setFilter(String s) {
        ArrayList<InvoiceObject> newList;
        // An empty filter restores the full list; with no list there is nothing to filter.
        if (s.length() > 0 && origData != null) {
            String s1 = s.toLowerCase();
            newList=new ArrayList<InvoiceObject>();
            for(InvoiceObject ps : origData) {
                // Case-insensitive substring match on the fields joined with no separator. For
                // example, account "A1" and name "Bob" give "a1bob", so "1b" matches across the
                // two fields.
                String s2 = String.format("%s%s%s", ps.invId, ps.custAccount, ps.invCustomerName).toLowerCase();
                if (s2.contains(s1)) {
                    newList.add(ps);
                }
            }
            mData=newList;
        } else {
            mData = origData;
        }
        notifyDataSetChanged();
    }

    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView tvPosId;
        TextView tvCustAccount;
        TextView tvCustName;

        public ViewHolder(View itemView) {
            super(itemView);
            tvPosId = itemView.findViewById(R.id.rvTextViewPosId);
            tvCustAccount = itemView.findViewById(R.id.rvTextViewCustAccount);
            tvCustName = itemView.findViewById(R.id.rvTextViewCustName);
        }

        @Override
        public void onClick(View v) {

        }
    }

    /**
     * Drops any active filter. This method does not notify the view, so the caller must call
     * notifyDataSetChanged.
     */
    public void setData(ArrayList<InvoiceObject> listInvoices) {
        origData=listInvoices;
        mData = listInvoices;
    }
}
