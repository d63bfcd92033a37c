/*
 * Feeds the search screen's two-group expandable list: group 0 shows forums, capped at 10 rows,
 * and group 1 shows posts. SearchActivity supplies posts with setPosts for the first page and
 * appendPosts for later ones, then calls notifyDataSetChanged. Each header and row view is built
 * fresh on every call rather than reused from convertView. Author views carry the author as a tag,
 * so onClick can open that user's page.
 */
package com.quavatra.forum.activity.search;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVUser;
import com.quavatra.base.util.DrawableUtils;
import com.quavatra.base.util.UiUtil;
import com.quavatra.common.ImageHelper;
import com.quavatra.common.ImageUtils;
import com.quavatra.common.UserInfoHelper;
import com.quavatra.forum.R;
import com.quavatra.forum.activity.PostListActivity;
import com.quavatra.forum.activity.user.UserMainPageActivity;
import com.quavatra.forum.adapter.PostAdapter;
import com.quavatra.forum.data.ModelConverter;
import com.quavatra.forum.model.ForumModel;
import com.quavatra.forum.model.PostModel;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * 搜索结果列表
 */
public class SearchResultAdapter extends BaseExpandableListAdapter implements View.OnClickListener {

    /**
     * A null list counts as empty in getChildrenCount, so getChild is never asked for a row of a
     * null list.
     */
    private List<ForumModel> forums;
    /**
     * The list given to setPosts is held as is, and appendPosts adds into that same list.
     */
    private List<PostModel> posts;

    @Override
    public int getGroupCount() {
        // Both headers always show, even when their group has no rows.
        return 2;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        if (groupPosition == 0) {
            if (forums == null) {
                return 0;
            }
            // Example: 25 forums show as 10 rows; posts have no cap.
            if (forums.size() > 10) {
                return 10;
            }
            return forums.size();
        }
        if (posts == null) {
            return 0;
        }
        return posts.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return null;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        if (groupPosition == 0) {
            return forums.get(childPosition);
        }
        return posts.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Every id is 0 and hasStableIds is false, so the list cannot track rows by id across data
        // changes.
        return 0;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * Built in code: a 15dp gray spacer, the label (group 0 forums, otherwise posts), then a 0.5dp
     * divider indented 10dp.
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        LinearLayout layout = new LinearLayout(parent.getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(0xffffffff);
        View view3 = new View(parent.getContext());
        LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiUtil.dpToPx(15));
        view3.setBackgroundColor(0xfff0f0f0);
        layout.addView(view3, params3);
        TextView textView = new TextView(parent.getContext());
        textView.setTextColor(parent.getContext().getResources().getColor(R.color.main_text_color_dark));
        textView.setTextSize(15);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(UiUtil.dpToPx(15), UiUtil.dpToPx(10), 0, UiUtil.dpToPx(10));
        layout.addView(textView, params);
        if (groupPosition == 0) {
            textView.setText("用户(暂不支持搜索)");
        } else {
            textView.setText("帖子");
        }
        View view = new View(parent.getContext());
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiUtil.dpToPx(0.5f));
        params2.setMargins(UiUtil.dpToPx(10), 0, 0, 0);
        view.setBackgroundColor(parent.getContext().getResources().getColor(R.color.divider_color));
        layout.addView(view, params2);
        return layout;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // Forum rows use the forum category layout; every other group gets a post row.
        if (groupPosition == 0) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_forum_category, null);
            TextView name = (TextView) view.findViewById(R.id.name);
            TextView des = (TextView) view.findViewById(R.id.des);
            ImageView img = (ImageView) view.findViewById(R.id.img);
            ForumModel model = (ForumModel) getChild(groupPosition, childPosition);
            // The forum's name, description and iconUrl fill the title, subtitle and image.
            name.setText(model.name);
            des.setText(model.description);
            ImageLoader.getInstance().displayImage(model.iconUrl, img, ImageHelper.avatarOptions());
            return view;
        }

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.post_adapter, null);
        // The selector shows white normally and light gray while pressed.
        view.setBackgroundDrawable(DrawableUtils.newSelector(new ColorDrawable(Color.WHITE), new ColorDrawable(0xffe0e0e0)));

        PostModel item = (PostModel) getChild(groupPosition, childPosition);
        ImageView userIconImageView = (ImageView) view.findViewById(R.id.user_icon);
        TextView userNameTextView = (TextView) view.findViewById(R.id.username);
        TextView titileTextView = (TextView) view.findViewById(R.id.title);
        TextView contentView = (TextView) view.findViewById(R.id.content);
        // The read state is keyed by the post's objectId; the title shown is item.title.
        if (PostAdapter.isRead(item.objectId)) {
            titileTextView.setTextColor(parent.getContext().getResources().getColor(R.color.main_text_color_gray));
        } else {
            titileTextView.setTextColor(parent.getContext().getResources().getColor(R.color.main_text_color_black));
        }
        if (item.hasVote) {
            view.findViewById(R.id.imgleft).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.imgleft).setVisibility(View.GONE);
        }
        TextView replyTextView = (TextView) view.findViewById(R.id.reply);
        TextView dateTextView = (TextView) view.findViewById(R.id.date);
        // The app name is passed as the fallback nickname; an anonymous post replaces the name
        // just below.
        userNameTextView.setText(UserInfoHelper.getInstance().getNickname(item.author, view.getResources().getString(R.string.app_name)));

        // anonymous posts hide the author's name and avatar
        if (item.anonymous) {
            userNameTextView.setText("匿名");
        }
        if (item.anonymous) {
            userIconImageView.setImageResource(UserInfoHelper.getInstance().getDefaultAvatarRes());
        } else {
            String url = UserInfoHelper.getInstance().getAvatarUrl(item.author);
            ImageLoader.getInstance().displayImage(url, userIconImageView, ImageHelper.avatarOptions());
        }

        titileTextView.setText(item.title);
        // content holds the rich body text. The plain-text form becomes the preview line, and the
        // same string supplies the thumbnail URLs.
        String content = ImageUtils.stripImages(item.content).trim();
        // With no text preview, the title may wrap to two lines to fill the row; otherwise it
        // stays on one line above the preview.
        if (TextUtils.isEmpty(content)) {
            contentView.setVisibility(View.GONE);
            titileTextView.setSingleLine(false);
            titileTextView.setMaxLines(2);
        } else {
            contentView.setVisibility(View.VISIBLE);
            contentView.setText(content);
            titileTextView.setSingleLine(true);
        }


        // upCount is what is shown as the reply count.
        replyTextView.setText(item.upCount + "回复");
        dateTextView.setText(PostAdapter.formatRelativeTime(item.lastUpdateTime));

        List<String> imgList = ModelConverter.extractImageUrls(item.content);
        final ImageView imageView = (ImageView) view.findViewById(R.id.img);
        // A gray placeholder shows until the first image URL from the content loads; with no URLs
        // the image view is hidden.
        imageView.setImageDrawable(new ColorDrawable(0xffe0e0e0));

        if (imgList.size() == 0) {
            imageView.setVisibility(View.GONE);
        } else {
            imageView.setVisibility(View.VISIBLE);
            String thumb = imgList.get(0);
            ImageLoader.getInstance().displayImage(thumb, imageView, PostAdapter.buildImageOptions());
        }

        // Anonymous rows clear their listeners so taps do nothing; other rows get the author as
        // tag for onClick.
        if (item.anonymous) {
            userIconImageView.setOnClickListener(null);
            userNameTextView.setOnClickListener(null);
        } else {
            userIconImageView.setOnClickListener(this);
            userIconImageView.setTag(item.author);
            userNameTextView.setOnClickListener(this);
            userNameTextView.setTag(item.author);
        }

        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    public void setPosts(List<PostModel> posts) {
        this.posts = posts;
    }

    /**
     * Falls back to holding the given list when no first page has been set yet.
     */
    public void appendPosts(List<PostModel> posts) {
        if (this.posts == null) {
            this.posts = posts;
        } else {
            this.posts.addAll(posts);
        }
    }

    /**
     * A ForumModel tag opens that forum's post list. Any other tag is cast to AVUser; getChildView
     * sets only author tags, so avatar and name taps open the user's main page.
     */
    @Override
    public void onClick(View v) {
        Object target = v.getTag();
        if (target instanceof ForumModel) {
            ForumModel item = (ForumModel) v.getTag();
            Activity activity = (Activity) v.getContext();
            Intent intent = new Intent(activity, PostListActivity.class);
            intent.putExtra("forum", item);
            activity.startActivity(intent);
        } else {
            Intent intent = new Intent();
            intent.setClass(v.getContext(), UserMainPageActivity.class);
            intent.putExtra("user", (AVUser) target);
            v.getContext().startActivity(intent);
        }
    }
}
