/*
 * Adapts free and paid skins into two groups of an ExpandableListView, with each child row showing
 * two skins side by side. getSkinAt maps a row and slot to a list index. bindSkinView works out
 * each skin's state from the current SkinManager skin, the presence of its local file and the
 * static downloadingSkins list. Clicks check VIP status for paid skins, then apply a downloaded
 * skin or offer a download. download fetches the package file, saves it under
 * SkinHelper.skinDirectory and applies it.
 */
package com.quavatra.bill.module.skin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.GetDataCallback;
import com.avos.avoscloud.ProgressCallback;
import com.quavatra.base.listener.StatusCallback;
import com.quavatra.base.util.ToastUtil;
import com.quavatra.base.util.UiUtil;
import com.quavatra.bill.AppContext;
import com.quavatra.bill.R;
import com.quavatra.bill.module.settings.SettingMainView;
import com.quavatra.bill.vip.VipDialog;
import com.quavatra.bill.vip.VipManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zhy.changeskin.SkinManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SkinListAdapter extends BaseExpandableListAdapter implements
		View.OnClickListener {

	/**
	 * Static, so in-flight downloads are shared by every adapter instance; contains compares
	 * SkinInfo objects by identity, because SkinInfo defines no equals.
	 */
	public static ArrayList downloadingSkins = new ArrayList();

	/**
	 * The constructor fills index 0 with the built-in default skin; server entries follow in
	 * arrival order, split by price.
	 */
	private ArrayList<SkinInfo> freeSkins = new ArrayList();

	private ArrayList<SkinInfo> vipSkins = new ArrayList();

	// 1:启用 2:已下载未启用 3:正在下载 4:未下载
	private final int SKIN_STATUS_QIYONG = 1, SKIN_STATUS_UNQIYONG = 2,
			SKIN_STATUS_DOWNLOADING = 3, SKIN_STATUS_UNDOWNLOAD = 4;

	@Override
	public int getChildrenCount(int groupPosition) {
		if (groupPosition == 0) {
			// Two skins per row, rounded up: 5 free skins give (5 + 1) / 2 = 3 rows, and the last
			// row has one empty slot.
			return (freeSkins.size() + 1) / 2;
		}
		return (vipSkins.size() + 1) / 2;
	}

	public SkinListAdapter() {
		// The default skin has no packageFile, which getSkinFilePath and isDownloaded treat as the
		// built-in skin.
		SkinInfo defaultSkin = new SkinInfo();
		defaultSkin.price = 0;
		defaultSkin.name = "默认皮肤";
		defaultSkin.previewUrl = "drawable://" + R.drawable.default_skin;
		// Removing the cached drawable URI makes ImageLoader decode the preview again.
		ImageLoader.getInstance().getMemoryCache().remove(defaultSkin.previewUrl);
		freeSkins.add(defaultSkin);
	}

	public void addSkins(List<SkinInfo> result) {
		for (SkinInfo s : result) {
			if (s.price <= 0) {
				freeSkins.add(s);
			} else {
				vipSkins.add(s);
			}
		}
	}

	public SkinInfo getSkinAt(int groupPosition, int childPosition, int subIndex) {
		if (groupPosition == 1) {
			// Row 2, slot 1 maps to index 2 * 2 + 1 = 5; indexes past the end return null, which
			// leaves the right slot empty.
			int index = childPosition * 2 + subIndex;
			return index < vipSkins.size()
					? (SkinInfo) vipSkins.get(index)
					: null;
		} else {
			int index = childPosition * 2 + subIndex;
			return index < freeSkins.size()
					? (SkinInfo) freeSkins.get(index)
					: null;
		}
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return null;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.bill_skin_adapter, null);
		}

		// The left slot always exists, because the row count rounds up from the list size.
		SkinInfo skin = (SkinInfo) getSkinAt(groupPosition, childPosition, 0);
		if (skin != null) {
			bindSkinView(convertView.findViewById(R.id.skin1), skin,
					groupPosition, childPosition);
		}

		skin = (SkinInfo) getSkinAt(groupPosition, childPosition, 1);
		if (skin != null) {
			bindSkinView(convertView.findViewById(R.id.skin2), skin,
					groupPosition, childPosition);
		} else {
			// The slot is hidden rather than left out, keeping the row layout; bindSkinView makes
			// it visible again when a recycled row is reused.
			convertView.findViewById(R.id.skin2).setVisibility(View.INVISIBLE);
		}

		return convertView;
	}

	private void bindSkinView(View parent, SkinInfo skin, int groupPosition,
			int childPosition) {
		// The tag carries the skin to onClick.
		parent.setTag(skin);
		parent.setOnClickListener(this);
		parent.setVisibility(View.VISIBLE);
		ImageView icon = (ImageView) parent.findViewById(R.id.img);
		TextView name = (TextView) parent.findViewById(R.id.name);
		ImageLoader.getInstance().displayImage(skin.previewUrl, icon);
		name.setText(skin.name);
		TextView qiyongView = (TextView) parent.findViewById(R.id.qiyong);
		ImageView statusIcon = (ImageView) parent.findViewById(R.id.statusIcon);
		TextView size = (TextView) parent.findViewById(R.id.size);
		TextView downloadCount = (TextView) parent
				.findViewById(R.id.downloadCount);

		ProgressBar progress = (ProgressBar) parent
				.findViewById(R.id.progressBar);
		String skinName = SkinManager.getInstance().getCurrentSkinName();
		// With no skin set, the name becomes "default", which equals getSkinFilePath for the
		// built-in skin, so that skin shows as enabled.
		if (TextUtils.isEmpty(skinName)) {
			skinName = "default";
		}

		// Checked in priority order: active, then file present, then in downloadingSkins,
		// otherwise not downloaded.
		int status = skinName.equals(getSkinFilePath(skin))
				? SKIN_STATUS_QIYONG
				: (isDownloaded(skin) ? SKIN_STATUS_UNQIYONG
						: (downloadingSkins.contains(skin)
								? SKIN_STATUS_DOWNLOADING
								: SKIN_STATUS_UNDOWNLOAD));
		// Reset first because rows are recycled, so no view keeps the state of the skin it showed
		// before.
		downloadCount.setVisibility(View.GONE);
		progress.setVisibility(View.GONE);
		downloadCount.setText(skin.downloadCount + "人下载");
		statusIcon.setVisibility(View.GONE);
		switch (status) {
			case SKIN_STATUS_QIYONG :
				qiyongView.setText("启用");
				statusIcon.setImageResource(R.drawable.icon_skin_qiyong);
				statusIcon.setVisibility(View.VISIBLE);
				size.setVisibility(View.GONE);
				break;
			case SKIN_STATUS_UNQIYONG :
				if (groupPosition == 0) {
					qiyongView.setText("未启用");
				} else {
					qiyongView.setText("会员专享");
				}
				statusIcon.setImageResource(R.drawable.icon_skin_yixiazai);
				size.setVisibility(View.GONE);
				break;
			case SKIN_STATUS_UNDOWNLOAD :
				if (groupPosition == 0) {
					qiyongView.setText("免费下载");
				} else {
					qiyongView.setText("会员专享");
				}
				statusIcon.setImageResource(R.drawable.icon_skin_xiazai);
				size.setVisibility(View.VISIBLE);
				// Only the not-downloaded case reads packageFile here; the built-in skin never
				// reaches it, because isDownloaded returns true for it.
				size.setText(SkinHelper.formatSize(skin.packageFile.getSize()));
				break;
			case SKIN_STATUS_DOWNLOADING :
				qiyongView.setText("正在下载");
				statusIcon.setImageResource(R.drawable.icon_skin_xiazai);
				size.setVisibility(View.VISIBLE);
				progress.setVisibility(View.VISIBLE);
				progress.setProgress(skin.progress);
				break;
		}
	}

	@Override
	public Object getGroup(int groupPosition) {
		return null;
	}

	@Override
	public int getGroupCount() {
		return 2;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return 0;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		// A new TextView is built for every call; convertView is not reused.
		TextView text = new TextView(parent.getContext());
		text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
		if (groupPosition == 0) {
			text.setText("免费皮肤");
		} else {
			text.setText("会员皮肤");
		}
		text.setTextColor(parent.getResources().getColor(
				R.color.main_text_color_black));
		text.setPadding(UiUtil.dpToPx(15), UiUtil.dpToPx(15), 0,
				UiUtil.dpToPx(8));
		return text;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	public static void download(final BaseExpandableListAdapter adapter,
			final SkinInfo skin) {
		// A second request for a skin already in flight is dropped.
		if (downloadingSkins.contains(skin)) {
			return;
		}
		downloadingSkins.add(skin);
		skin.packageFile.getDataInBackground(new GetDataCallback() {

			@Override
			public void done(byte[] data, AVException e) {
				if (e == null) {
					try {
						saveSkinFile(data, skin);
						skin.downloadCount++;
						AVObject obj = AVObject.createWithoutData("SkinPackage",
								skin.objectId);
						// The server-side counter is incremented with a background save whose
						// result is not checked, while the local count is bumped directly.
						obj.increment("downloadCount");
						obj.saveInBackground();
						// Removed from the downloading list only after saving succeeds; if saving
						// throws, the catch below removes it.
						downloadingSkins.remove(skin);
						// A finished download is applied at once as the current skin.
						SkinHelper.changeSkin(getSkinFilePath(skin),
								skin.packageName);
						AppContext.postDelayed(new Runnable() {
							@Override
							public void run() {
								adapter.notifyDataSetChanged();
							}
						}, 200);
					} catch (IOException e1) {

						e1.printStackTrace();
						ToastUtil.showShortToast("下载失败：" + e1.getMessage());
						// Both failure paths remove the skin from the list and refresh, so the row
						// goes back to the not-downloaded state.
						downloadingSkins.remove(skin);
						adapter.notifyDataSetChanged();
					}
				} else {
					ToastUtil.showShortToast("下载失败：" + e.getMessage());
					downloadingSkins.remove(skin);
					adapter.notifyDataSetChanged();
				}
			}
		}, new ProgressCallback() {
			@Override
			public void done(Integer percent) {
				// Each progress step repaints the whole list so the row's bar follows the
				// download.
				skin.progress = percent.intValue();
				adapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}

	public static boolean isDownloaded(SkinInfo skin) {
		if (skin.packageFile == null) {
			// Counts the built-in skin as always present.
			return true;
		}
		String path = getSkinFilePath(skin);
		File file = new File(path);
		return file.exists();
	}

	public static String getSkinFilePath(SkinInfo skin) {
		if (skin.packageFile == null) {
			return "default";
		}
		// The file name joins the skin name with the hash of the package URL, so a changed package
		// URL gives a new file name.
		return SkinHelper.skinDirectory + skin.name
				+ skin.packageFile.getUrl().hashCode() + ".rar";
	}

	private static void saveSkinFile(byte[] data, SkinInfo skin)
			throws IOException {
		File dir = new File(SkinHelper.skinDirectory);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		File file = new File(getSkinFilePath(skin));
		String dirPath = dir.getCanonicalPath();
		if (!dirPath.endsWith(File.separator)) {
			dirPath = dirPath + File.separator;
		}
		// The canonical path must lie under the skin directory plus a trailing separator, so a
		// name that resolves elsewhere, such as through "..", or a sibling folder sharing the
		// prefix, throws IOException, which download reports as a failure.
		if (!file.getCanonicalPath().startsWith(dirPath)) {
			throw new IOException("Skin file path is outside the skin directory");
		}
		file.createNewFile();
		FileOutputStream fos = new FileOutputStream(file);
		fos.write(data);
		fos.flush();
		fos.close();
	}

	@Override
	public void onClick(final View v) {
		final SkinInfo skin = (SkinInfo) v.getTag();

		if (skin.price > 0
				&& VipManager.checkVipStatus(AVUser.getCurrentUser()) != 0) {
			if (AVUser.getCurrentUser() == null) {
				SettingMainView.showLoginDialog((Activity) v.getContext(),
						new StatusCallback() {
							@Override
							public void onStatus(String msg, int status) {
								// After the login dialog reports back, the click is replayed so
								// the checks run again with the new user.
								v.performClick();
							}
						});
				return;
			}
			String message;
			if (VipManager.checkVipStatus(AVUser.getCurrentUser()) == 2) {
				message = "您的会员已过期，升级后才可以使用该皮肤。";
			} else {
				message = "您还不是会员，请先升级成会员后才可以使用该皮肤。";
			}
			VipDialog.showVipDialog((Activity) v.getContext(), message);
			return;
		}

		if (skin.packageFile == null) {
			// Empty arguments switch back to the built-in skin.
			SkinHelper.changeSkin("", "");
		} else if (isDownloaded(skin)) {
			SkinHelper.changeSkin(getSkinFilePath(skin), skin.packageName);
			AppContext.postDelayed(new Runnable() {
				@Override
				public void run() {
					notifyDataSetChanged();
				}
			}, 200);
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					v.getContext());
			builder.setMessage("下载皮肤包将消耗"
					+ SkinHelper.formatSize(skin.packageFile.getSize())
					+ "流量，是否下载该皮肤包");
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					download(SkinListAdapter.this, skin);
				}
			});
			builder.show();
		}
		// Runs on every path that reaches here, so the list repaints at once; the 200 ms refresh
		// above repaints again after the skin change.
		notifyDataSetChanged();
	}
}
