/*
 * Base type for a reward item that performs its effect through apply. It holds display text, a
 * description and a key. By default it reports itself as not persistent.
 */
package com.garsanex.android.island.bonus;

public abstract class BonusItem {
    private String text;
    private String description;
    protected String key;

    public void setText(String txt) {
        text = txt;
    }
    public String getText() {
        return text;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Each subclass decides what applying the reward does.
     */
    public abstract void apply();

    /**
     * Subclasses override this to return true.
     */
    public boolean isPersistent() {
        return false;
    }



    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
