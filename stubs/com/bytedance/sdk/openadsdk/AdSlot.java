/*
 * Plain stand-in for the Pangle ad SDK (com.bytedance.sdk.openadsdk), which is not rebuilt here:
 * it serves no ad, so the app's own no-ad paths run.
 */
package com.bytedance.sdk.openadsdk;

public class AdSlot {

    public static class Builder {
        /**
         * Each setter ignores its argument, unlike the Pangle builder, which keeps it for the ad
         * request.
         */
        public Builder setCodeId(String codeId) {
            return this;
        }

        public Builder setSupportDeepLink(boolean support) {
            return this;
        }

        public Builder setImageAcceptedSize(int width, int height) {
            return this;
        }

        public AdSlot build() {
            return new AdSlot();
        }
    }
}
