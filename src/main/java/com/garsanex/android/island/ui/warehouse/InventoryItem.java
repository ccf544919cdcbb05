package com.garsanex.android.island.ui.warehouse;

/**
 * One cell of a warehouse tab: the resource id, the name and icon the cell shows, and what a tap does.
 */
public abstract class InventoryItem
{
    protected String _resId;
    protected String _name;
    protected String _icon;

    /**
     * Called when the cell is tapped; each subclass decides what happens.
     */
    public abstract void activate();

    /**
     * The warehouse window is dismissed before activation only when the item asks for it.
     */
    public boolean needCloseWindow()
    {
        // Subclasses that must close the warehouse first override this to return true.
        return false;
    }

    public String getResId()
    {
        return _resId;
    }

    public void setResId(String resId)
    {
        _resId = resId;
    }

    public String getName()
    {
        return _name;
    }

    public void setName(String name)
    {
        _name = name;
    }

    public String getIcon()
    {
        return _icon;
    }

    public void setIcon(String icon)
    {
        _icon = icon;
    }
}
