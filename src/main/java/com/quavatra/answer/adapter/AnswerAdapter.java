/*
 * Binds a list of answer models to rows of the question_adapter layout and lets a row's author
 * soft-delete it. Callers fill the list through addItems and clearItems. getView reads the shared
 * models list and renders content through ImageUtils.renderImages, passing this adapter as the
 * download callback. It also tags the delete view with the row's model. onClick later reads that
 * tag, marks the server row deleted and drops the model locally once the save succeeds, while
 * onSuccess redraws every row after a download finishes.
 */
package com.quavatra.answer.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.SaveCallback;
import com.quavatra.answer.model.AnswerModel;
import com.quavatra.answer.model.BaseModel;
import com.quavatra.base.BaseApplication;
import com.quavatra.base.listener.DownloadCallback;
import com.quavatra.base.util.ImageDownloader;
import com.quavatra.base.util.ToastUtil;
import com.quavatra.common.ImageHelper;
import com.quavatra.common.ImageUtils;
import com.quavatra.common.UserInfoHelper;
import com.quavatra.forum.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AnswerAdapter extends BaseAdapter implements View.OnClickListener, DownloadCallback {

    /**
     * Backing list for every position-based method; getView, onClick and the save callback all
     * read or change this same instance.
     */
    private ArrayList<BaseModel> models = new ArrayList<BaseModel>();

    private static final SimpleDateFormat dateFormat = new SimpleDateFormat(
            "yyyy/MM/dd");

    public Object getItem(int position) {
        return getModel(position);
    }

    public long getItemId(int position) {
        return 0;
    }

    /**
     * Neither addItems nor clearItems calls notifyDataSetChanged, so the caller must do so before
     * the list shows the change.
     */
    public void addItems(List<BaseModel> list) {
        this.models.addAll(list);
    }

    public void clearItems() {
        models.clear();
    }

    public int getCount() {
        return models.size();
    }

    public BaseModel getModel(int position) {
        return models.get(position);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows keep the visibility and tags from their previous model, which is why each
        // optional view below is set both ways rather than only shown.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.question_adapter, null);
        }
        BaseModel model = getModel(position);

        ImageView ivAvatar = (ImageView) convertView
                .findViewById(R.id.user_icon);
        TextView tvUsername = (TextView) convertView.findViewById(R.id.username);
        final TextView tvContent = (TextView) convertView
                .findViewById(R.id.content);
        TextView tvLike = (TextView) convertView.findViewById(R.id.like);
        TextView tvReply = (TextView) convertView.findViewById(R.id.reply);
        TextView tvDate = (TextView) convertView.findViewById(R.id.date);

        String icon = UserInfoHelper.getInstance().getAvatarUrl(model.user);
        ImageLoader.getInstance().displayImage(icon, ivAvatar,
                ImageHelper.avatarOptions());

        tvUsername.setText(UserInfoHelper.getInstance().getNickname(model.user, parent.getContext()
        		.getString(R.string.app_name)));
        final View itemView = convertView;

        // This adapter is passed as the DownloadCallback, so onSuccess runs when renderImages
        // finishes a download. A non-null return is a local file path for the image view below.
        String imagePath = ImageUtils.renderImages(tvContent, model.content,
                false, this);

        // 适配查看全文
        BaseApplication.post(new Runnable() {
            public void run() {
                // getLineCount returns 0 until the TextView has a layout, which is why the check
                // is deferred with BaseApplication.post. Only a count of exactly 6 shows the more
                // view. For example, 3 lines hides it.
                if (tvContent.getLineCount() == 6) {
                    itemView.findViewById(R.id.more).setVisibility(View.VISIBLE);
                } else {
                    itemView.findViewById(R.id.more).setVisibility(View.GONE);
                }
            }
        });

        // The like view shows viewerCount (labelled as views) and the reply view shows likeCount
        // (labelled as likes).
        tvLike.setText(model.viewerCount + "人看过");
        tvReply.setText(model.likeCount + "人点赞");

        // update time
        tvDate.setText(dateFormat.format(new Date(model.updateTime)));

        ImageView ivUploadImage = (ImageView) convertView
                .findViewById(R.id.img);
        // A null path hides the image, so a recycled row never keeps the previous row's picture.
        if (imagePath == null) {
            ivUploadImage.setVisibility(View.GONE);
        } else {
            ivUploadImage.setVisibility(View.VISIBLE);
            ImageLoader.getInstance().displayImage("file://" + imagePath,
                    ivUploadImage);
        }

        TextView tvDelete = (TextView) convertView.findViewById(R.id.delete);
        // Delete appears only when someone is logged in, the answer has a user and both objectIds
        // match. A logged-out viewer or an answer with no user falls to the hidden branch.
        if (AVUser.getCurrentUser() != null && model.user != null
                && AVUser.getCurrentUser().getObjectId()
                .equals(model.user.getObjectId())) {
            tvDelete.setVisibility(View.VISIBLE);
            tvDelete.setOnClickListener(this);
            tvDelete.setTag(model);
        } else {
            tvDelete.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * A finished download may change how content renders, so all rows are redrawn through a posted
     * notifyDataSetChanged.
     */
    @Override
    public void onSuccess(ImageDownloader downloader, Object object) {
        BaseApplication.post(new Runnable() {
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onError(ImageDownloader downloader, Exception e) {
    }

    /**
     * This is a soft delete. It sets "delete" on the server row whose objectId is stored in
     * model.objectId, and leaves the record in place. The row is dropped locally only after the save
     * succeeds.
     */
    public void onClick(View v) {
        // The tag was set in getView to the model taken from models, so remove below finds that
        // same object. If clearItems ran first, remove simply changes nothing.
        final BaseModel model = (BaseModel) v.getTag();
        AVObject object = AVObject.createWithoutData(
                AnswerModel.class.getSimpleName(), model.objectId);
        object.put("delete", true);
        object.saveInBackground(new SaveCallback() {
            public void done(AVException e) {
                if (e == null) {
                    models.remove(model);
                    notifyDataSetChanged();
                } else {
                    ToastUtil.showShortToast("删除失败：" + e.getMessage());
                }
            }
        });
    }
}
