/*
 * A map visitor with hit points that the player wears down. Each onHit removes one point and
 * reports either damage or a kill to the BossHitHandler. After damage, the badge image is rebuilt
 * with a life bar on top: a red background layer and a green layer scaled to the share of hit
 * points left. The badge name is kept from the first non-null name given, and removeSelf clears
 * it.
 */
package com.garsanex.android.island.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.garsanex.android.common.BitmapHelpers;
import com.garsanex.android.island.bonuses.Bonus;
import com.garsanex.android.island.services.ServiceLocator;

import org.cocos2d.nodes.CCDirector;
import org.cocos2d.types.CGPoint;

public class VisitorBoss extends MapTouchStaff {


    public static final String LIFE_BAR_BG = "hp_bar_red_ext.png";
    public static final String LIFE_BAR_PROGRESS = "hp_bar_green_ext.png";
    /**
     * Starting and maximum hit points unless setMaxHitPoints changes them.
     */
    public static final int DEFAULT_HP = 7;

    /**
     * Stays set from the first non-null badge name until removeSelf, so every redraw reuses it.
     */
    private String mBadgeName;
    private int _hitPoints;
    private int _maxHitPoints;

    private Bonus _killBonus;
    private Bonus _hitBonus;

    private int _eventID;

    private boolean _isKilled;
    private BossHitHandler _hitHandler;

    /**
     * Called after each hit, with the boss that was hit.
     */
    public interface BossHitHandler {
        void onDamage(VisitorBoss boss);
        void onKill(VisitorBoss boss);
    }

    public VisitorBoss(LogicMap map, CGPoint posIn, boolean underConstruction, int buildingID, BossHitHandler hitHandler) {
        super(map, posIn, underConstruction, buildingID );

        _maxHitPoints = DEFAULT_HP;
        _hitPoints = _maxHitPoints;

        _hitHandler = hitHandler;
        mBadgeName = null;
    }

    public void onHit(boolean damaged)
    {
        // The point is taken off before the check: with 7 points the seventh hit brings the count
        // to 0 and reports a kill, and so does any hit that leaves zero or less.
        _hitPoints--;

        if( _hitPoints > 0 ) {
            _hitHandler.onDamage(this);
        }
        else {
            _hitHandler.onKill(this);
        }

        // A null name makes updateBadge reuse the stored badge name.
        if( damaged ) {
            updateBadge(null, true);
        }
    }

    public void setHitHandler( BossHitHandler handler ) {
        _hitHandler = handler;
    }

    @Override
    public void setBadge(String badge) {
        // A non-null name goes through the life-bar composition, while null is passed straight to
        // the parent.
        if( badge != null ){
            updateBadge(badge, true);
        } else
            super.setBadge(badge);
    }

    public void updateBadge(String badge, boolean doDraw)
    {
        // Only the first non-null name is kept; later names are ignored until removeSelf clears
        // the field.
        if(mBadgeName == null && badge != null)
            mBadgeName = badge;

        // mBadgeName must already be set here, because the image lookup uses it.
        Bitmap image = ServiceLocator.getContentService().getImage(mBadgeName);
        // Two layers as large as the badge, one for the background bar and one for the progress
        // bar.
        Bitmap primaryBitmap = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
        Bitmap secondaryBitmap = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
        Bitmap barProgressBitmap = ServiceLocator.getContentService().getImage(LIFE_BAR_PROGRESS);
        Bitmap barBgBitmap = ServiceLocator.getContentService().getImage(LIFE_BAR_BG);
        Canvas primaryCanvas = new Canvas(primaryBitmap);
        Canvas secondaryCanvas = new Canvas(secondaryBitmap);
        // For example, 4 of 7 points gives 0.571, so a 70-wide progress image is drawn round(40.0)
        // = 40 wide.
        float ratio = (float)_hitPoints / (float)_maxHitPoints;
        float screenRatio = CCDirector.sharedDirector().getActivity().getResources().getDisplayMetrics().density;
        int progressWidth = Math.round(barProgressBitmap.getWidth() * ratio);
        // With a null source rect the whole progress image is stretched into a box that starts 8
        // units in and is progressWidth wide; the background fills its full width at the same
        // inset.
        primaryCanvas.drawBitmap(barProgressBitmap, null, new Rect(8, 0, progressWidth + 8, barProgressBitmap.getHeight()), null);
        secondaryCanvas.drawBitmap(barBgBitmap, null, new Rect(8, 0, barBgBitmap.getWidth() + 8, barBgBitmap.getHeight()), null);
        Bitmap resultBitmap;
        // Combines the badge image with the background layer and then the progress layer into one
        // bitmap the size of the badge.
        resultBitmap = BitmapHelpers.makeBitmap(image.getWidth(), image.getHeight(), image, 0, 0, new Bitmap[]{secondaryBitmap, primaryBitmap});

        // When doDraw is false the badge name is passed to the parent; otherwise null is passed.
        if(!doDraw)
            super.setBadgeFromBitmap(resultBitmap, badge);
        else
            super.setBadgeFromBitmap(resultBitmap, null);
    }

    protected void project(){
        super.project();
    }

    /**
     * Also refills the current hit points to the new maximum.
     */
    public void setMaxHitPoints(int maxHp){
        _maxHitPoints = maxHp;
        _hitPoints = _maxHitPoints;
    }

    @Override
    public void removeSelf(){
        // Cleared so that the next badge given after removal is stored fresh.
        mBadgeName = null;
        super.removeSelf();
    }

    public boolean setRandomRoadPath(){
        // Calls the parent's road-path search with a fixed argument of 20.
        return super.setRandomRoadPath( 20 );
    }

}
