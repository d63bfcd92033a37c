/*
 * Publishes a product review to the cloud backend and reads reviews and rating totals back.
 * submitEvaluate runs on a TaskExecutor thread because every step under it blocks. Each local
 * image is loaded, re-encoded under picDir until small enough, uploaded as an AVFile, and its URL
 * collected. updateLevel then folds the rating into the per-commerce CommerceEvaluateLevel totals
 * before the review object is saved in the background. loadEvaluates and loadEvaluateLevel query
 * the same two classes asynchronously and map rows to models through toEvaluateModel and
 * toLevelModel.
 */
package com.beldenia.commerce.module.evaluate;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.SaveCallback;
import com.quavatra.base.util.AppConfig;
import com.quavatra.base.util.TaskExecutor;
import com.quavatra.base.util.ToastUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.beldenia.commerce.callback.ListCallback;
import com.beldenia.commerce.callback.ResultCallback;
import com.beldenia.commerce.module.evaluate.model.EvaluateLevelModel;
import com.beldenia.commerce.module.evaluate.model.EvaluateReviewModel;
import com.beldenia.commerce.module.model.CommerceModel;
import com.beldenia.commerce.module.model.order.CommerceOrderedModel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EvaluateUploader {
    /**
     * Scratch directory for encoded images awaiting upload; both the fixed temp.png and the
     * timestamp-named files from compressBitmap are written here.
     */
    public static String picDir = AppConfig.BASE_DIR + "commerce/pic/";

    /**
     * The callback receives the outcome of the final saveInBackground only; image upload and level
     * update errors do not reach it.
     */
    public static void submitEvaluate(final CommerceOrderedModel orderedModel, final EvaluateReviewModel
            review, final String packageName, final SaveCallback callback) {
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                long now = System.currentTimeMillis();
                AVObject evaluateModel = new AVObject("CommerceEvaluateModel");
                evaluateModel.put("time", now);
                evaluateModel.put("user", AVUser.getCurrentUser());
                evaluateModel.put("commerce", AVObject.createWithoutData("CommerceModel", orderedModel.objectId));
                evaluateModel.put("commerceType", AVObject.createWithoutData("CommerceType", orderedModel
                        .commerceType.typeObjectId));
                evaluateModel.put("content", review.content);
                evaluateModel.put("des", review.specDes);
                evaluateModel.put("level", review.level);
                // Status 0 is the only value loadEvaluates returns, so a new review is listed as
                // soon as it is saved.
                evaluateModel.put("status", 0);
                evaluateModel.put("packageName", packageName);
                final ArrayList<String> urlList = new ArrayList<>();
                // Images whose upload yields a null or empty URL are dropped, so imgList keeps the
                // original order but may be shorter than review.images.
                for (int i = 0; i < review.images.size(); i++) {
                    String imageUrl = uploadImage(review.images.get(i));
                    if (!TextUtils.isEmpty(imageUrl)) {
                        urlList.add(imageUrl);
                    }
                }
                evaluateModel.put("imgList", urlList);
                evaluateModel.put("anonymous", review.anonymous);
                // The aggregate is written synchronously here, before the review row itself is
                // saved.
                updateLevel(orderedModel, review.level);
                evaluateModel.saveInBackground(callback);
            }
        });
    }

    /**
     * Read-modify-write of the single totals row for this commerce: only the first matching row is
     * used, and if none exists or the query throws, a fresh model is used, so the save creates a
     * new row.
     */
    private static void updateLevel(CommerceOrderedModel orderedModel, int level) {
        AVQuery<AVObject> query = new AVQuery<>("CommerceEvaluateLevel");
        query.whereEqualTo("commerce", AVObject.createWithoutData("CommerceModel", orderedModel.objectId));

        EvaluateLevelModel levelModel = new EvaluateLevelModel();
        try {
            List<AVObject> list = query.find();
            if (list.size() > 0) {
                levelModel = toLevelModel(list.get(0));
            }
        } catch (AVException e) {
            e.printStackTrace();
        }
        // Example: a stored row with totalLevel 18 and totalNum 4 plus a rating of 5 becomes 23
        // and 5.
        levelModel.totalLevel += level;
        levelModel.totalNum = levelModel.totalNum + 1;

        AVObject avObject = new AVObject("CommerceEvaluateLevel");
        avObject.put("totalLevel", levelModel.totalLevel);
        avObject.put("totalNum", levelModel.totalNum);
        avObject.put("commerce", AVObject.createWithoutData("CommerceModel",
                orderedModel.objectId));
        avObject.put("commerceType", AVObject.createWithoutData("CommerceType", orderedModel.commerceType.typeObjectId));
        // an existing object id turns the save into an update
        if (!TextUtils.isEmpty(levelModel.objectId)) {
            avObject.setObjectId(levelModel.objectId);
        }
        try {
            avObject.save();
        } catch (AVException e) {
            e.printStackTrace();
        }


    }

    /**
     * Pages newest first by updatedAt: pass null lastDate for the first page, then the date of the
     * last loaded item, which toEvaluateModel fills from updatedAt, to fetch strictly older rows.
     * Including "user" lets getAVUser return a populated user.
     */
    public static void loadEvaluates(CommerceModel commerceModel, int size, Date lastDate, final ListCallback callback) {
        AVQuery<AVObject> avQuery = new AVQuery<>("CommerceEvaluateModel");
        avQuery.whereEqualTo("commerce", AVObject.createWithoutData("CommerceModel", commerceModel.objectId));
        avQuery.whereEqualTo("status", 0);
        avQuery.limit(size);
        avQuery.include("user");
        avQuery.orderByDescending("updatedAt");
        if (lastDate != null) {
            avQuery.whereLessThan("updatedAt", lastDate);
        }
        avQuery.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                if (e == null) {
                    ArrayList<EvaluateReviewModel> evaluateList = new ArrayList<>();
                    if (list != null) {
                        for (int i = 0; i < list.size(); i++) {
                            evaluateList.add(toEvaluateModel(list.get(i)));
                        }
                    }
                    callback.onResult(evaluateList, null);
                } else {
                    ToastUtil.showShortToast("获取评价失败：" + e.getMessage());
                    callback.onResult(null, e);
                }
            }
        });
    }

    /**
     * Yields a fresh EvaluateLevelModel when the commerce has no totals row yet.
     */
    public static void loadEvaluateLevel(CommerceModel commerceModel, final ResultCallback callback) {
        AVQuery<AVObject> query = new AVQuery<>("CommerceEvaluateLevel");
        query.whereEqualTo("commerce", AVObject.createWithoutData("CommerceModel", commerceModel.objectId));
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                if (e == null) {
                    EvaluateLevelModel levelModel = new EvaluateLevelModel();
                    if (list != null && list.size() > 0) {
                        levelModel = toLevelModel(list.get(0));
                    }
                    callback.onResult(levelModel, null);
                }
            }
        });
    }

    /**
     * Carrying objectId lets updateLevel turn its save into an update of this same row.
     */
    private static EvaluateLevelModel toLevelModel(AVObject avObject) {
        EvaluateLevelModel level = new EvaluateLevelModel();
        level.totalLevel = avObject.getInt("totalLevel");
        level.totalNum = avObject.getInt("totalNum");
        level.objectId = avObject.getObjectId();
        return level;
    }

    /**
     * images now holds uploaded URLs rather than local paths, and date holds updatedAt, which
     * serves as the paging cursor for loadEvaluates.
     */
    private static EvaluateReviewModel toEvaluateModel(AVObject avObject) {
        EvaluateReviewModel reviewModel = new EvaluateReviewModel();
        reviewModel.level = avObject.getInt("level");
        reviewModel.images = avObject.getList("imgList");
        reviewModel.content = avObject.getString("content");
        reviewModel.anonymous = avObject.getBoolean("anonymous");
        reviewModel.time = avObject.getLong("time");
        reviewModel.user = avObject.getAVUser("user");
        reviewModel.specDes = avObject.getString("des");
        reviewModel.date = avObject.getUpdatedAt();
        return reviewModel;
    }


    private static String uploadImage(String imagePath) {
        try {
            Bitmap bitmap = ImageLoader.getInstance().loadImageSync("file:///" + imagePath);
            if (bitmap == null) {
                return null;
            }
            String path = saveBitmap(bitmap);
            AVFile file = AVFile.withAbsoluteLocalPath("商品评价", path);
            file.save();
            return file.getUrl();
        } catch (AVException e) {
            ToastUtil.showShortToast("上传失败：" + e.getMessage());
        } catch (FileNotFoundException e) {
            ToastUtil.showShortToast("文件不存在：" + e.getMessage());
        }
        return null;
    }


    /**
     * Encodes once at full quality into the fixed temp.png; a file up to 200 KB is returned as is,
     * a larger one is deleted and handed to compressBitmap. Reusing one name works because
     * submitEvaluate uploads each file before encoding the next.
     */
    private static String saveBitmap(Bitmap bitmap) {
        File dir = new File(picDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File filePic = new File(picDir, "temp.png");
        FileOutputStream fos = null;
        try {
            filePic.createNewFile();
            fos = new FileOutputStream(filePic);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();

            // larger than 200 KB: re-encode with decreasing quality
            if (filePic.length() > 200 * 1024) {
                filePic.delete();
                return compressBitmap(bitmap, 100);
            }
            return filePic.getAbsolutePath();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Recursive: each call writes a new millisecond-named file and retries 10 points lower while
     * it exceeds 100 KB. Starting at 100, the qualities tried are 100, 90, 80, 70, 60, 50 and 40,
     * and the quality-40 file is returned whatever its size.
     */
    private static String compressBitmap(Bitmap bitmap, int quality) {
        String fileName = System.currentTimeMillis() + "";
        ByteArrayOutputStream bAOS = new ByteArrayOutputStream();
        File file = new File(picDir, fileName);
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bAOS);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            fos.write(bAOS.toByteArray());
            fos.flush();
            fos.close();
            if (file.length() > 100 * 1024 && quality > 40) {
                file.delete();
                file.delete();
                return compressBitmap(bitmap, quality - 10);
            } else {
                return file.getAbsolutePath();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
