/*
 * Runnable that builds a ValentineWindow with the stored time left and zero start and end times.
 */
package com.garsanex.android.island.dialogs;

final class ValentineWindowStarter implements Runnable
{
    long timeLeft;

    ValentineWindowStarter(long timeLeft)
    {
        this.timeLeft = timeLeft;
    }

    @Override
    public void run()
    {
        new ValentineWindow(timeLeft, 0L, 0L); 
    }
}
