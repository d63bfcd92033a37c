/*
 * Serializable holder for one ledger's budget settings: name, color, total budget, cycle, start
 * day and a show flag, plus budget groups that each pair a name and amount with category names and
 * picture indexes.
 */
package com.quavatra.bill.module.settings.account.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 预算设置的实体类
 */
public class UserSettingModel implements Serializable{

    public static final int CYCLE_MONTH = 0;
    public static final int CYCLE_YEAR = 1;
    public static final int CYCLE_ALL = 2;

    public String accountName = "默认账本";
    public int accountColor = 0;
    public String totalBudget;
    /**
     * Takes one of the three cycle constants above and defaults to the all-time value.
     */
    public int cycle = CYCLE_ALL;
    public int startDay = 1;
    public boolean showBudget;

    //预算分类
    public List<BudgetClassifyBean> list = new ArrayList<>();
    public static class BudgetClassifyBean implements Serializable {
        public String name;
        public String budget;
        public List<String> classify = new ArrayList<>();
        public List<Integer> picList = new ArrayList<>();
    }
}
