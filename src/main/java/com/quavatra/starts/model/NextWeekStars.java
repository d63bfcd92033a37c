/*
 * Plain data holder for the next-week reading, with public text fields only.
 */
package com.quavatra.starts.model;

/**
 * 下周运势（聚合星座接口 type=nextweek）
 */
public class NextWeekStars {
    public String health;
    public String job;
    public String love;
    public String money;
    public String work;
    public String weekth;
}
