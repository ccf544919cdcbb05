/*
 * Node subclass that can be hit-tested and reports its arrival and removal to an optional
 * ArrivalListener. swimAnimName calls onArrive, removeSelf calls onLeave before the superclass
 * removal, and updateFrame simply removes the node.
 */
package com.garsanex.android.island.building2;

public class ClickableNode extends org.cocos2d.h.g implements Hittable, Updatable {
    /**
     * Optional; while null, arrival and removal are not reported.
     */
    private ArrivalListener listener;

    public ClickableNode(String tag) {
        super(tag);
    }

    public ClickableNode(String tag, boolean addToTouchDispatcher) {
        super(tag, addToTouchDispatcher);
    }

    public void setArrivalListener(ArrivalListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean containsPoint(org.cocos2d.m.d p) {
        org.cocos2d.m.d anchorPoint = getAnchorPoint();
        // Example: position components 100 and 50, content size 40 by 20 and anchor 0.5, 0.5 give
        // a box origin of 80, 40 with size 40 by 20.
        float cs_w = getContentSize().a;
        float cs_h = getContentSize().b;

        // bounding box in parent coordinates, offset by the anchor point
        org.cocos2d.m.e rect = org.cocos2d.m.e.a(
                getPosition().a - (cs_w * anchorPoint.a),
                getPosition().b - (cs_h * anchorPoint.b),
                cs_w,
                cs_h);

        return rect.a(p.a, p.b);
    }

    @Override
    public void swimAnimName() {
        if (listener != null) {
            listener.onArrive();
        }
    }

    @Override
    public void removeSelf() {
        // The listener is notified before the superclass removal runs.
        if (listener != null) {
            listener.onLeave();
        }

        super.removeSelf();
    }

    @Override
    public void update2(float dt) {

    }

    @Override
    public void updateFrame() {
        // Every updateFrame call removes the node, so it also fires onLeave when a listener is
        // set.
        removeSelf();
    }

    @Override
    public void onReset() {

    }
}
