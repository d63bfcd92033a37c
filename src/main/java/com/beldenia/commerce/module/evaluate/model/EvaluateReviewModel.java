/*
 * One review as ReviewHolder reads it: author, time, text, images, spec description, level and
 * anonymity flag.
 */
package com.beldenia.commerce.module.evaluate.model;

import com.avos.avoscloud.AVUser;

import java.util.Date;
import java.util.List;

public class EvaluateReviewModel {

    public AVUser user;

    public long time;
    public Date date;

    public String content;
    public List<String> images;
    public String specDes;
    public int level;
    public boolean anonymous;
}
