/*
 * Plain error record holding a numeric code, result text and type.
 */
package com.quavatra.base.error;

/**
 * 错误记录，类名即云端表名
 */
public class ErrorModel {

    public int code;

    public String result;

    public String type;
}
