/*
 * Plain data holder for today's reading; its fields match those of TomorrowStars.
 */
package com.quavatra.starts.model;

/**
 * 今日运势（聚合星座接口 type=today）
 */
public class TodayStars {
    public String all;
    public String health;
    public String money;
    public String love;
    public String work;
    public String QFriend;
    public String color;
    public String number;
    public String summary;
}
