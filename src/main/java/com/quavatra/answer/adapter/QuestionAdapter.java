/*
 * Shows question models in rows of the question_adapter layout, with author avatar, nickname,
 * content, view and reply counts, date and an optional local image. Callers fill the list through
 * addItems and clearItems. getView stores each owned row's model as the tag of its delete view,
 * and onClick soft-deletes that question on the server before removing it from models.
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
import com.quavatra.answer.model.BaseModel;
import com.quavatra.answer.model.QuestionModel;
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

public class QuestionAdapter extends BaseAdapter implements View.OnClickListener {

    /**
     * Shared by getView for display and by the save callback in onClick, which removes deleted
     * questions from it.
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
        // Views are reused, so every optional view below has both its visible and hidden state set
        // for each model.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.question_adapter, null);
        }
        // The model comes straight from models, so its user, content and counters are the values
        // the loader filled in.
        BaseModel model = getModel(position);
        ImageView ivAvatar = (ImageView) convertView
                .findViewById(R.id.user_icon);
        TextView tvUsername = (TextView) convertView.findViewById(R.id.username);
        TextView tvContent = (TextView) convertView.findViewById(R.id.content);
        TextView tvLike = (TextView) convertView.findViewById(R.id.like);
        TextView tvReply = (TextView) convertView.findViewById(R.id.reply);
        TextView tvDate = (TextView) convertView.findViewById(R.id.date);

        String icon = UserInfoHelper.getInstance().getAvatarUrl(model.user);
        ImageLoader.getInstance().displayImage(icon, ivAvatar,
                ImageHelper.avatarOptions());

        tvUsername.setText(UserInfoHelper.getInstance().getNickname(model.user, parent.getContext()
        		.getString(R.string.app_name)));

        // parser html
        String imagePath = ImageUtils
                .renderImages(tvContent, model.content, false,
                        null);

        // viewCount holds the number of answers counted in loadQuestions, which is why it is
        // labelled as replies.
        tvLike.setText(model.viewerCount + "人看过");
        tvReply.setText(model.viewCount + "人回复");

        // update time
        tvDate.setText(dateFormat.format(new Date(model.updateTime)));

        ImageView ivUploadImage = (ImageView) convertView
                .findViewById(R.id.img);
        if (imagePath == null) {
            ivUploadImage.setVisibility(View.GONE);
        } else {
            ivUploadImage.setVisibility(View.VISIBLE);
            ImageLoader.getInstance().displayImage("file://" + imagePath,
                    ivUploadImage);
        }

        TextView tvDelete = (TextView) convertView.findViewById(R.id.delete);
        // The delete view shows only when the logged-in user's objectId equals the question
        // author's objectId. It hides when nobody is logged in.
        if (AVUser.getCurrentUser() != null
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
     * Soft-deletes the question by setting "delete" on the server row, using model.objectId as the
     * objectId. The row is removed locally only after the save succeeds.
     */
    public void onClick(View v) {
        // The tag holds the model bound in getView. The pointer built from the class simple name
        // targets the server class named QuestionModel.
        final BaseModel model = (BaseModel) v.getTag();
        AVObject object = AVObject.createWithoutData(
                QuestionModel.class.getSimpleName(), model.objectId);
        object.put("delete", true);
        object.saveInBackground(new SaveCallback() {
            public void done(AVException e) {
                if (e == null) {
                    // Removal waits for a null error, so on failure the row stays listed and a
                    // toast shows the message.
                    models.remove(model);
                    notifyDataSetChanged();
                } else {
                    ToastUtil.showShortToast("删除失败：" + e.getMessage());
                }
            }
        });
    }
}
