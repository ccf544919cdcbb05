/*
 * Shows a two-layer progress bar that fills one step each time a "NotifyProgressChanged" event
 * arrives on the EventBus. The listener is removed in onExit and added again through register in
 * onEnter. advanceProgress turns the step count into a percentage of max for the fill sprite.
 */
package com.garsanex.android.island;

import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventListener;

import org.cocos2d.f.b;
import org.cocos2d.h.g;

public class ProgressBar2 extends b {

    private int current;
    private int max;

    private EventListener progressListener = new EventListener("NotifyProgressChanged") {
        @Override
        public void onEvent(Object sender, Object args) {
            advanceProgress();
        }
    };

    private org.cocos2d.a.c_2 fill;

    public ProgressBar2() {

        EventBus.getInstance().addListener(progressListener);

        this.addChild(g.c("progressbar_empty.png"));

        fill = org.cocos2d.a.c_2.a("progressbar_full.png");
        fill.b(2);
        fill.a(0);
        fill.setPosition(-1, 4.5f);
        this.addChild(fill);
    }

    public ProgressBar2(int maxProgress) {
        this();
        this.setMax(maxProgress);
    }

    protected void register() {
        if (this.progressListener != null)
            EventBus.getInstance().addListener(progressListener);
    }

    @Override
    public void onEnter() {
        this.register();
        super.onEnter();
    }

    @Override
    public void onExit() {
        EventBus.getInstance().removeListener(this.progressListener);
        super.onExit();
    }

    /**
     * Steps are counted against the max given to setMax. With max 4, the first event sets the fill
     * to 25, and the fourth sets it to 100.
     */
    private void advanceProgress() {
        if (current <= max) {
            current++;
            float progress = (float) current / max;
            fill.a(progress * 100);
        }
    }

    public void setMax(int max) {
        this.max = max;
    }

}
