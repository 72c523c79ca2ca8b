package com.galveto.visualqiblah;

/** The attribute arrays of the custom views, read by index (label 0, preference key 1; GifView: gif 0, freeze 1). */
public final class StyleableHolder {
    private StyleableHolder() {
    }

    public static final class BeforePrayerStyleable {
        public static final int[] BeforePrayerAdjustmentView = R.styleable.BeforePrayerAdjustmentView;
        public static final int[] IqamaTimesAdjustmentView = R.styleable.IqamaTimesAdjustmentView;
        public static final int[] PrayerTimesAdjustmentView = R.styleable.PrayerTimesAdjustmentView;
        public static final int[] PrayerNotificationView = R.styleable.PrayerNotificationView;
        public static final int[] GifView = R.styleable.GifView;

        private BeforePrayerStyleable() {
        }
    }
}
