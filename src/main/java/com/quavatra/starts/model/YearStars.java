/*
 * Plain data holder for the yearly reading, keeping every field as a string.
 */
package com.quavatra.starts.model;

/**
 * 今年运势（聚合星座接口 type=year），各项为接口返回的 JSON 原文
 */
public class YearStars {
    public String mima;
    public String health;
    public String love;
    public String finance;
    public String career;
    public String luckeyStone;
}
