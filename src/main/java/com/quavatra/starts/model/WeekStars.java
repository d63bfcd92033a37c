/*
 * Plain data holder for the current week's reading, with the same fields as NextWeekStars.
 */
package com.quavatra.starts.model;

/**
 * 本周运势（聚合星座接口 type=week）
 */
public class WeekStars {
    public String health;
    public String job;
    public String love;
    public String money;
    public String work;
    public String weekth;
}
