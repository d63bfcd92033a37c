/*
 * Screen for creating a new account book or editing one passed in as the "account" extra: the user
 * types a name and picks one of eight colour swatches. Saving checks that the name is non-empty
 * and unique. It then creates the cloud record when the account has no objectId, or updates it
 * otherwise. Only after the cloud save succeeds is the local row written, the screen closed, the
 * account selected and the left drawer reloaded; on failure the loading state is hidden, the error
 * is shown and the screen stays open.
 */
package com.quavatra.bill.module.bill.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.SaveCallback;
import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.quavatra.base.util.ToastUtil;
import com.quavatra.bill.R;
import com.quavatra.bill.module.bill.account.AccountManager;
import com.quavatra.bill.module.bill.cloud.AccountRemote;
import com.quavatra.bill.module.bill.model.AccountModel;
import com.quavatra.bill.module.bill.view.AccountLeftDrawer;

import java.io.Serializable;

public class AddAccountActivity extends BaseSwipeBackActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private TextView cancelView;
    private TextView saveView;

    private GridView colorGrid;

    private EditText nameEdit;
    private RelativeLayout editLayout;
    private ColorAdapter colorAdapter;

    /**
     * 1-based colour number, 1 to 8, while grid positions run 0 to 7.
     */
    private int colorIndex = 1;
    private AccountModel account;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_account);

        // Without an extra a fresh model is used, and its empty objectId later sends saving down
        // the create path.
        Serializable serializable = getIntent().getSerializableExtra("account");
        if (serializable == null) {
            account = new AccountModel();
        } else {
            account = (AccountModel) serializable;
        }
        initViews();
        bindListeners();
    }

    private void initViews() {
        cancelView = (TextView) findViewById(R.id.cancel);
        saveView = (TextView) findViewById(R.id.save);
        colorGrid = (GridView) findViewById(R.id.gridview);
        colorGrid.setAdapter(colorAdapter = new ColorAdapter());

        nameEdit = (EditText) findViewById(R.id.edit);
        // Puts the cursor after the existing name so typing appends to it.
        nameEdit.setText(account.name);
        if (!TextUtils.isEmpty(account.name)) {
            nameEdit.setSelection(account.name.length());
        }
        // Seeds the check mark from the account, replacing the default of 1.
        colorIndex = account.colorIndex;
        editLayout = (RelativeLayout) findViewById(R.id.addedit_layout);
        editLayout.setOnClickListener(this);
    }

    private void bindListeners() {
        cancelView.setOnClickListener(this);
        saveView.setOnClickListener(this);
        colorGrid.setOnItemClickListener(this);
    }

    public void onClick(View v) {
        if (v == cancelView) {
            finish();
        } else if (v == saveView) {
            String name = nameEdit.getText().toString();
            if (TextUtils.isEmpty(name)) {
                ToastUtil.showShortToast("请输入账本名称");
                return;
            }

            // The typed name goes into the model before the uniqueness check, which compares it
            // against every other stored row by _id.
            account.name = name;

            // isNameUnique shows its own toast on a clash, so this only returns.
            if (!AccountManager.isNameUnique(account)) {
                return;
            }

            // An empty objectId means the account was never saved to the cloud.
            if (TextUtils.isEmpty(account.objectId)) {
                showLoading("正在创建账本...");
                AccountRemote.createAccount(account, new SaveCallback() {
                    @Override
                    public void done(AVException e) {
                        if (e == null) {
                            // AccountRemote has already copied the new objectId onto the model, so
                            // the local row is stored with it.
                            AccountManager.addLocal(account);
                            finish();
                            // Selection is matched by name, so the row must already be stored for
                            // its flag to be set.
                            AccountManager.setSelectedAccount(account);
                            if (AccountLeftDrawer.instance != null) {
                                AccountLeftDrawer.instance.reloadAccounts();
                            }
                        } else {
                            hideLoading();
                            ToastUtil.showShortToast(e.getMessage());
                        }
                    }
                });
            } else {
                showLoading("正在修改账本...");
                AccountRemote.updateAccount(account, new SaveCallback() {
                    @Override
                    public void done(AVException e) {
                        if (e == null) {
                            // updateLocal keys on objectId, which this path already had.
                            AccountManager.updateLocal(account);
                            finish();
                            AccountManager.setSelectedAccount(account);
                            if (AccountLeftDrawer.instance != null) {
                                AccountLeftDrawer.instance.reloadAccounts();
                            }
                        } else {
                            hideLoading();
                            ToastUtil.showShortToast(e.getMessage());
                        }
                    }
                });
            }

        } else if (v == editLayout) {
            // Tapping anywhere in the edit area opens the keyboard for the name field.
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(nameEdit, 0);
        }
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 maps to colour 1; tapping the fourth swatch (position 3) stores 4 on both the
        // field and the model, and the redraw moves the check mark there.
        colorIndex = position + 1;
        account.colorIndex = colorIndex;
        colorAdapter.notifyDataSetChanged();
    }

    class ColorAdapter extends BaseAdapter {
        /**
         * Fixed at eight swatches, matching account_bg_1 to account_bg_8.
         */
        public int getCount() {
            return 8;
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View view = getLayoutInflater().inflate(R.layout.add_account_color_grid_item, null);

            // The swatch drawable follows position + 1, with the first background as fallback.
            switch (position + 1) {
                case 1:
                    view.findViewById(R.id.view).setBackgroundResource(R.drawable.account_bg_1);
                    break;
                case 2:
                    view.findViewById(R.id.view).setBackgroundResource(R.drawable.account_bg_2);
                    break;
                case 3:
                    view.findViewById(R.id.view).setBackgroundResource(R.drawable.account_bg_3);
                    break;
                case 4:
                    view.findViewById(R.id.view).setBackgroundResource(R.drawable.account_bg_4);
                    break;
                case 5:
                    view.findViewById(R.id.view).setBackgroundResource(R.drawable.account_bg_5);
                    break;
                case 6:
                    view.findViewById(R.id.view).setBackgroundResource(R.drawable.account_bg_6);
                    break;
                case 7:
                    view.findViewById(R.id.view).setBackgroundResource(R.drawable.account_bg_7);
                    break;
                case 8:
                    view.findViewById(R.id.view).setBackgroundResource(R.drawable.account_bg_8);
                    break;
                default:
                    view.findViewById(R.id.view).setBackgroundResource(R.drawable.account_bg_1);
                    break;
            }

            // The R.id.gou view marks the chosen swatch and is hidden on all the others.
            if (position == colorIndex - 1) {
                view.findViewById(R.id.gou).setVisibility(View.VISIBLE);
            } else {
                view.findViewById(R.id.gou).setVisibility(View.GONE);
            }

            return view;
        }
    }
}
