/*
 * Backs the photo grid of a review form: one cell per chosen local image path plus one trailing
 * cell bound with a null path. Paths arrive through addImages or setImages, capped at six, and
 * leave when a cell click reaches onClick. After each add, imageBrowser is rebuilt with the
 * current path list and the recycler view, and handed to every PhotoHolder.
 */
package com.beldenia.commerce.module.evaluate.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.hitomi.tilibrary.c.e;
import com.quavatra.base.util.ToastUtil;
import com.beldenia.commerce.R;
import com.beldenia.commerce.module.evaluate.holder.PhotoHolder;

import java.util.ArrayList;
import java.util.List;

public class ImageAddAdapter extends RecyclerView.Adapter implements View.OnClickListener {
    private ArrayList<String> imagePaths = new ArrayList<>();
    private RecyclerView recyclerView;
    private e imageBrowser;

    public ImageAddAdapter(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    public void addImages(List<String> paths) {
        for (int i = 0; i < paths.size(); i++) {
            // The check runs before each add, so at most six paths are kept: with 4 stored and 3
            // offered, two are added and the third triggers the toast.
            if (imagePaths.size() > 5) {
                ToastUtil.showShortToast("最多只能上传6张图片");
                return;
            }
            imagePaths.add(paths.get(i));
        }
        imageBrowser = e
                .a()
                .b(getImagePaths())
                .a(getImagePaths())
                .a(new com.hitomi.tilibrary.b.b.a())
                .a(new com.hitomi.tilibrary.b.a.b())
                .a(true)
                .a(200L)
                .a(recyclerView, R.id.img);
    }

    /**
     * 替换为给定的图片
     */
    public void setImages(List<String> paths) {
        // A null argument leaves the list empty without rebuilding imageBrowser.
        imagePaths.clear();
        if (paths != null) addImages(paths);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.evaluate_add_img_item, parent, false);
        return new PhotoHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        PhotoHolder photoHolder = (PhotoHolder) holder;
        if (position < imagePaths.size()) {
            photoHolder.bindImage(imagePaths.get(position), position, this, imageBrowser);
        } else {
            photoHolder.bindImage(null, position, this, imageBrowser);
        }
    }

    @Override
    public int getItemCount() {
        // The extra trailing cell is bound with a null path in onBindViewHolder.
        return imagePaths.size() + 1;
    }

    @Override
    public void onClick(View v) {
        // The position comes from the clicked view's tag, which must hold an Integer for the cast
        // to succeed.
        int position = (int) v.getTag();
        imagePaths.remove(position);
        notifyDataSetChanged();
    }

    /**
     * Returns the live list, so changes made by the caller alter the adapter's contents.
     */
    public ArrayList<String> getImagePaths() {
        return imagePaths;
    }
}
