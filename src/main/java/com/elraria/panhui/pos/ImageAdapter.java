/*
 * Binds a list of ItemObject invoice lines to editable list rows and writes edits back into those
 * items. getView inflates item_layout only when no recycled row is given, caches the row's child
 * views in a ViewHolder stored as the row's tag, then fills every field from the item at that
 * position and attaches listeners tied to that position. Description, quantity and price edits are
 * saved when a field loses focus, and the description is also saved on the keyboard's done action.
 * A changed quantity or price calls the item's change hook, then MainActivity.calcTotal, then
 * notifyDataSetChanged so rows redraw. The disableAll flag both strips key listeners from the rows
 * and makes isEnabled report every row as disabled.
 */
package com.elraria.panhui.pos;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.method.KeyListener;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class ImageAdapter extends BaseAdapter
{
    /**
     * Rows in display order; AddItem inserts at index 0, so the newest line is always first.
     */
    public List<ItemObject> InvoiceItems;

    /**
     * Divisor in the price-factor formula; setExchRate changes it for rows bound after the call.
     */
    private double exchRate;
    /**
     * Always two decimals with thousands grouping, so 1234.5 shows as "1,234.50".
     */
    final DecimalFormat dfAmount = new DecimalFormat( "#,##0.00" );
    /**
     * Decimals appear only when needed, up to two, so 2.0 shows "2" and 1.5 shows "1.5". Grouping
     * can add commas, as in "1,234", which is why the listeners strip commas before parsing.
     */
    final DecimalFormat dfQty = new DecimalFormat("#,###.##" );

    private Context ctx;

    /**
     * Overwritten on every getView call, so it holds the holder of whichever row was bound last.
     */
    private ViewHolder listItemViewHolder;

    /**
     * When true, fields cannot be typed into and isEnabled rejects every row.
     */
    private boolean disableAll;

    private LayoutInflater layoutInflater;

    /**
     * The caller's list is kept by reference, not copied, and a null list becomes an empty one.
     */
    public ImageAdapter(Context _ctx, List <ItemObject> _items, double exchRate)
    {
        this.InvoiceItems = _items;
        if (InvoiceItems == null)
        {
            InvoiceItems = new ArrayList<ItemObject>();
        }
        this.ctx = _ctx;
        this.exchRate = exchRate;

        this.disableAll = false;

        layoutInflater = (LayoutInflater) ctx.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Inserts at the front but does not call notifyDataSetChanged; the caller must refresh the
     * list.
     */
    public void AddItem(ItemObject _item)
    {
        InvoiceItems.add(0, _item);
    }

    /**
     * Replaces the list with no null check and no refresh, and getCount treats a null list as zero
     * rows.
     */
    public void setInvoiceItems(List<ItemObject> _items)
    {
        this.InvoiceItems = _items;
    }

    /**
     * Stops at the first selected item and returns false for an empty list.
     */
    public boolean anySelected() {
        boolean rVal = false;
        for (int j=0; j< InvoiceItems.size(); j++ )
        {
            if (InvoiceItems.get(j).getSelected())
            {
                rVal = true;
                break;
            }
        }
        return rVal;
    }

    public List<ItemObject> getInvoiceItems() {
        return InvoiceItems;
    }

    public void setExchRate(double exchRate) {
        this.exchRate = exchRate;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {

        // A ViewHolder keeps references to children views to avoid unnecessary calls
        // to findViewById() on each row.

        if(convertView == null) {
            // Runs only for a newly inflated row; recycled rows reuse the holder kept in their
            // tag.
            listItemViewHolder = new ViewHolder();

            convertView = layoutInflater.inflate(R.layout.item_layout, parent, false);

            listItemViewHolder.photo = convertView.findViewById(R.id.imageViewItem);

            listItemViewHolder.lineNbr = convertView.findViewById(R.id.textViewLineNbr);
            listItemViewHolder.batchId = convertView.findViewById(R.id.textViewBatchId);
            listItemViewHolder.description = convertView.findViewById(R.id.editTextDescription);
            listItemViewHolder.qty = convertView.findViewById(R.id.editTextQty);
            listItemViewHolder.price = convertView.findViewById(R.id.editTextPrice);
            listItemViewHolder.amount = convertView.findViewById(R.id.textViewLineAmt);
            listItemViewHolder.selected = convertView.findViewById(R.id.checkBoxInvItemSelected);
            listItemViewHolder.priceFactor = convertView.findViewById(R.id.textViewPriceFactor);
            // The original key listeners are captured at inflation, before any disabling clears
            // them, so the enabled branch can restore them later.
            listItemViewHolder.priceKeys = listItemViewHolder.price.getKeyListener();
            listItemViewHolder.qtyKeys = listItemViewHolder.qty.getKeyListener();
            listItemViewHolder.descriptionKeys = listItemViewHolder.description.getKeyListener();

            convertView.setTag(listItemViewHolder);
        } else {
            // Get the ViewHolder back to get fast access to the controls.
            listItemViewHolder = (ViewHolder) convertView.getTag();
        }

        // Removing the key listeners stops typing into the fields while everything is disabled;
        // a recycled row gets them back once enabled again.
        if (disableAll)
        {
            listItemViewHolder.price.setKeyListener(null);
            listItemViewHolder.qty.setKeyListener(null);
            listItemViewHolder.description.setKeyListener(null);
            listItemViewHolder.selected.setKeyListener(null);
        }
        else
        {
            listItemViewHolder.price.setKeyListener(listItemViewHolder.priceKeys);
            listItemViewHolder.qty.setKeyListener(listItemViewHolder.qtyKeys);
            listItemViewHolder.description.setKeyListener(listItemViewHolder.descriptionKeys);
        }

        // The thumbnail is decoded on every bind. A missing file sets a null bitmap so a recycled
        // row does not keep the previous item's picture.
        String imgPath =  MainActivity.LOCAL_IMAGE_THUMB_PATH + DownloadHelper.getItemPathName(InvoiceItems.get(position).getItemId());

        File f = new File(imgPath);

        Bitmap bm;
        if (f.exists()) {
            bm = BitmapFactory.decodeFile(imgPath);
            listItemViewHolder.photo.setImageBitmap(bm);
        }
        else {
            listItemViewHolder.photo.setImageBitmap(null);
        }

        // A new listener is set on each bind and captures this bind's position. A tap opens the
        // full-size image from LOCAL_IMAGE_PATH, not the thumbnail, in a centred popup.
        listItemViewHolder.photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String imgPath =  MainActivity.LOCAL_IMAGE_PATH + DownloadHelper.getItemPathName(InvoiceItems.get(position).getItemId());
                File f = new File(imgPath);
                if (f.isFile() && f.exists()) {
                    RelativeLayout mainLayout = MainActivity.mActivity.findViewById(R.id.activity_main_layout);

                    LayoutInflater layoutInflater = (LayoutInflater) MainActivity.mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                    View popupView = layoutInflater.inflate(R.layout.layout_popup_photo, null);

                    int width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    int height = LinearLayout.LayoutParams.WRAP_CONTENT;
                    boolean focusable = true; // lets taps outside the popup also dismiss it
                    final PopupWindow popupWindow = new PopupWindow(popupView, width, height, focusable);

                    // show the popup window
                    // which view you pass in doesn't matter, it is only used for the window token
                    popupWindow.showAtLocation(mainLayout, Gravity.CENTER, 0, -500);

                    Bitmap bm = BitmapFactory.decodeFile(imgPath);
                    ImageView imgItem = popupView.findViewById(R.id.imageViewPopupItem);
                    // decodeFile yields null when the file cannot be decoded, which leaves the
                    // popup image empty.
                    if (bm != null ) {
                        imgItem.setImageBitmap(bm);
                    }
                    else {
                        imgItem.setImageBitmap(null);
                    }

                    // dismiss the popup window when the close button is clicked
                    Button btnClose = popupView.findViewById(R.id.buttonPopupClose);
                    btnClose.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            popupWindow.dismiss();
                        }
                    });
                }
                else {
                    Toast.makeText(ctx, "no photo for this item", Toast.LENGTH_LONG).show();
                }
            }
        });

        // Numbers count down from the top: with 5 items, position 0 shows "5" and position 4 shows
        // "1", so the newest line gets the highest number.
        String lineNbr = String.valueOf(InvoiceItems.size() - position);

        listItemViewHolder.lineNbr.setText(lineNbr);

        // item
        String line1 = getLine1(InvoiceItems.get(position));

        listItemViewHolder.batchId.setText(line1);
        // description
        listItemViewHolder.description.setText(InvoiceItems.get(position).getDescription());

        // Returning false lets the EditText still handle the touch itself, and the ACTION_UP case
        // takes no action.
        listItemViewHolder.description.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // keep the parent list from intercepting touches on the description field
                if (view.getId() == R.id.editTextDescription) {
                    view.getParent().requestDisallowInterceptTouchEvent(true);

                    switch (motionEvent.getAction() & MotionEvent.ACTION_MASK){
                        case MotionEvent.ACTION_UP:
                           break;
                    }
                }
                return false;
            }
        });

        // Losing focus copies the text into the item without triggering a recalculation or a
        // refresh.
        listItemViewHolder.description.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    String desc = ((EditText) view).getText().toString();
                    InvoiceItems.get(position).setDescription(desc);
                }
            }
        });

        // Returning true consumes every editor action, not only DONE.
        listItemViewHolder.description.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent)
            {
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    String desc = view.getText().toString();
                    InvoiceItems.get(position).setDescription(desc);
                }
                return true;
            }
        });


        String sQty = dfQty.format(InvoiceItems.get(position).getQty());
        listItemViewHolder.qty.setText(sQty);

        listItemViewHolder.qty.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    // Comment: "1,234.5" becomes "1234.5" before parsing, and empty or non-numeric
                    // text parses as 0.
                    String newVal = ((EditText) view).getText().toString().replace(",","");
                    Double nQty = getDoubleFromStr(newVal);
                    // An unchanged value skips the recalculation. Otherwise the item is updated
                    // first so that calcTotal sees the new quantity, and then the rows are
                    // redrawn.
                    if (nQty == InvoiceItems.get(position).getQty()) {
                    }
                    else {
                        InvoiceItems.get(position).setQty(getDoubleFromStr(newVal));
                        InvoiceItems.get(position).qtyChanged();
                        MainActivity.calcTotal();
                        notifyDataSetChanged();
                    }
                }
            }
        });

        double sPrice = InvoiceItems.get(position).getPrice();
        listItemViewHolder.price.setText(dfAmount.format(sPrice));

        // The factor is shown only when cPrice exceeds 10; otherwise the field is blank. For price
        // 300, exchRate 20 and cPrice 12.5, the factor is (300 / 20) / 12.5 = 1.2, shown as
        // "1.20".
        String sPriceFactor = "";
        if (InvoiceItems.get(position).cPrice > 10.0) {
            sPriceFactor = String.format("%1.2f",( sPrice / exchRate ) / InvoiceItems.get(position).cPrice );
        }

        listItemViewHolder.priceFactor.setText(sPriceFactor);

        listItemViewHolder.price.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    ItemObject invLine = InvoiceItems.get(position);

                    String newPrice = ((EditText) view).getText().toString().replace(",","");
                    Double nPrice = getDoubleFromStr(newPrice);
                    // Compares against the price field directly; only a different value updates
                    // the item, recalculates the total and redraws.
                    if (nPrice == invLine.price) {
                    } else {
                        invLine.setPrice(nPrice);
                        invLine.priceChanged();

                        MainActivity.calcTotal();

                        String sPriceFactor = "";
                        if (invLine.cPrice > 10.0) {
                            sPriceFactor = String.format("%1.2f", (nPrice / exchRate) / invLine.cPrice);
                        }

                        listItemViewHolder.priceFactor.setText(sPriceFactor);
                        notifyDataSetChanged();
                    }
                }
            }
        });

        // The line amount comes from the item itself and is not recomputed here from the quantity
        // and price.
        listItemViewHolder.amount.setText(dfAmount.format(InvoiceItems.get(position).getLineAmount()));

        listItemViewHolder.selected.setChecked(InvoiceItems.get(position).getSelected());
        // Toggles the item's own flag rather than reading the checkbox, then shows the delete
        // button only while at least one item is selected.
        listItemViewHolder.selected.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InvoiceItems.get(position).setSelected(!InvoiceItems.get(position).getSelected());
                MainActivity.imgBtnDelete.setVisibility(anySelected() ? View.VISIBLE : View.INVISIBLE);
            }
        });
        // Set on every bind because recycled rows keep their old colour; only the newest line
        // (position 0) is cyan.
        convertView.setBackgroundColor(position == 0 ? Color.CYAN : Color.WHITE);

        // INVISIBLE keeps the factor's space in the layout when it is hidden.
        if (MainActivity.ShowPriceFactor) {
            listItemViewHolder.priceFactor.setVisibility(View.VISIBLE);
        }
        else {
            listItemViewHolder.priceFactor.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }


    /**
     * Empty text, and text that is not a number such as a lone "." or "-", counts as 0.
     */
    public double getDoubleFromStr(String _str) {
        if (_str.length() <= 0) {
            return 0;
        } else {
            try {
                // Commas are removed here too, so "1,234.5" returns 1234.5 even when the caller
                // has not stripped them.
                return Double.valueOf(_str.replace(",", ""));
            } catch (NumberFormatException e) {
                return 0;
            }
        }
    }

    /**
     * Joins the batch id with "/itemId" and "/codePrice", adding each part only when it is
     * non-empty. For example, "B7", "A12" and "" give "B7/A12". Both ids must be non-null because
     * their length is read.
     */
    public String getLine1(ItemObject _item) {
        String line1 = _item.getBatchId();
        line1 +=  _item.getItemId().length() > 0 ? "/" + _item.getItemId() : "";
        line1 +=  _item.getCodePrice().length() > 0 ? "/" + _item.getCodePrice() : "";
        return line1;
    }



    /**
     * One per inflated row, stored as the row's tag so recycled rows skip the findViewById
     * lookups.
     */
    static class ViewHolder {
        ImageView photo;
        TextView lineNbr;
        TextView batchId;
        EditText description;
        EditText qty;
        EditText price;
        TextView amount;
        TextView priceFactor;
        CheckBox selected;
        /**
         * The key listeners the fields had at inflation, restored whenever the adapter is not
         * disabled.
         */
        KeyListener priceKeys, qtyKeys, descriptionKeys;
    }

    @Override
    public int getCount() {
        // A null list, possible after setInvoiceItems, counts as zero rows.
        return (InvoiceItems == null)? 0 : InvoiceItems.size();
    }

    @Override
    public Object getItem(int position) {
        return InvoiceItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The same value is returned for every position, so item ids cannot tell rows apart.
        return -2;
    }

    @Override
    public boolean isEnabled(int position) {
        // While disabled, every row is reported as not enabled, so the list does not treat rows as
        // selectable.
        if (this.disableAll) {
            return false;
        } else {
            return super.isEnabled(position);
        }
    }

    /**
     * Only sets the flag; rows change only when they are next bound, for example after
     * notifyDataSetChanged.
     */
    public void disableAll(boolean _disable) {
        this.disableAll = _disable;
    }
}
