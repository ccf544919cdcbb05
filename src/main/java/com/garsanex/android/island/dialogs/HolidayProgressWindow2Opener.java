/*
 * Runnable that builds the holiday progress window from its fields, with no event bounds and
 * resources shown.
 */
package com.garsanex.android.island.dialogs;

final class HolidayProgressWindow2Opener implements Runnable {
    long timeLeft;
    String eventName;

    @Override
    public void run() {
        HolidayProgressWindow2 window = new HolidayProgressWindow2(this.timeLeft, 0L, 0L, this.eventName, false, false);
    }
}
