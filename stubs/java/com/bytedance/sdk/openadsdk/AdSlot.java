// Stand-in for the Pangle (ByteDance) ad SDK (not served): one ad request.
package com.bytedance.sdk.openadsdk;

public class AdSlot {
    final String codeId;
    final int adCount;
    final float widthDp;
    final float heightDp;

    AdSlot(Builder b) {
        codeId = b.codeId;
        adCount = b.adCount;
        widthDp = b.widthDp;
        heightDp = b.heightDp;
    }

    public static class Builder {
        private String codeId;
        private int adCount = 1;
        private float widthDp;
        private float heightDp;

        public Builder setCodeId(String codeId) {
            this.codeId = codeId;
            return this;
        }

        public Builder setAdCount(int count) {
            adCount = count;
            return this;
        }

        public Builder setExpressViewAcceptedSize(float widthDp, float heightDp) {
            this.widthDp = widthDp;
            this.heightDp = heightDp;
            return this;
        }

        public AdSlot build() {
            return new AdSlot(this);
        }
    }
}
