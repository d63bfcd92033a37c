/*
 * Lists the bills handed over in the static sharedBills field, titles the page from the first
 * bill, and opens WriteBillActivity to edit a tapped bill. When the editor returns, the bill is
 * reloaded from the database by _id and swapped into the shared list, so the adapter shows the
 * stored version. Callers fill sharedBills before starting this activity, and they receive
 * RESULT_OK after any edit round trip.
 */
package com.quavatra.bill.module.chart;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quavatra.base.db.DbUtils;
import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.quavatra.bill.R;
import com.quavatra.bill.module.bill.WriteBillActivity;
import com.quavatra.bill.module.bill.adapter.PagedBillAdapter;
import com.quavatra.bill.module.bill.model.BillModel;
import com.quavatra.bill.module.chart.adapter.BillListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 账单详情页，显示传入的账单列表
 * 
 */
public class BillDetailActivity extends BaseSwipeBackActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * 由调用方传入的账单列表
	 */
	public static ArrayList<BillModel> sharedBills;

	private ImageView imgBack;
	private TextView tvTitle;
	private ListView list;
	/**
	 * 当前所修改的账单
	 */
	private BillModel billCurrent;
	/**
	 * 适配器
	 */
	private BillListAdapter abListAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bill_detail);
		initView();
		intiListener();
	}

	private void initView() {
		imgBack = (ImageView) findViewById(R.id.imgBack);
		list = (ListView) findViewById(R.id.list);
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		// The title comes from the first bill: its type name when it has the default icon,
		// otherwise its own name.
		if (sharedBills != null) {
			BillModel b = sharedBills.get(0);
			boolean isDefault = PagedBillAdapter.isDefaultIcon(b);
			if (isDefault) {
				String m = PagedBillAdapter.getTypeName(b.type, b.nameIndex);
				tvTitle.setText(m);
			} else {
				tvTitle.setText(b.name);
			}
		}
		abListAdapter = new BillListAdapter();
		abListAdapter.setBills(sharedBills);
		list.setAdapter(abListAdapter);
		list.setOnItemClickListener(this);
	}

	private void intiListener() {
		imgBack.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == imgBack) {
			finish();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(this, WriteBillActivity.class);
		billCurrent = abListAdapter.getBill(position);
		intent.putExtra("bill", billCurrent);
		// billCurrent is kept so onActivityResult can find and replace this bill; 10002 must match
		// the check there.
		startActivityForResult(intent, 10002);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// This runs whatever the resultCode is, so even a cancelled edit reports RESULT_OK and
		// rereads the bill.
		if (requestCode == 10002) {
			setResult(RESULT_OK);
			if (billCurrent != null) {
				HashMap<String, Object> conditions = new HashMap<String, Object>();
				conditions.put("_id", billCurrent._id);
				List<BillModel> back = DbUtils.queryWhere(conditions,
						BillModel.class);
				// Only an exact single match replaces the old entry. The fresh copy is appended at
				// the end, so the edited bill moves to the bottom of the list.
				if (back != null && back.size() == 1) {
					sharedBills.remove(billCurrent);
					sharedBills.add(back.get(0));
					abListAdapter.setBills(sharedBills);
					abListAdapter.notifyDataSetChanged();
				}
			}
		}
	}
}
