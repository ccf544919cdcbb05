/*
 * Moves one animated walker cell by cell along road paths on the island map and turns its world
 * coordinates into an isometric sprite position. setPath or setRandomRoadPath supplies a path.
 * onWaypointApproach feeds the center of each next cell into a target point, and chooseDirection
 * picks a heading toward it. step is called each frame, moves toward the target and snaps onto it
 * on arrival. A used-up path triggers a new random one, and when no road path can be found the
 * walker flags itself for removal. The animation switches between walk and swim according to the
 * region under the walker.
 */
package com.garsanex.android.island;

import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.map.LogicMap;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.util.Pools;

import java.util.ArrayList;

import org.cocos2d.config.ccMacros;
import org.cocos2d.nodes.CCAnimation;
import org.cocos2d.nodes.CCSpriteSheet;
import org.cocos2d.nodes.CCTextureCache;
import org.cocos2d.opengl.CCTexture2D;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.util.CGPointUtil;

public class Person {
	public static final int MODEL_WOMAN1 = 7;
	public static final int MODEL_MAN2 = 2;
	public static final int MODEL_WOMAN2 = 8;
	public static final int MODEL_MAN1 = 1;
	public static final int MODEL_MAN3 = 3;
	public static final int MODEL_DRAKULA = 9;
	public static final int MODEL_NURSE = 5;
	public static final int MODEL_MAN4 = 4;
	public static final int MODEL_POLICE = 6;
	public static final int MODEL_MAID = 0;
	public static final int MODEL_TURKEY = 12;
	
	public static final int MODEL_ZOMBIE = 11;
	public static final int MODEL_GHOST = 10;
	public static final int MODEL_SNOWMAN = 13;
	public static final int MODEL_ALIEN = 21;

	public static final int MODEL_ARCHITECT = 20;

	public static final int MODEL_ZOMBIE_BOSS = 15;
		
	public static final int MODEL_UNDEFINED = -1;
	
	public static final int STATE_WALK = 0;
	public static final int STATE_SWIM = 1;
	
	public static final int DIR_SE = 0;
	public static final int DIR_E = 1;
	public static final int DIR_NE = 2; 
	public static final int DIR_N = 3;
	public static final int DIR_NW = 4; 
	public static final int DIR_W = 5;
	public static final int DIR_SW = 6; 
	public static final int DIR_S = 7;
	public static final int DIR_NONE = -1;
	
	public static final int COUNT_DIRS = 8;
	
	
	/**
	 * Digit appended to the animation name for each direction index: SE, E, SW and S use 1 and the
	 * others use 3, so a MAN1 walker heading NE plays "man1_walk3".
	 */
	private static int[] animbydir = { 1, 1, 3, 3, 3, 3, 1, 1};
		
	/**
	 * tempPt is one scratch point shared by every Person, so its value only holds until the next
	 * project call.
	 */
	private static CGPoint origin = CGPoint.ccp(0, 9);
	private static CGPoint tempPt = CGPoint.ccp(0, 0);
	/**
	 * Unit step per direction index: SE is +x, NW is −x, NE is +y and SW is −y. The signs of these
	 * entries also drive the arrival test in step.
	 */
	private static float[] x = { 1.0f, 1.0f, 0, 0, -1.0f, -1.0f, 0, 0};
	private static float[] y = { 0, 0, 1.0f, 1.0f, 0, 0, -1.0f, -1.0f};
	
	protected AnimatedSprite sprite;
	protected CGPoint _coord;
	protected int _direction;
	protected LogicMap _map;
	protected int _model;
	
	private RoadPath _path;
	private int _pathidx;

    private boolean _shouldBeRemoved;
    
    public void setShouldBeRemoved(boolean shouldBeRemoved){
        _shouldBeRemoved = shouldBeRemoved;
    }
       
    public boolean shouldBeRemoved(){
        return _shouldBeRemoved;
    }
    
	private CGPoint _targetPoint;
	private float _dirdelay;
	private float _speed;
	private int _state;
	
	private boolean _isMan;
	
	public Person(LogicMap map, int nModel) {
        _map = map;
		CCTexture2D texture = CCTextureCache.sharedTextureCache().addImage("atlases/preloaded/men_atlas.png");
		
        CCSpriteSheet spriteSheet = ServiceLocator.getGraphicsService().getSheetProvider("human_layer").getSpriteSheet(texture);
		sprite = new AnimatedSprite(spriteSheet);
		_targetPoint = new CGPoint();
		
		sprite.setAnchorPoint(0.5f, 0.0f);
		_dirdelay = 5;
		_coord = CGPoint.make(40.5f, 40.5f);
		// setModel runs inside this constructor, so an overridden randomModel executes before any
		// subclass fields are initialized.
		setModel(nModel);
		// Speed ranges from 0.70 to 1.39: a Math.random() value of 0.5 gives (int)35 + 70 = 105,
		// and times 0.01 that is 1.05.
		_speed = ((int)(Math.random() * 70) + 70) * 0.01f;
		_state = STATE_WALK;
		_direction = DIR_NONE;
	}
	
	public AnimatedSprite getSprite() {
		return sprite;
	}
	
	private String modelSwimName() {
		return _isMan ? "man_swim" : "woman_swim"; 
	}
	
	protected String modelWalkName() {
		switch (_model) {
			case MODEL_MAID: return "maid_walk";
			case MODEL_MAN1: return "man1_walk";
			case MODEL_MAN2: return "man2_walk";
			case MODEL_MAN3: return "man3_walk";
			case MODEL_MAN4: return "man4_walk";
			case MODEL_NURSE: return "nurse_walk";
			case MODEL_POLICE: return "police_walk";
			case MODEL_WOMAN1: return "woman1_walk";
			case MODEL_WOMAN2: return "woman2_walk";
			case MODEL_DRAKULA: return "drakula_walk";
			case MODEL_GHOST: return "ghost_walk";
			case MODEL_ZOMBIE: return "zombie_walk";
			case MODEL_TURKEY: return "turkey_walk";
			case MODEL_SNOWMAN: return "snowman_walk";
			case MODEL_ALIEN: return "alien_walk";
			case MODEL_ZOMBIE_BOSS: return "boss2_walk";
			case MODEL_ARCHITECT: return "architect_walk";
			default: ccMacros.CCLOG("ISLAND","WARNING! Unknown person model " + _model); break;
						
		}
		return null;
	}
	
	/**
	 * Needs a valid direction index. It is only reached from setDirection or from step after its
	 * DIR_NONE check.
	 */
	private void updateAnimation() {
		String name = null;
		switch (_state) {
			case STATE_SWIM: name = modelSwimName(); break;
			case STATE_WALK: name = modelWalkName(); break;
		}	
		
		name += animbydir[_direction];
		CCAnimation anim = AnimationCache.sharedCache().animation(name);
		sprite.setAnimation(anim);
	}
	
	private CGPoint origin() {
		return Person.origin;
	}
    
    /**
     * Vertex z is a quarter of the negated view y, so draw depth follows screen height.
     */
    protected void project() {
        IsoProjector.worldToView(_coord, Person.tempPt);
        sprite.setVertexZ(-Person.tempPt.y * 0.25f);
        CGPointUtil.sub(Person.tempPt, origin());
        sprite.setPosition(Person.tempPt);
   	}
    
    protected void onRotated(boolean flipped) {
	}
	
	private void setDirection(int dir) {
		if (dir != _direction) {
			_direction = dir;
			// NW, W, SW and S reuse the mirrored art of the opposite side.
			boolean fx = dir > DIR_N;
			sprite.setFlipX(fx);
			onRotated(fx);
			updateAnimation();
		}
	}

	/**
	 * An x difference takes priority over y, and a walker already on the target keeps its current
	 * heading.
	 */
	private void chooseDirection()
	{
		
		if (_coord.x > _targetPoint.x) {
			setDirection(DIR_NW);
		} else if (_coord.x < _targetPoint.x) {
			setDirection(DIR_SE);
		} else if (_coord.y > _targetPoint.y) {
			setDirection(DIR_SW);
		} else if (_coord.y < _targetPoint.y) {
			setDirection(DIR_NE);
		}
	}
	
	protected void onPathEndApproach() {
		setRandomRoadPath();
	}
	
	/**
	 * Past the last cell, control goes to onPathEndApproach. Otherwise the target is the center of
	 * the next cell, so cell (3, 7) becomes target (3.5, 7.5).
	 */
	private void onWaypointApproach() {
		++_pathidx;
		if (_path != null) {
			ArrayList<CellCoord> coords = _path.getCoords();
			if (_pathidx >= coords.size()) {
				onPathEndApproach();
				return;
			}
						
			CellCoord cellCoord = coords.get(_pathidx);
			_targetPoint.x = (float)cellCoord.x + 0.5f;
			_targetPoint.y = (float)cellCoord.y + 0.5f;
		}
		chooseDirection();
	}
	
	protected void move(float dt) {
		float speed = _speed;
        if (_state == STATE_SWIM) {
        	// Swimming is three quarters as fast, so a speed of 1.0 becomes 0.75.
        	speed *= 0.75;
        }
		_coord.x += Person.x[_direction] * dt * speed;
		_coord.y += Person.y[_direction] * dt * speed;
	}
	
	private void setState(int nState) {
		if (nState != _state) {
			_state = nState;
			updateAnimation();
		}
	}
	
	public boolean step(float dt) {
		if (_direction == DIR_NONE) {
			return false;
		}
		// Long gaps, such as after a pause, are replaced by a 0.2 step so the walker does not
		// overshoot far.
		if (dt > 1) {
			dt = 0.2f;
		}

		// The walker has arrived once its offset from the target has the same sign as the heading
		// on each axis, meaning it reached or passed the target; the axis with a zero component
		// always passes. Heading SE at x 5.6 with target 5.5 gives 0.1 * 1 >= 0, so the walker
		// snaps to 5.5 and takes the next waypoint.
		if ((_coord.x - _targetPoint.x) * Person.x[_direction] >= 0
				&& (_coord.y - _targetPoint.y) * Person.y[_direction] >= 0) {
			_coord.x = _targetPoint.x;
			_coord.y = _targetPoint.y;
			onWaypointApproach();
		} else {
			move(dt);
		}
		
		int regionById = ServiceLocator.getRegions().regionTypeAt((int)_coord.x, (int)_coord.y);	
		// region type 3 is water
		if (regionById == 3) {
			setState(STATE_SWIM);			
		} else {
			setState(STATE_WALK);	
		}						
		
		sprite.step(dt);
		project();
		return true;
	}
	
	public CGPoint coord() {
		return _coord;
	}
	
	public CGPoint position() {
		return sprite.getPosition();
	}
	
	public void setCoord(CGPoint point) {
		_coord.set(point);
	}
	
	public void setCoord(float x, float y) {
		_coord.set(x, y);
	}


	/**
	 * A null path is ignored and the current one is kept. The previous path goes back to the pool.
	 * The walker then jumps to the center of the first cell, and onWaypointApproach moves the
	 * index to 1 and aims at the second cell.
	 */
	public void setPath(RoadPath path) {
		if (path == null) {
            ccMacros.CCLOG("ISLAND", "set null path");
			return;
		}  
		if (_path != null) {
			Pools.free(_path);
		}
		_path = path;
		_pathidx = 0;
		ArrayList<CellCoord> coords = path.getCoords();
		if (coords.size() > 0) {
			CellCoord c = coords.get(0);
			_coord.x = (float)c.x + 0.5f;
			_coord.y = (float)c.y + 0.5f;
			project();
			onWaypointApproach();
		}
	}
	
	public int getState() {
		return _state;
	}
	
	public boolean setRandomRoadPath() {
		return setRandomRoadPath(5);
	}

	/**
	 * Fallback chain: first a random road path of the given length if the walker stands on a road,
	 * then a search with argument 3 from the same cell, then a jump to the admin entry and a
	 * search with argument 2. Only paths of two or more cells are applied.
	 */
	public boolean setRandomRoadPath(int length) {
		RoadPath path = null;
		if (_map.isRoadAt((int)_coord.x, (int)_coord.y)) {
			path = _map.findRandomRoadPathFromCoord((int)_coord.x, (int)_coord.y, 1, length);
		}
		if (path == null || path.getCoords().size() <= 1) {
			path = _map.findRandomRoadPathFromCoord((int)_coord.x, (int)_coord.y, 3);
			if (path == null || path.getCoords().size() <= 1) {
				CellCoord cc = _map.adminEntry();
				if (cc != null) {
					_coord.x = (float)cc.x + 0.5f;
					_coord.y = (float)cc.y + 0.5f;
					project();
					path = _map.findRandomRoadPathFromCoord((int)_coord.x, (int)_coord.y, 2);
					if (path != null && path.getCoords().size() > 1)
						setPath(path);
				}
			}				
			else {
				setPath(path);
			}
		}						
		else {
			setPath(path);
		}
        
        // A missing or single-cell result flags the walker for removal. The return value only
        // reports whether some path object was found, so a single-cell path returns true with the
        // flag set.
        if (path == null || path.getCoords().size() <= 1){
            setShouldBeRemoved(true);
        }

		
		return path != null; 
	}
	
	/**
	 * A point on a building gets a path to that building, retried with argument 2 if the first
	 * search fails. Any other point gets a cell-to-cell path between truncated coordinates.
	 */
	public RoadPath findPathTo(CGPoint cgPoint) {
		MapObject mapObject = ServiceLocator.getMap().objectAt((int)cgPoint.x, (int)cgPoint.y);
		if(mapObject instanceof Building){
			RoadPath path = null;
			if (mapObject != null) {
				path = _map.findPathFromCoord((int)coord().x, (int)coord().y, (Building)mapObject, 1);
			}
			if (path == null) {
				path = _map.findPathFromCoord((int)coord().x, (int)coord().y, (Building)mapObject, 2);
			}
			return path;
		}
		return _map.findPathFromCoordtoCoord((int)coord().x, (int)coord().y, (int)cgPoint.x, (int)cgPoint.y, 1);
	}

    public void removeSelf() {
		sprite.removeFromParentAndCleanup(true);
	}
	
	public void setModel(int model) {
		if (model == MODEL_UNDEFINED) {
			model = randomModel();
		}
		_model = model;
		_isMan = isManModel(model);
	}
	
	/**
	 * Every model except maid, nurse, WOMAN1 and WOMAN2 counts as a man. This only selects the man
	 * or woman swim animation.
	 */
	private boolean isManModel (int model) {
		return model == MODEL_MAID || model == MODEL_NURSE || model == MODEL_WOMAN1 || model == MODEL_WOMAN2 ? false : true; 
	}
	
	protected int randomModel() {
		return MODEL_MAN1;
	}
}
