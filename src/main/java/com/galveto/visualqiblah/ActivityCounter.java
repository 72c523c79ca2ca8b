package com.galveto.visualqiblah;

/** The app's started activities: the first start (0 to 1) and the last stop (1 to 0) start and stop shared work. */
public final class ActivityCounter {
    public static int count;

    private ActivityCounter() {
    }

    public static void increment() {
        count++;
    }

    public static void decrement() {
        count--;
    }
}
