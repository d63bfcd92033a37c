/*
 * Fills a fixed grid of sub-class shortcuts in one main-list row. bindSubClasses walks seven
 * slots, resolving each slot's views by name at runtime, and fills slot i from list entry i or
 * hides it. It then shows or hides content_layout_2 and an eighth slot that links to the parent
 * class. onClick tells the two kinds of slot apart by the type of the view tag.
 */
package com.beldenia.commerce.module.main.adapter.section;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavatra.base.util.DrawableUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.beldenia.commerce.R;
import com.beldenia.commerce.activity.childrenclass.ChildrenClassifiedCommerceActivity;
import com.beldenia.commerce.activity.subclass.SubClassifiedCommerceActivity;
import com.beldenia.commerce.util.ImageOptions;
import com.beldenia.commerce.module.main.adapter.AdapterItem;
import com.beldenia.commerce.module.main.adapter.AdapterViewHolder;
import com.beldenia.commerce.module.main.adapter.cards.SubClassItem;
import com.beldenia.commerce.module.model.CommerceClassModel;
import com.beldenia.commerce.module.model.CommerceSubClassModel;

import java.util.List;

public class SubClassHolder extends AdapterViewHolder implements View.OnClickListener {

    /**
     * Kept from the latest bind because onClick passes the whole list to the parent-class screen.
     */
    private List<CommerceSubClassModel> subClasses;

    public SubClassHolder(View view) {
        super(view);
    }

    @Override
    protected void bindItem(AdapterItem item, int position) {
        SubClassItem items = (SubClassItem) item;
        bindSubClasses(items.subClasses());
    }

    private void bindSubClasses(List<CommerceSubClassModel> subClasses) {
        this.subClasses = subClasses;
        // Only seven slots exist here, so entries from index 7 on get no slot of their own.
        for (int i = 0; i < 7; ++i) {
            int index = i + 1;
            // Ids such as layout1 to layout7 are resolved with getIdentifier against the app
            // package, so the row layout must declare these exact names.
            int layoutId = itemView.getResources().getIdentifier("layout" + index, "id", itemView.getContext().getPackageName());
            int iconId = itemView.getResources().getIdentifier("forumImg" + index, "id", itemView.getContext().getPackageName());
            int textId = itemView.getResources().getIdentifier("forumText" + index, "id", itemView.getContext().getPackageName());

            RelativeLayout layout = (RelativeLayout) itemView.findViewById(layoutId);
            ImageView icon = (ImageView) itemView.findViewById(iconId);
            TextView text = (TextView) itemView.findViewById(textId);

            // A null list makes every slot GONE. Otherwise slot i shows entry i when the list has
            // more than i entries, and is INVISIBLE when it does not. A filled slot also sets its
            // parent group VISIBLE, since a reused holder keeps visibility from earlier binds. For
            // example, three entries fill slots 1 to 3 and leave slots 4 to 7 invisible.
            if (subClasses == null) {
                layout.setVisibility(View.GONE);
            } else if(subClasses.size() < i) {
                layout.setVisibility(View.INVISIBLE);
            } else if(subClasses.size() == i) {
                layout.setVisibility(View.INVISIBLE);
            } else {
                ((ViewGroup)layout.getParent()).setVisibility(View.VISIBLE);
                layout.setVisibility(View.VISIBLE);
                CommerceSubClassModel model = subClasses.get(i);
                layout.setTag(model);
                ImageLoader.getInstance().displayImage(model.iconUrl, icon, ImageOptions.iconOptions());
                text.setText(model.nameCn);
                layout.setBackgroundDrawable(DrawableUtils.createStateDrawable(new ColorDrawable(0x0), new ColorDrawable(0xffe0e0e0)));
                layout.setOnClickListener(this);
            }
        }
        // A null list or fewer than five entries hides content_layout_2. Five to seven entries
        // make slot 8 invisible, and eight or more fill it in.
        if (subClasses == null || subClasses.size() < 5) {
            itemView.findViewById(R.id.content_layout_2).setVisibility(View.GONE);
        } else if (subClasses.size() >= 8) {
            // The eighth slot opens the full list of the parent class
            int layoutId = itemView.getResources().getIdentifier("layout" + 8, "id", itemView.getContext().getPackageName());
            int iconId = itemView.getResources().getIdentifier("forumImg" + 8, "id", itemView.getContext().getPackageName());
            int textId = itemView.getResources().getIdentifier("forumText" + 8, "id", itemView.getContext().getPackageName());

            RelativeLayout layout = (RelativeLayout) itemView.findViewById(layoutId);
            layout.setVisibility(View.VISIBLE);
            ImageView icon = (ImageView) itemView.findViewById(iconId);
            TextView text = (TextView) itemView.findViewById(textId);

            layout.setBackgroundDrawable(DrawableUtils.createStateDrawable(new ColorDrawable(0x0), new ColorDrawable(0xffe0e0e0)));
            layout.setOnClickListener(this);
            // The tag is the first entry's clazzModel, so onClick sees a CommerceClassModel and
            // opens the parent-class screen.
            layout.setTag(subClasses.get(0).clazzModel);
            icon.setImageResource(R.drawable.icon_more);
            text.setText("查看全部");
        } else {
            int layoutId = itemView.getResources().getIdentifier("layout" + 8, "id", itemView.getContext().getPackageName());
            itemView.findViewById(layoutId).setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        Object obj = v.getTag();

        // Only the eighth slot carries a CommerceClassModel tag; every other clickable slot holds
        // a CommerceSubClassModel. The else branch therefore opens the screen for that single
        // sub-class.
        if (obj instanceof CommerceClassModel) {
            CommerceClassModel model = (CommerceClassModel) v.getTag();

            SubClassifiedCommerceActivity.start(v.getContext(), model, subClasses);
        } else {
            CommerceSubClassModel model = (CommerceSubClassModel) v.getTag();
            ChildrenClassifiedCommerceActivity.start(v.getContext(), model);
        }

    }
}
