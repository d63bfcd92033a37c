/*
 * Search screen. The user types a keyword or taps a saved one, and results are fetched ten at a
 * time through CommerceSearchApi and shown two per row in a MainAdapter. A state value (idle,
 * loading, loaded, failed) and a request counter work together: scrolling to the bottom loads the
 * next page only after the previous page succeeded, and replies to superseded searches are
 * dropped. Submitted keywords are kept in a comma-separated preference string of at most ten
 * entries, shown as tappable chips, and also sent to the backend.
 */
package com.beldenia.commerce.module.search;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.FindCallback;
import com.quavatra.base.listener.DebouncedClickListener;
import com.quavatra.base.util.AppConfig;
import com.quavatra.base.util.AppHelper;
import com.quavatra.base.util.ToastUtil;
import com.quavatra.base.view.WarpLinearLayout;
import com.beldenia.commerce.R;
import com.beldenia.commerce.common.CommerceSwipeBackActivity;
import com.beldenia.commerce.util.AddressConverter;
import com.beldenia.commerce.module.main.adapter.MainAdapter;
import com.beldenia.commerce.module.main.adapter.cards.CommercePair;
import com.beldenia.commerce.module.model.CommerceModel;

import java.util.ArrayList;
import java.util.List;

public class CommerceSearchActivity extends CommerceSwipeBackActivity implements View.OnClickListener, TextView.OnEditorActionListener
{
    /**
     * Only LOADED and IDLE let searchPage issue a request. FAILED blocks further paging until
     * startSearch resets the state to IDLE.
     */
    private static int    STATE_IDLE    = -1;
    private static int    STATE_LOADED  = 0;
    private static int    STATE_FAILED  = 1;
    private static int    STATE_LOADING = 2;
    private        TextView   searchButton;
    private        EditText   searchEdit;
    private        RecyclerView recyclerView;
    private        LinearLayout   historyLayout;
    private        LinearLayout   historyDeleteLayout;
    private        WarpLinearLayout historySearchLayout;

    /**
     * Zero-based page index; CommerceSearchApi turns it into a skip of page × 10.
     */
    private int        page;
    private MainAdapter adapter;

    private int    state = STATE_IDLE;
    private String keyword;
    /**
     * Incremented for every request. Each callback compares its captured copy against this field
     * and ignores its reply if a newer request has started.
     */
    private int    requestId;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_commerce_search);

        initViews();
    }

    private void initViews()
    {
        searchButton = (TextView) findViewById(R.id.search_text);
        searchButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(adapter = new MainAdapter());
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
                // This fires on every scroll event while the last item is fully visible. Repeated
                // calls do nothing because searchPage returns unless the state is LOADED or IDLE.
                if (manager.findLastCompletelyVisibleItemPosition() == manager.getItemCount() - 1)
                {
                    CommerceSearchActivity.this.searchPage();
                }
            }
        });

        searchEdit = (EditText) findViewById(R.id.search_edit);
        searchEdit.setOnEditorActionListener(this);

        historyLayout = (LinearLayout) findViewById(R.id.layoutHistory);
        historyDeleteLayout = (LinearLayout) findViewById(R.id.layoutHistoryDelete);
        historySearchLayout = (WarpLinearLayout) findViewById(R.id.layoutHistorySearch);

        historyDeleteLayout.setOnClickListener(this);

        loadSearchHistory();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
        // Returns false in every case, so the IME still handles the action itself. Empty text is
        // ignored, but whitespace-only text is not empty to TextUtils.isEmpty and is searched.
        if (actionId == EditorInfo.IME_ACTION_SEARCH)
        {
            if (TextUtils.isEmpty(searchEdit.getText().toString())) return false;

            // startSearch sets the keyword field first, so the two calls below use the text just
            // submitted.
            startSearch();
            //记录记录
            saveSearchHistory(keyword);
            //记录搜索词
            recordKeyword(keyword);
        }
        return false;
    }

    private void loadSearchHistory()
    {
        // Entries are separated by commas, newest first. A keyword that itself contains a comma
        // therefore shows up as several chips.
        String history = AppHelper.getString("commerce_search_history");
        // Clearing first keeps a reload, such as after deleting history, from duplicating chips.
        historySearchLayout.removeAllViews();
        if (!TextUtils.isEmpty(history))
        {
            final String[] historyArray = history.split(",");
            // Only the delete row is made visible here. historyLayout is only ever hidden, by the
            // else branch below or by startSearch.
            historyDeleteLayout.setVisibility(View.VISIBLE);
            for (int i = 0; i < historyArray.length; i++)
            {
                final String word = historyArray[i];
                TextView textView = (TextView) LayoutInflater.from(this).inflate(R.layout.view_search_item, null);
                textView.setText(historyArray[i]);
                historySearchLayout.addView(textView);
                textView.setOnClickListener(new DebouncedClickListener()
                {
                    @Override
                    public void onSafeClick(View v)
                    {
                        // A chip tap sets the text, moves the cursor to the end and searches. It
                        // does not save history or record the keyword again.
                        searchEdit.setText(word);
                        searchEdit.setSelection(word.length());
                        startSearch();
                    }
                });
            }
        }
        else
        {
            historyLayout.setVisibility(View.GONE);
        }
    }

    private void startSearch()
    {
        historyLayout.setVisibility(View.GONE);
        // 隐藏软键盘
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);

        // Page loads read this field, not the edit box, so editing the text without resubmitting
        // does not change what later pages fetch.
        keyword = searchEdit.getText().toString();

        // Resets to IDLE so searchPage starts at page 0, even if a request is already running. A
        // late reply from the old keyword is ignored once it lands.
        state = STATE_IDLE;
        searchPage();
    }

    @Override
    public void onClick(View v)
    {
        if (v == searchButton)
        {
            if (TextUtils.isEmpty(searchEdit.getText().toString())) return;

            startSearch();
            //记录记录
            saveSearchHistory(keyword);
            //记录搜索词
            recordKeyword(keyword);
        }
        else if (v == historyDeleteLayout)
        {
            // 隐藏软键盘
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
            // An empty string counts as no history in loadSearchHistory, which then hides the
            // whole history block.
            AppHelper.putString("commerce_search_history", "");
            loadSearchHistory();
        }
    }

    private void searchPage()
    {
        // Returns while a request is in flight or after a failure.
        if (state != STATE_LOADED && state != STATE_IDLE) return;

        // Paging advances only from LOADED. For example, after page 0 loads, reaching the bottom
        // requests page 1, which skips 10 results; IDLE restarts at page 0.
        if (state == STATE_LOADED)
        {
            page++;
        }
        else
        {
            page = 0;
        }

        state = STATE_LOADING;
        // The value captured here is what the callback checks against requestId.
        final int currentRequest = ++requestId;

        CommerceSearchApi.searchCommerce(keyword, page, 10, new FindCallback<AVObject>()
        {
            @Override
            public void done(List<AVObject> list, AVException e)
            {
                // A reply for an older keyword or page is dropped here, before it can touch the
                // adapter or the state.
                if (currentRequest != requestId) return;
                if (e == null)
                {
                    // An empty first page shows the no-data view. An empty later page only sets
                    // FAILED, which ends paging for this keyword.
                    if (list == null || list.size() == 0)
                    {
                        if (page == 0)
                        {
                            findViewById(R.id.nodata).setVisibility(View.VISIBLE);
                            recyclerView.setVisibility(View.GONE);
                        }
                        state = STATE_FAILED;
                        return;
                    }
                    state = STATE_LOADED;

                    if (page == 0)
                    {
                        // The adapter is cleared only for page 0, so later pages append to the
                        // rows already shown.
                        adapter.clear();
                    }
                    findViewById(R.id.nodata).setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                    List<CommerceModel> models = new ArrayList<>();
                    for (int i = 0; i < list.size(); i++)
                    {
                        // Objects whose class name is not "CommerceModel" are skipped. If every
                        // object is skipped, no rows are added.
                        if (list.get(i).getClassName().equals("CommerceModel"))
                        {
                            models.add(AddressConverter.toCommerceModel(list.get(i)));
                        }
                    }
                    // Two models per row
                    for (int i = 0; i < (models.size() + 1) / 2; i++)
                    {
                        // With 5 models the loop runs (5+1)/2 = 3 times and makes the pairs (0,1),
                        // (2,3) and (4,null).
                        CommercePair commercePair = new CommercePair(models.get(i * 2), models.size() > i * 2 + 1 ? models.get(i * 2 + 1) : null);
                        CommerceModel lastModel = models.get(models.size() - 1);
                        adapter.addItem(commercePair);
                    }
                    adapter.notifyDataSetChanged();
                }
                else
                {
                    // After an error, scrolling cannot leave FAILED, so only a new search resumes
                    // loading.
                    state = STATE_FAILED;
                    ToastUtil.showShortToast("搜索失败：code = " + e.getCode());
                }
            }
        });
    }

    /**
     *  保存搜索历史
     */
    private void saveSearchHistory(String keyword)
    {
        // An empty keyword is never stored.
        if (TextUtils.isEmpty(keyword)) return;
        String history = AppHelper.getString("commerce_search_history");
        if (TextUtils.isEmpty(history))
        {
            AppHelper.putString("commerce_search_history", keyword);
        }
        else
        {
            // Under 10 entries, the keyword is added at the front unless it is already present. At
            // 10 or more, only the first 9 are kept and checked for a duplicate, then the keyword
            // is put in front.
            String[] historyArray = history.split(",");
            if (historyArray.length < 10)
            {
                for (int i = 0; i < historyArray.length; i++)
                {
                    if (historyArray[i].equals(keyword)) return;
                }
                // For example, history "b,c" plus keyword "a" becomes "a,b,c".
                history = new StringBuilder().append(keyword).append(",").append(history).toString();
                AppHelper.putString("commerce_search_history", history);
            }
            else
            {
                String newHistory = "";
                // Walks backwards over indexes 8 down to 0 and prepends each one
                // with a leading comma. For 10 entries a..j this rebuilds ",a,b,...,i", and adding
                // the keyword gives 10 entries again.
                for (int i = 8; i >= 0; i--)
                {
                    // A duplicate among the first nine leaves the stored history unchanged, so the
                    // keyword does not move to the front. A keyword equal only to the tenth entry
                    // passes this check: with a..j and keyword j, the result is "j,a,...,i".
                    if (historyArray[i].equals(keyword)) return;
                    newHistory = new StringBuilder().append(historyArray[i]).append(newHistory).toString();
                    newHistory = new StringBuilder().append(",").append(newHistory).toString();
                }

                newHistory = new StringBuilder().append(keyword).append(newHistory).toString();
                AppHelper.putString("commerce_search_history", newHistory);
            }
        }
    }

    /**
     * 记录搜索关键字
     * @param keyword 关键字
     */
    private void recordKeyword(String keyword)
    {
        // Empty keywords are not sent to the backend.
        if (!TextUtils.isEmpty(keyword))
        {
            CommerceSearchApi.saveSearchKeyword(keyword, getPackageName(), AppConfig.versionName);
        }
    }
}
