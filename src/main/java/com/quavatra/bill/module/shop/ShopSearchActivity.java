/*
 * Search screen where every route (hot-word chip, history chip, search button, keyboard action)
 * ends in performSearch. performSearch rejects empty input and hides the keyboard. It then saves
 * the keyword into a comma-separated history string stored under "search_history" through
 * AppHelper, redraws the history chips and opens SearchDetailActivity with a search URL. The
 * history keeps at most 10 entries, newest first, and the delete area stores an empty string to
 * clear it. Hot-word chips are built once in initData; history chips are rebuilt by loadHistory
 * whenever the history changes.
 */
package com.quavatra.bill.module.shop;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavatra.base.listener.DebouncedClickListener;
import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.quavatra.base.util.AppHelper;
import com.quavatra.base.util.ToastUtil;
import com.quavatra.base.view.WarpLinearLayout;
import com.quavatra.bill.R;

/**
 * ShopSearchActivity — search UI with hot-word chips and a persistent search
 * history stored via {@code AppHelper.putString}.
 */
public class ShopSearchActivity extends BaseSwipeBackActivity {

    // -------------------------------------------------------------------------
    // Views
    // -------------------------------------------------------------------------

    private Context           context;
    private ImageView         backButton;
    private RelativeLayout    searchLayout;
    /**
     * Holds the fixed hot-word chips, filled once in initData.
     */
    private WarpLinearLayout  hotLayout;
    /**
     * Holds history chips; loadHistory empties and refills it.
     */
    private WarpLinearLayout  historyLayout;
    /**
     * Parent section of the history chips, hidden while no history is stored.
     */
    private LinearLayout      historyContainer;
    private LinearLayout      historyDeleteLayout;
    private TextView          searchButton;
    private EditText          searchInput;

    // -------------------------------------------------------------------------
    // State
    // -------------------------------------------------------------------------

    private InputMethodManager inputMethodManager;

    /** Hot search words shown as chips. */
    private String[] hotWords = {"女装", "蚊帐", "面膜", "拖鞋", "风扇", "防晒霜",
            "小白鞋", "睡衣", "凉席", "雨伞", "裙子", "袜子", "水杯", "防晒衣"};

    private ToolbarClickListener clickListener = new ToolbarClickListener();

    // -------------------------------------------------------------------------
    // Lifecycle
    // -------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        context = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_search);

        // Views must exist before initData adds chips to them and initListeners attaches handlers.
        initViews();
        initData();
        initListeners();
    }

    private void initViews() {
        backButton          = findViewById(R.id.imgSearchBack);
        searchLayout        = findViewById(R.id.layoutSearch);
        hotLayout           = findViewById(R.id.layoutHot);
        historyLayout       = findViewById(R.id.layoutHistorySearch);
        historyContainer    = findViewById(R.id.layoutHistory);
        historyDeleteLayout = findViewById(R.id.layoutHistoryDelete);
        searchButton        = findViewById(R.id.tvSearch);
        searchInput         = findViewById(R.id.etSearch);
    }

    private void initData() {
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // Each hot word becomes an inflated chip. A tap replaces the input text with the word,
        // puts the cursor at its end and searches.
        for (int i = 0; i < hotWords.length; i++) {
            final String searchWord = hotWords[i];

            TextView tagTextView = (TextView) LayoutInflater.from(context)
                    .inflate(R.layout.view_search_item, null);
            tagTextView.setText(searchWord);
            hotLayout.addView(tagTextView);

            tagTextView.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onSafeClick(View v) {
                    searchInput.setText(searchWord);
                    searchInput.setSelection(searchWord.length());
                    performSearch();
                }
            });
        }

        // Draws the stored history once at startup; performSearch and the delete action redraw it
        // later.
        loadHistory();
    }

    private void initListeners() {
        backButton.setOnClickListener(clickListener);
        searchButton.setOnClickListener(clickListener);
        historyDeleteLayout.setOnClickListener(clickListener);
        searchInput.setOnClickListener(clickListener);

        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard is hidden on any editor action, before deciding whether to search.
                inputMethodManager.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
                // A null event comes from the keyboard's action key. A hardware Enter searches
                // only on key-up, so one press does not search on both down and up.
                if (event == null
                        || (event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_UP)) {
                    performSearch();
                }
                // Returning true consumes every editor action, including those that did not
                // trigger a search.
                return true;
            }
        });
    }

    // -------------------------------------------------------------------------
    // History management
    // -------------------------------------------------------------------------

    /** Renders the saved search history chips, or hides the section if empty. */
    private void loadHistory() {
        String historyStr = AppHelper.getString("search_history");

        // Old chips are cleared first, so calling this after each search does not duplicate them.
        historyLayout.removeAllViews();

        if (!TextUtils.isEmpty(historyStr)) {
            // The string's order is the display order, newest first, and entries are split on
            // commas.
            String[] historyList = historyStr.split(",");
            historyContainer.setVisibility(View.VISIBLE);
            historyDeleteLayout.setVisibility(View.VISIBLE);

            for (int i = 0; i < historyList.length; i++) {
                final String historyWord = historyList[i];

                TextView tagTextView = (TextView) LayoutInflater.from(context)
                        .inflate(R.layout.view_search_item, null);
                tagTextView.setText(historyList[i]);
                historyLayout.addView(tagTextView);

                tagTextView.setOnClickListener(new DebouncedClickListener() {
                    @Override
                    public void onSafeClick(View v) {
                        searchInput.setText(historyWord);
                        searchInput.setSelection(historyWord.length());
                        performSearch();
                    }
                });
            }
        } else {
            // Missing or empty history hides the whole history section.
            historyContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Adds {@code searchStr} to the front of the stored history,
     * keeping at most 10 entries and skipping duplicates.
     */
    private void saveSearchHistory(String searchStr) {
        if (!TextUtils.isEmpty(searchStr)) {
            String historyStr = AppHelper.getString("search_history");

            // The first stored entry is written alone, with no separator.
            if (TextUtils.isEmpty(historyStr)) {
                AppHelper.putString("search_history", searchStr);
                return;
            }

            String[] historyList = historyStr.split(",");

            // With fewer than 10 entries, an existing word leaves the history unchanged, keeping
            // its position. Otherwise the word is prepended: "b,c" plus "a" gives "a,b,c".
            if (historyList.length < 10) {
                for (int i = 0; i < historyList.length; i++) {
                    if (historyList[i].equals(searchStr)) {
                        return; // Already present, skip duplicate
                    }
                }
                historyStr = "," + historyStr;
                AppHelper.putString("search_history", searchStr + historyStr);
            } else {
                // With 10 or more entries, the string is rebuilt without its last entry:
                // "e0,...,e9" plus "n" gives "n,e0,...,e8". The duplicate check covers only the
                // kept entries, so a word equal to the dropped last entry moves to the front.
                historyStr = "";
                for (int i = historyList.length - 2; i >= 0; i--) {
                    if (historyList[i].equals(searchStr)) {
                        return; // Already present, skip duplicate
                    }
                    // Prepending each earlier entry with its comma rebuilds ",e0,...,e8" in the
                    // original order, ready to follow searchStr.
                    historyStr = historyList[i] + historyStr;
                    historyStr = "," + historyStr;
                }
                AppHelper.putString("search_history", searchStr + historyStr);
            }
        }
    }

    // -------------------------------------------------------------------------
    // Search
    // -------------------------------------------------------------------------

    private void performSearch() {
        // Surrounding spaces are removed before the empty check, so input of only spaces shows the
        // prompt toast and nothing else happens.
        String searchKeyword = searchInput.getText().toString().trim();
        if (TextUtils.isEmpty(searchKeyword)) {
            ToastUtil.showShortToast("请输入搜索关键词");
            return;
        }
        inputMethodManager.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
        // Saving before loadHistory makes the new chip appear when the user comes back to this
        // screen.
        saveSearchHistory(searchKeyword);
        loadHistory();

        Intent intent = new Intent(context, SearchDetailActivity.class);
        // The URL begins with exactly the prefix that SearchDetailActivity keeps in its own
        // WebView; the keyword is appended as typed.
        intent.putExtra("search_detail_url",
                "http://www.5xing.shop/index.php?r=index/search&kw=" + searchKeyword);
        context.startActivity(intent);
    }

    // -------------------------------------------------------------------------
    // Click handling
    // -------------------------------------------------------------------------

    private class ToolbarClickListener extends DebouncedClickListener {
        @Override
        public void onSafeClick(View v) {
            if (v == backButton) {
                onBackPressed();
            } else if (v == searchButton) {
                performSearch();
            } else if (v == historyDeleteLayout) {
                inputMethodManager.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
                // loadHistory treats the empty string as no history and hides the section.
                AppHelper.putString("search_history", "");
                loadHistory();
            }
        }
    }
}
