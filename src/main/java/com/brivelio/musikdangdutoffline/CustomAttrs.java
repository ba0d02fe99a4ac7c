package com.brivelio.musikdangdutoffline;

public final class CustomAttrs {
    private CustomAttrs() {
    }

    public static final class Styleable {
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable() {
        }
    }
}
