/*
 * Lists the category budgets of a UserSettingModel, lets the user drag them into a new order and
 * adds new ones. start stores the model in a static field before launching, and onCreate builds
 * the list over that model's list. New entries come back from AddBudgetClassifyActivity through
 * its static editingBudget and are inserted at the top. Inserts go straight into the passed
 * model's list, so CycleSettingActivity, which passed it in, sees them when it resumes.
 */
package com.quavatra.bill.module.settings.account.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.quavatra.bill.R;
import com.quavatra.bill.module.settings.account.activity.budget.BudgetClassifyAdapter;
import com.quavatra.bill.module.settings.account.model.UserSettingModel;

public class BudgetClassifyActivity extends BaseSwipeBackActivity implements View.OnClickListener {

    /**
     * Shared through a static field set in start; it must be set before onCreate runs, or
     * the screen closes at once.
     */
    private static UserSettingModel settings;

    private ImageView backButton;
    private TextView emptyText;
    private TextView contentText;
    private RecyclerView recyclerView;
    private BudgetClassifyAdapter adapter;
    private TextView addButton;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (settings == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_budget_classify);

        initViews();

        setupRecycler();

        setListeners();

    }

    private void initViews() {
        backButton = (ImageView) findViewById(R.id.imgBack);
        emptyText = (TextView) findViewById(R.id.text_no_data);
        contentText = (TextView) findViewById(R.id.text);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        addButton = (TextView) findViewById(R.id.addClassify);

    }


    /**
     * The empty-state toggle here matches updateEmptyState: with no entries only the placeholder
     * text shows, otherwise only the content text.
     */
    private void setupRecycler() {
        if (settings.list.size() == 0) {
            emptyText.setVisibility(View.VISIBLE);
            contentText.setVisibility(View.GONE);
        } else {
            emptyText.setVisibility(View.GONE);
            contentText.setVisibility(View.VISIBLE);
        }
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter is built over settings.list itself, the same list that onActivityResult adds
        // to, so its notify calls describe changes to that list.
        adapter = new BudgetClassifyAdapter(settings.list);
        recyclerView.setAdapter(adapter);

        // An ItemTouchHelper with ReorderCallback turns long-press drags into adapter moves.
        ReorderCallback callback = new ReorderCallback(adapter);
        ItemTouchHelper helper = new ItemTouchHelper(callback);
        helper.attachToRecyclerView(recyclerView);
    }

    private void updateEmptyState() {
        if (settings.list.size() == 0) {
            emptyText.setVisibility(View.VISIBLE);
            contentText.setVisibility(View.GONE);
        } else {
            emptyText.setVisibility(View.GONE);
            contentText.setVisibility(View.VISIBLE);
        }
    }

    private void setListeners() {
        backButton.setOnClickListener(this);
        addButton.setOnClickListener(this);
    }

    /**
     * Stores the model statically, so it is available in onCreate, then starts for a result with
     * request code 10005.
     */
    public static void start(Activity activity, UserSettingModel s) {
        Intent intent = new Intent(activity, BudgetClassifyActivity.class);
        settings = s;
        activity.startActivityForResult(intent, 10005);
    }

    @Override
    public void onClick(View v) {
        if (v == backButton) {
            finish();
        } else if (v == addButton) {
            // Passing null makes AddBudgetClassifyActivity create a fresh bean.
            AddBudgetClassifyActivity.start(this, null);
        }

    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On OK, the bean saved by AddBudgetClassifyActivity is read from its static field; the
        // request code isn't checked. If the list doesn't contain the bean yet, it goes in at
        // index 0, the empty state is updated and one insert at 0 is announced. Otherwise the row
        // at its current index is refreshed.
        if (resultCode == RESULT_OK) {
            UserSettingModel.BudgetClassifyBean newBudget = AddBudgetClassifyActivity.editingBudget;
            if (!settings.list.contains(newBudget)) {
                settings.list.add(0, newBudget);
                updateEmptyState();
                adapter.notifyItemRangeInserted(0, 1);
            } else {
                adapter.notifyItemRangeChanged(settings.list.indexOf(newBudget), 1);
            }
        }
    }


    /**
     * Drag-only callback: rows may be dragged in all four directions, and swiping is switched off.
     */
    public class ReorderCallback extends ItemTouchHelper.Callback {

        private BudgetClassifyAdapter adapter;

        public ReorderCallback(BudgetClassifyAdapter adapter) {
            super();
            this.adapter = adapter;
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
            // Zero swipe flags mean a swipe is never started, so onSwiped has nothing to do.
            final int swipeFlags = 0;
            return makeMovementFlags(dragFlags, swipeFlags);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            // The adapter positions of the dragged row and of the row under it are passed to
            // moveItem; returning true reports the move as done.
            final int fromPosition = viewHolder.getAdapterPosition();
            final int toPosition = target.getAdapterPosition();
            adapter.moveItem(fromPosition, toPosition);
            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        }

        @Override
        public void onChildDrawOver(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            super.onChildDrawOver(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            if (dX != 0 && dY != 0 || isCurrentlyActive) {

                BudgetClassifyAdapter adapter = (BudgetClassifyAdapter) recyclerView.getAdapter();

            }
        }
    }
}
