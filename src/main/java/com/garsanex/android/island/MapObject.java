/*
 * Models a placeable object on the island map: a main sprite plus optional child sprites, some of
 * them animated, built from symbol data and kept positioned, mirrored and layered with it.
 * buildSymbol creates the children and stores each offset in _childrenPositions at the same index
 * as its sprite in _childrenSprites, and updatePosition, switchOrientation, setVisible and the
 * opacity changes walk both lists together. Hit testing uses an ellipse inside the sprite when it
 * is visible and the square grid footprint when it is hidden. Marking shows coloured placement
 * cells on the LogicMap, which hideCells must remove again.
 */
package com.garsanex.android.island;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.CallFuncDelegate;
import com.garsanex.android.island.map.LogicMap;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.Effects;

import java.util.ArrayList;
import java.util.HashMap;

import javax.microedition.khronos.opengles.GL10;

import org.cocos2d.actions.base.CCFiniteTimeAction;
import org.cocos2d.actions.base.CCRepeatForever;
import org.cocos2d.actions.ease.CCEaseBounceOut;
import org.cocos2d.actions.instant.CCCallFunc;
import org.cocos2d.actions.instant.CCHide;
import org.cocos2d.actions.instant.CCShow;
import org.cocos2d.actions.interval.CCAnimate;
import org.cocos2d.actions.interval.CCDelayTime;
import org.cocos2d.actions.interval.CCFadeIn;
import org.cocos2d.actions.interval.CCIntervalAction;
import org.cocos2d.actions.interval.CCMoveTo;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.actions.interval.CCSpawn;
import org.cocos2d.nodes.CCAnimation;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.nodes.CCSpriteFrame;
import org.cocos2d.nodes.CCSpriteFrameCache;
import org.cocos2d.nodes.CCSpriteSheet;
import org.cocos2d.opengl.GLResourceHelper;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;
import org.cocos2d.types.ccColor3B;

public class MapObject extends VisibleGridObject {
	/**
	 * Values 1, 2 and 4 are distinct bits, so places can be combined as flags.
	 */
	public static final int PLACE_GROUND = 1;
	public static final int PLACE_BEACH = 2;
	public static final int PLACE_WATER = 4;
	
	protected LogicMap _map;

	protected String _name;
	protected String _symbolName;
	/**
	 * Colour cells currently added to _map; null whenever none are shown, which hideCells relies
	 * on to skip removal.
	 */
	protected ArrayList<ColorCell> _cells;
	protected boolean _isMarked;

	/**
	 * Per-name data fetched once in the constructor; read for size, norotate, decline_enchant and
	 * impossible_enchant.
	 */
	protected HashMap<String,Object> _info;
	
	private SymbolsInfo _symbolInfo;
	private static boolean circleHitTest = false;

	private boolean _hoverMode;
	boolean _GridMode;
	boolean _shouldBeRemoved;

    /**
     * Parallel lists: index i of _childrenSprites is placed using offset i of _childrenPositions,
     * so they must be filled and cleared together.
     */
    protected ArrayList<CCSprite> _childrenSprites;
    protected ArrayList<CGPoint> _childrenPositions;
    protected boolean _orientationSwitched;
	
	public void setShouldBeRemoved(boolean shouldBeRemoved)
	{
		_shouldBeRemoved = shouldBeRemoved;
	}
	
	public boolean shouldBeRemoved()
	{
		return _shouldBeRemoved;
	}

    /**
     * Moves the sprite onto the sheet of the given layer that holds the frame's texture before
     * assigning the frame, so the sprite is drawn by the sheet that owns its texture; cleanup runs
     * first and stops any running actions on the sprite.
     */
    public void setDisplayFrame(String layer, CCSprite theSprite, CCSpriteFrame theFrame) {
        CCSpriteSheet parentSheet = ServiceLocator.getGraphicsService().getSheetProvider(layer).getSpriteSheet(theFrame.getTexture());
        CCNode currentParent = theSprite.getParent();
        theSprite.cleanup();
        if (currentParent != parentSheet) {
            theSprite.removeFromParentAndCleanup(true);
            parentSheet.addChild(theSprite);
        }
        theSprite.setDisplayFrame(theFrame);
    }

	public MapObject(LogicMap map, String name){
		_map = map;
		_name = name;
		// _info is needed before buildSymbol, since size and the other lookups read it.
		_info = ServiceLocator.getMapObjectInfo().info(name);
		buildSymbol(name);
	}
	
	public void setMap(LogicMap map)
	{
		_map = map;		
		rebuildSymbol();
		// Drops the list without removing cells from any map; callers should hide cells before
		// switching maps.
		_cells = null;
	}
	
	/**
	 * Reads symbol data for the name, gives the main sprite its base frame, then creates one
	 * sprite per child entry and finally positions everything through updatePosition.
	 */
	private void buildSymbol(String name) {
		_symbolInfo = SymbolsInfoCache.instance.infoWithName(name);
		if(_symbolInfo!=null)
		{
			if(_symbolInfo.base!=null)
            {
                CCSpriteFrame frame = CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName(_symbolInfo.base);
                setDisplayFrame("opaque_layer", spr, frame);
                spr.setOpacity(255);
            }

            ArrayList<HashMap<String,Object> > children = _symbolInfo.children;
            if(children!=null){
                _childrenSprites = new ArrayList<CCSprite>();
                _childrenPositions = new ArrayList<CGPoint>();

            for(HashMap<String,Object> child : children){
                CCSprite sub;
                Object animation = child.get("animation");
                String animName = null;
                if(animation!=null)
                    animName = (String)animation;
                // High detail forces level 2; otherwise the animation cache decides, level 4 skips
                // the child entirely and only level 2 actually runs the animation.
                int optimizationLevel = ServiceLocator.getGraphicsService().isHiDetailed()? 2 : AnimationCache.sharedCache().lowDetailsOption(animName);
                if(optimizationLevel==4)
                    continue;

                CCSpriteFrame childFrame;
                CCAnimation animToPlay = null;
                if(animName!=null)
                {
                    animToPlay = AnimationCache.sharedCache().animation(animName);
                    // An animated child starts on the first frame of its animation so it shows
                    // correctly even when the animation is not played.
                    childFrame = animToPlay.frames().get(0);
                }
                else
                {
                    String spr = (String)child.get("sprite");
                    childFrame = CCSpriteFrameCache.sharedSpriteFrameCache().getSpriteFrame(spr);
                }

                sub = new CCSprite();
                setDisplayFrame("opaque_layer", sub, childFrame);
                // Children inherit the main sprite's hidden state at build time.
                if(!this.spr.getVisible())
                    sub.setVisible(false);

                if(optimizationLevel==2 && animToPlay!=null)
                {
                    float delayMin = 0;
                    Object min = child.get("delaymin");
                    if(min!=null)
                        delayMin = AndroidHelpers.getIntValue(min);

                    float delayMax = 0;
                    Object max = child.get("delaymax");
                    if(max!=null)
                        delayMax = AndroidHelpers.getIntValue(max);
                    // Pause between loops: delaymin alone gives a fixed pause; a larger delaymax
                    // gives a random pause, e.g. min 2 and max 5 picks between 2 and 5, min 0 and
                    // max 3 between 0 and 3.
                    float delay = 0;
                    if(delayMin>0)
                        delay = delayMin;
                    if(delayMax>0 && delayMax>delayMin)
                        delay = AndroidHelpers.randomFloat(delayMin, delayMax);

                    CCIntervalAction actionToPlay = CCAnimate.action(animToPlay, false);

                    if(delay>0)
                        actionToPlay = CCSequence.actions(actionToPlay, CCDelayTime.action(delay));
                    sub.runAction(CCRepeatForever.action(actionToPlay));
                }

                sub.setAnchorPoint(0, 0);
                float x = (Integer)child.get("x");
                float y = (Integer)child.get("y");
                // When the object is already mirrored, offsets are stored negated, matching what
                // updateChildrenOrientation does on a later switch.
                if( _orientationSwitched )
                    x = -x;

                _childrenPositions.add(CGPoint.ccp(x, y));
                // A flipx key of any value mirrors the child; mirroring the object flips it once
                // more, so a flipped child on a switched object gets scale 1.
                int scaleX = child.containsKey("flipx")? -1 : 1;
                if( _orientationSwitched)
                {
                    scaleX *= -1;
                    sub.setScaleX(scaleX);
                }
                else
                    sub.setScaleX(scaleX);

                _childrenSprites.add(sub);
            }
            }
        }
		updatePosition();
	}
	
	private void removeSymbol()
	{
        if(_childrenSprites!=null) {
            for (CCSprite sprite : _childrenSprites) {
                sprite.removeFromParentAndCleanup(true);
            }
            _childrenSprites=null;
            _childrenPositions=null;
        }
	}
	
	public CCSprite getSpr()
	{
		return this.spr;
	}

	/**
	 * A new symbol name triggers a full rebuild handed to GLResourceHelper as a task that receives
	 * the GL context; the same name only repositions.
	 */
	public void setSymbol(String name){
		if(!name.equals(this._symbolName)){
			this._symbolName = name;
            GLResourceHelper.sharedHelper().perform(new GLResourceHelper.GLResorceTask() {
				@Override
				public void perform(GL10 gl) {
					rebuildSymbol();
				}
			});											
		}
		else
			updatePosition();
	}
	
	public void rebuildSymbol(){
		removeSymbol();
		buildSymbol(_symbolName);
	}
	
	public String getSymbol(){
		return _symbolName;
	}
	
	public boolean hoverMode(){
		return _hoverMode;
	}
	
	/**
	 * Hover lifts the sprite to a fixed vertex Z of 50 through updateZ and makes it half
	 * transparent; leaving hover restores full opacity and resets any tint to white.
	 */
	public void setHoverMode(boolean mode){
		_hoverMode = mode;
		updateZ(CGPoint.ccpAdd(this.spr.getPosition(), this.origin()));
		
		if(mode){
			spr.setOpacity(127);
		}else{
			spr.setOpacity(255);
			spr.setColor(ccColor3B.ccc3(255, 255, 255));
		}
	}
	
	public int size() {
		return (Integer) _info.get("size");
	}

	@Override
	protected CGPoint origin() {
		return CGPoint.ccp(_symbolInfo.originx, _symbolInfo.originy);
	}

    /**
     * With scaleX -1 the anchor moves to the right edge so the mirrored sprite covers the same
     * box; children are flipped and offsets negated, then repositioned.
     */
    public void switchOrientation()
    {
        _orientationSwitched = !_orientationSwitched;
        if(_orientationSwitched)
        {
            spr.setScaleX(-1);
            spr.setAnchorPoint(1, 0);
        }
        else
        {
            spr.setScaleX(1);
            spr.setAnchorPoint(0, 0);
        }
        updateChildrenOrientation();
        updatePosition();
    }

    public boolean isSwitched()
    {
        return _orientationSwitched;
    }

	/**
	 * Child sprites are cleaned up but the main sprite is detached with cleanup false, so its own
	 * actions are not stopped by this call.
	 */
	public void removeSelf() {
		removeSymbol();
		spr.removeFromParentAndCleanup(false);
		hideCells();
	}
	
	/**
	 * Returns 0 on a hit, or the distance to the sprite centre when orSmaller is set, and
	 * Float.MAX_VALUE on a miss; the circle branch uses a radius of 70% of half the width.
	 */
	public float hitTestSprite(CGPoint worldPos, boolean orSmaller) {
		if(circleHitTest){
			CGPoint worldPosition = spr.getPosition();
			CGSize contentSize = spr.getContentSize();			
			
			CGPoint rawCenter = CGPoint.ccp(worldPosition.x+contentSize.width/2, worldPosition.y+contentSize.height/2);
			CGPoint center = CGPoint.ccp(worldPosition.x+contentSize.width/2, worldPosition.y+contentSize.height/2);
			float radius = contentSize.width/2*0.7f;
			
			boolean hitTest = CGPoint.ccpLengthSQ(CGPoint.ccpSub(center, worldPos))<radius*radius;
			if(hitTest)
			{
				if(orSmaller)
				{
					return CGPoint.ccpDistance(worldPos, rawCenter);
				}
				else
				{
					return 0;
				}
			}
			else
			{
				return Float.MAX_VALUE;
			}		
		}else{
			CGPoint worldPosition = spr.getPosition();
			CGSize contentSize = spr.getContentSize();			
			
			CGPoint rawCenter = CGPoint.ccp(worldPosition.x+contentSize.width/2, worldPosition.y+contentSize.height/2);
			float width = contentSize.width/2;
			float height = contentSize.height/2;
			
			float x = worldPos.x - rawCenter.x;
			float y = worldPos.y - rawCenter.y;
			
			// point inside the ellipse inscribed in the sprite bounds
			boolean hitTest = 
				(x*x/(width*width))+
				(y*y/(height*height))
				<=1;
			
			if(hitTest)
			{
				if(orSmaller)
				{
					return CGPoint.ccpDistance(worldPos, rawCenter);
				}
				else
				{
					return 0;
				}
			}
			else
			{
				return Float.MAX_VALUE;
			}
		}
	}
	
	/**
	 * Converts the point with IsoProjector into grid space and checks the footprint with inclusive
	 * bounds, e.g. size 2 at coord (3, 4) accepts x 3 to 5 and y 4 to 6.
	 */
	public boolean hitTestCoord(CGPoint worldPos) {
        CGPoint viewPoint = CGPoint.zero();
        IsoProjector.viewToWorld(worldPos, viewPoint);

        int size = size();
        return viewPoint.x >= _coord.x &&
        	   viewPoint.y >= _coord.y &&
        	   viewPoint.x <= _coord.x + size &&
        	   viewPoint.y <= _coord.y + size;
	}
	
	/**
	 * Hidden objects fall back to the footprint test, giving 0 or Float.MAX_VALUE only.
	 */
	public float hitTestCloseness(CGPoint worldPos, boolean orSmaller) {
		if (spr.getVisible()){
			return HitTestHelper.hitTestSprite(spr, worldPos, orSmaller, circleHitTest);
		}
		else{
			return hitTestCoord(worldPos)?0:Float.MAX_VALUE;
		}
	}
	
	public boolean hitTest(CGPoint worldPos){
		// Any result other than Float.MAX_VALUE counts as a hit.
		return hitTestCloseness(worldPos, false)!=Float.MAX_VALUE;
	}

	public String name(){
		return this._name;
	}
	
	public void hideCells() {
		if(_cells==null)
			return;
		
		for(ColorCell cell:_cells){
			_map.removeColorCell(cell);
		}
			
		_cells = null;
		this._isMarked = false;
	}
	
	/**
	 * Requires _cells to be non-null; showCells creates the list before calling this.
	 */
	public void addCell(int x, int y, int color) {
		ColorCell cell = _map.buildColorCell(x, y, color);
		_cells.add(cell);
	}
	
	/**
	 * Clears old cells, asks the map whether placement is allowed, then colours every footprint
	 * cell 1 when placeable and 0 otherwise; size 3 gives 9 cells from coord to coord plus 2.
	 */
	public void showCells(){
		boolean placeable;
		int size = size();
		
		hideCells();
		placeable = _map.canPlaceBuilding(this, !noRotation()) != LogicMap.PR_NO;

		_cells = new ArrayList<ColorCell>(size*size);
		
		for(int i=0;i<size;i++){
			for(int j=0;j<size;j++){
				addCell(_coord.x+i, _coord.y+j, placeable?1:0);
			}
		}
	}
	
	public void mark(){
		spr.setOpacity(127);
        if(_childrenSprites!=null){
            for(CCSprite child : _childrenSprites)
                child.setOpacity(127);
        }
		_isMarked = true;
		showCells();
	}
	
	public void unmark(){
		spr.setOpacity(255);
        if(_childrenSprites!=null){
            for(CCSprite child : _childrenSprites)
                child.setOpacity(255);
        }
		
		// Cells stay visible after unmarking unless buildings are visible or this is a RoadCell;
		// grid mode then redraws them.
		if(_map.buildingsVisible() || this instanceof RoadCell){
			hideCells();
		}
		
		_isMarked = false;
		if(_GridMode)
 			showCells();
	}
	
	@Override
	protected void updateZ(CGPoint globalPos) {
		if(_hoverMode){
			this.spr.setVertexZ(50);
		}else{
			super.updateZ(globalPos);
		}
	}

	@Override
	public void updatePosition(){
		super.updatePosition();
		updateChildren(spr.getPositionRef());
	}
	
	/**
	 * Places each child at the sprite position plus its offset; when mirrored, the sprite width is
	 * added because offsets were negated, e.g. offset 10 and width 100 give x = pos.x + 90.
	 */
	private void updateChildren(CGPoint pos){
        if(_childrenSprites!=null){
            float worldX, worldY;
            float globalYOffset;
            float zOff;
            float xOffset = 0;

            if(_orientationSwitched)
                xOffset = spr.getContentSizeRef().width;

            for(int i=0; i<_childrenSprites.size(); i++){
                CGPoint childPos = _childrenPositions.get(i);

                worldX = pos.x+childPos.x+xOffset;
                worldY = pos.y+childPos.y;
                globalYOffset = pos.y + origin().y;
                // Z depends on the object's base line: pos.y 100 and origin y 20 give 0.25 - 30 =
                // -29.75, so objects lower on screen get a higher Z.
                zOff = -globalYOffset * 0.25f;
                CCSprite childSpr = _childrenSprites.get(i);
                childSpr.setPosition(worldX, worldY);
                childSpr.setVertexZ(0.25f+zOff);
            }
        }
	}

    private void updateChildrenOrientation()
    {
        if(_childrenSprites!=null){
            for(int i=0; i<_childrenSprites.size(); i++){
                CCSprite childSpr = _childrenSprites.get(i);
                float scale = childSpr.getScaleX();
                childSpr.setScaleX(scale * -1);
                CGPoint childPos = _childrenPositions.get(i);
                childPos.x = -childPos.x;
            }
        }
	}
	
	/**
	 * Defaults to allowing rotation when the key is absent.
	 */
	public boolean noRotation(){
		if(_info.containsKey("norotate"))
			return (Boolean) _info.get("norotate");
		else
			return false;
	}

	@Override
	public void setVisible(boolean isVisible) {
		super.setVisible(isVisible);
        if(_childrenSprites!=null){
            for(int i=0; i<_childrenSprites.size(); i++) {
                CCSprite childSpr = _childrenSprites.get(i);
                childSpr.setVisible(isVisible);
            }
        }
	}
	
	public boolean canDestroy(){return true;}
	
	public boolean canMove(){return false;}
	
	public int destroyCost(){return 25;}
	
	public int regionType(){return 1;}
	
	public LogicMap getMap(){
		return this._map;
	}
	
	public boolean isLandType(){
		return true;
	}
	
	public boolean needShowInfo(){
		return false;
	}
	
	/**
	 * One dust puff at coord, three more corners when size exceeds 1, and for size above 4 four
	 * edge puffs every second cell; size 6 gives 1 + 3 + 8 = 12.
	 */
	public void emitParticles(){
		int size = size();
		CellCoord coord = coord();
		
		Effects.emitConstructingDust(coord.x, coord.y);
		
		if(size>1){
			Effects.emitConstructingDust(coord.x+size, coord.y+size);
			Effects.emitConstructingDust(coord.x+size, coord.y);
			Effects.emitConstructingDust(coord.x, coord.y+size);
		}
		
		if(size>4){
			for(int i=2;i<size;i+=2){
				Effects.emitConstructingDust(coord.x+i, coord.y);
				Effects.emitConstructingDust(coord.x+size-i, coord.y+size);
				Effects.emitConstructingDust(coord.x, coord.y+size-i);
				Effects.emitConstructingDust(coord.x+size, coord.y+i);
			}
		}
	}
	
	/**
	 * The move is built from the current position, then the sprite is raised 40 units, so it
	 * starts above the spot and bounces down while fading in.
	 */
	private CCFiniteTimeAction generateDropAction(CCSprite sprite){
		CCFiniteTimeAction action =
			CCEaseBounceOut.action(
				CCSpawn.actions(
					CCFadeIn.action(0.5f),
					CCMoveTo.action(0.5f, sprite.getPositionRef())
				)
			);
		sprite.getPositionRef().y+=40;
		
		return action;
	}
	
	public void animationConstructApply(float delay, boolean playParticles){
		CCFiniteTimeAction action = generateDropAction(spr);
		
		// With a delay the sprite is hidden, waits, shows, then drops; particles are spawned
		// alongside the drop so they start when it lands rather than after.
		if(delay>0){
			if(playParticles){
				action =
					CCSequence.actions(
						CCHide.action(),
						CCDelayTime.action(delay),
						CCShow.action(),
						CCSpawn.actions(action, CCCallFunc.action(new CallFuncDelegate() {public void invoke() {emitParticles();}}, "invoke"))
					);
			}else{
				action =
					CCSequence.actions(
						CCHide.action(),
						CCDelayTime.action(delay),
						CCShow.action(),
						action
					);				
			}
		}else{
			if(playParticles){
				action =
					CCSpawn.actions(
						action,
						CCCallFunc.action(new CallFuncDelegate() {public void invoke() {emitParticles();}}, "invoke")			
					);
			}
		}
		
		spr.runAction(action);	
        // Children drop at once, without the delay given to the main sprite.
        if(_childrenSprites!=null){
            int count = _childrenSprites.size();
            for(int i=0; i<count; i++) {
                CCSprite hat = _childrenSprites.get(i);
                hat.runAction(generateDropAction(hat));
            }
        }
	}
	
	/**
	 * Any decline_enchant entry blocks every enchant; otherwise only names listed in
	 * impossible_enchant are refused.
	 */
	public boolean enchantIsPossibly(String enchant){
		if(_info.containsKey("decline_enchant"))
			return false;
		
		if(_info.containsKey("impossible_enchant")){
			ArrayList<String> enchs = (ArrayList<String>) _info.get("impossible_enchant");
			
			for(String ench:enchs){
				if(ench.equals(enchant))
					return false;
			}
		}
		
		return true;
	}
}
