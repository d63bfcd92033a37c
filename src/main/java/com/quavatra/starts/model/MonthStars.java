/*
 * Plain data holder for the monthly reading: five public text fields and no logic.
 */
package com.quavatra.starts.model;

/**
 * 本月运势（聚合星座接口 type=month）
 */
public class MonthStars {
    public String all;
    public String health;
    public String love;
    public String money;
    public String work;
}
