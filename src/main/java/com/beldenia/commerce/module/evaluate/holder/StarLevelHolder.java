/*
 * Shows a product's average rating as animated stars, plus a positive-rate percentage computed
 * from the summed star levels and review count in EvaluateLevelModel.
 */
package com.beldenia.commerce.module.evaluate.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.beldenia.commerce.R;
import com.beldenia.commerce.util.PriceFormatter;
import com.beldenia.commerce.module.evaluate.model.EvaluateLevelModel;
import com.beldenia.commerce.module.evaluate.view.StarLevelView;

public class StarLevelHolder extends RecyclerView.ViewHolder {

    public StarLevelHolder(View itemView) {
        super(itemView);
    }

    public void bind(EvaluateLevelModel model) {
        TextView des = (TextView) itemView.findViewById(R.id.star_des);

        StarLevelView view = (StarLevelView) itemView.findViewById(R.id.adapter_star_level);
        // Divides by totalNum; zero reviews shows zero stars. For example, 18 stars over 4
        // reviews averages 4.5.
        view.setLevelWithAnimation(model.totalNum == 0 ? 0f : (float)model.totalLevel / model.totalNum);

        // Each star is worth 20 percent: 18 stars over 4 reviews gives 360 / 4 = 90; zero reviews
        // shows 0.
        des.setText(PriceFormatter.formatPriceOneDecimal(model.totalNum == 0 ? 0f : (float) (model.totalLevel * 20) / model.totalNum) +"% 好评");
    }
}
