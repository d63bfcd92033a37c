/*
 * Sum of star levels and review count, serializable with Java serialization.
 */
package com.beldenia.commerce.module.evaluate.model;

import java.io.Serializable;

public class EvaluateLevelModel implements Serializable{

    public String objectId;
    public int totalLevel;
    public int totalNum;

}
