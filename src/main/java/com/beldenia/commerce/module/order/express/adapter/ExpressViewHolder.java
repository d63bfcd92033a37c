/*
 * Renders one timeline entry. It strips spaces from the remark and swaps full-width brackets for
 * ASCII ones, then splits the timestamp into a time text and a day text. The top row is colored
 * with the accent color and every other row gray, and the connecting line is shown or hidden as
 * the adapter asks. When the whole remark matches the phone pattern, the first phone-like run is
 * tinted and stored as the content view's tag, and tapping the content opens the dialer with it.
 */
package com.beldenia.commerce.module.order.express.adapter;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.beldenia.commerce.R;
import com.beldenia.commerce.network.express.ExpressModel;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExpressViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
{
    private SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private SimpleDateFormat timeFormat     = new SimpleDateFormat("HH:mm");
    private SimpleDateFormat dayFormat      = new SimpleDateFormat("yyyy-MM-dd");

    public ExpressViewHolder(View itemView)
    {
        super(itemView);
    }

    public void bind(ExpressModel.ExpressItem item, int position,boolean drawVerticalLine)
    {
        TextView time = (TextView) itemView.findViewById(R.id.time);
        TextView day = (TextView) itemView.findViewById(R.id.day);
        final TextView content = (TextView) itemView.findViewById(R.id.content);

        // The normalized text is written back onto the item, so the model itself changes. A later
        // bind of the same item normalizes it again with no further effect.
        item.remark = normalizeRemark(item.remark);

        time.setText(formatTime(item.dateTime, dateTimeFormat, timeFormat));
        day.setText(formatTime(item.dateTime, dateTimeFormat, dayFormat));
        content.setText(item.remark);


        // Position 0 is the newest entry after the adapter's ordering. Both branches set colors
        // because a recycled view keeps whatever colors it was last given.
        if (position == 0)
        {
            time.setTextColor(itemView.getResources().getColor(R.color.commerce_color));
            day.setTextColor(itemView.getResources().getColor(R.color.commerce_color));
            content.setTextColor(itemView.getResources().getColor(R.color.commerce_color));
        }
        else
        {
            time.setTextColor(itemView.getResources().getColor(R.color.main_text_color_gray));
            day.setTextColor(itemView.getResources().getColor(R.color.main_text_color_gray));
            content.setTextColor(itemView.getResources().getColor(R.color.main_text_color_gray));
        }

        // Visibility is set in both branches for the same reason: a recycled view may carry the
        // other state.
        if (!drawVerticalLine)
        {
            itemView.findViewById(R.id.timeline).setVisibility(View.GONE);
        }
        else
        {
            itemView.findViewById(R.id.timeline).setVisibility(View.VISIBLE);
        }
        // matches() needs the whole remark to be non-whitespace around the number. This works here
        // only because normalizeRemark removed spaces; a tab or newline still makes it false.
        if (containsPhone(item.remark))
        {
            int start = phoneStart(item.remark);
            int end = phoneEnd(item.remark);
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(itemView.getContext().getResources().getColor(R.color.highlight_color));
            SpannableString spannableString = new SpannableString(item.remark);
            spannableString.setSpan(colorSpan,start,end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            content.setText(spannableString);
            // The tag carries the matched digits to onClick, which reads it back with getTag.
            content.setTag(item.remark.substring(start, end));
            content.setOnClickListener(this);
        }
        else
        {
            // Clearing the listener stops a recycled view from dialing a number from an earlier
            // entry.
            content.setOnClickListener(null);
        }
    }

    private String normalizeRemark(String remark)
    {
        // Only the ASCII space character is removed; other whitespace stays.
        remark = remark.replaceAll(" ","");
        remark = remark.replaceAll("【", "[");
        remark = remark.replaceAll("】", "]");
        return remark;
    }

    /**
     * Returns an empty string when parsing fails, so the time or day field shows blank instead of
     * throwing. For example, with timeFormat as the target, only the HH:mm part of the timestamp
     * is kept.
     */
    private String formatTime(String time, SimpleDateFormat from, SimpleDateFormat to)
    {
        try
        {
            return to.format(from.parse(time));
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Body: one of the listed two-digit prefixes followed by eight digits, eleven digits in all.
     */
    final static String PHONE_BODY_PATTERN_STR = "(13[0-9]|15[012356789]|16[0-9]|17[0-9]|18[0-9]|19[0-9]|14[57])[0-9]{8}";
    /**
     * Allows an optional leading "0", "86" or "17951" directly before the body.
     */
    final static String PHONE_START_PATTERN_STR = "(0|86|17951)?" + PHONE_BODY_PATTERN_STR;
    /**
     * Surrounds the number with any run of non-whitespace characters, so that matches() can test
     * the entire string.
     */
    final static String PHONE_PATTERN_STR = "(\\S)*" + PHONE_START_PATTERN_STR + "(\\S)*";

    public static boolean containsPhone(String string)
    {
        Pattern pattern = Pattern.compile(PHONE_PATTERN_STR);
        Matcher matcher = pattern.matcher(string);
        return matcher.matches();
    }
    /**
     * Uses find() for the first occurrence of the prefixed pattern. For text "abc" followed by
     * eleven matching digits, start is 3 and phoneEnd gives 14. Both return -1 when there is no
     * match, but bind calls them only after containsPhone is true.
     */
    private static int phoneStart(String string)
    {
        if (!containsPhone(string)) return -1;
        Pattern pattern = Pattern.compile(PHONE_START_PATTERN_STR);
        Matcher matcher = pattern.matcher(string);
        matcher.find();
        return matcher.start();
    }

    private static int phoneEnd(String string)
    {
        if (!containsPhone(string)) return -1;
        Pattern pattern = Pattern.compile(PHONE_START_PATTERN_STR);
        Matcher matcher = pattern.matcher(string);
        matcher.find();
        return matcher.end();
    }

    /**
     * ACTION_DIAL only fills in the dialer and does not place the call. FLAG_ACTIVITY_NEW_TASK
     * lets startActivity work even when the view's context is not an Activity.
     */
    @Override
    public void onClick(View v)
    {
        String phoneNumber = (String) v.getTag();
        Intent phoneIntent = new Intent("android.intent.action.DIAL", Uri.parse("tel:" + phoneNumber));
        phoneIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        v.getContext().startActivity(phoneIntent);
    }
}
