/*
 * Backs a list view with cloud-stored bill records, each an AVObject read for its creation time
 * and the string fields date, account and url. The owner fills or edits the backing list through
 * setData, addBill and removeBill. getView reads the record at a position, reusing row views
 * through a ViewHolder kept in the view tag. It wires each row's two buttons to open the bill's
 * url in a viewing activity or to copy it to the clipboard. None of these methods notifies
 * observers, so the owner has to refresh the view after changing the list.
 */
package com.quavatra.bill.module.settings.excel;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.avos.avoscloud.AVObject;
import com.quavatra.base.listener.DebouncedClickListener;
import com.quavatra.base.util.DateUtil;
import com.quavatra.base.util.ToastUtil;
import com.quavatra.bill.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 账单分享
 */
public class YunBillAdapter extends BaseAdapter {

    /**
     * Null until setData or addBill runs; getCount reports zero in that state.
     */
    private List<AVObject> billList;

    @Override
    public Object getItem(int position) {
        return getBill(position);
    }

    /**
     * Keeps the caller's list itself rather than a copy, so later changes the caller makes to it
     * show up on the next redraw.
     */
    public void setData(List<AVObject> billList){
        this.billList = billList;
    }

    @Override
    public int getCount() {
        if (billList == null) {
            return 0;
        }
        return billList.size();
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    public AVObject getBill(int position){
        return billList.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // A new row is inflated and its five text views are looked up once; recycled rows take the
        // holder stored in their tag and skip findViewById.
        if (convertView == null){
            holder = new ViewHolder();
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_yunbill, null);
            holder.uploadDateText = (TextView) convertView.findViewById(R.id.tvUploadDate);
            holder.dateText = (TextView) convertView.findViewById(R.id.tvDate);
            holder.accountText = (TextView) convertView.findViewById(R.id.tvAccount);
            holder.downloadText = (TextView) convertView.findViewById(R.id.tvBillDown);
            holder.copyText = (TextView) convertView.findViewById(R.id.tvBillCopy);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }

        // Declared final so both click listeners below capture this row's bill; the listeners are
        // set again on every bind, so a recycled row acts on the bill now shown.
        final AVObject bill = billList.get(position);
        String uploadDate = DateUtil.formatDateTime(bill.getCreatedAt().getTime());
        holder.uploadDateText.setText(Html.fromHtml("<font color=#b8b8b8>" + uploadDate + "</font> 上传"));
        String date = bill.getString("date");
        // A date without a hyphen is shown with an unknown start, e.g. a value "X" is displayed as
        // "? - X".
        if (!date.contains("-")){
            date = "? - " + date;
        }
        holder.dateText.setText(Html.fromHtml("<font color=#b8b8b8>账单时间：</font>" + date));
        String account = bill.getString("account");
        // Each slash in the account string becomes two spaces, so "a/b" is shown as "a  b".
        account = account.replaceAll("/", "  ");
        holder.accountText.setText(Html.fromHtml("<font color=#b8b8b8>账本：</font>" + account));

        holder.downloadText.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                Uri uri = Uri.parse(bill.getString("url"));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                parent.getContext().startActivity(intent);
            }
        });

        holder.copyText.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                ClipboardManager clipboard = (ClipboardManager)parent.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setText(bill.getString("url"));
                ToastUtil.showShortToast("链接已复制到剪切板...");
            }
        });
        return convertView;
    }

    public void removeBill(AVObject billDetail) {
        billList.remove(billDetail);
    }

    /**
     * Creates the list on first use; position must lie between zero and the current size, or
     * List.add throws IndexOutOfBoundsException.
     */
    public void addBill(AVObject billDetail, int position) {
        if (billList == null){
            billList = new ArrayList<>();
        }
        billList.add(position, billDetail);
    }

    final class ViewHolder{
        private TextView uploadDateText;
        private TextView dateText;
        private TextView accountText;
        private TextView downloadText;
        private TextView copyText;
    }
}
