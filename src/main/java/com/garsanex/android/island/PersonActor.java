/*
 * Moves a walking figure tile by tile along a path on an IslandMap and keeps its animated sprite
 * in step. A direction index from 0 to 7 picks both a movement vector from dirX and dirY and a
 * frame-count suffix from frameCounts, though only 0, 2, 4 and 6 are ever set here. update, called
 * each frame, moves the position toward the current waypoint, snaps to it on arrival and advances
 * to the next one. When the path runs out, onArrived by default looks for a new random path.
 * Waypoints sit at tile coordinates plus 0.5, so the figure walks along tile centres.
 */
package com.garsanex.android.island;

import com.garsanex.android.island.building2.Building;
import com.garsanex.android.island.building2.IslandMap;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.util.PointPool;

import java.util.ArrayList;

import org.cocos2d.h.j;
import org.cocos2d.h.k;
import org.cocos2d.m.a.b;
import org.cocos2d.m.d;
import org.cocos2d.opengl.e;

public class PersonActor {
	
	private static d shadowOffset = d.c(0f, 9f);
	private static d origin = d.c(0, 0);
	protected LoopingAnimation sprite;
	/**
	 * Indexed by direction, and the value is appended to the animation name, so model 1 walking in
	 * direction 2 asks for "man1_walk3".
	 */
	private final static int[] frameCounts = new int[]{1, 1, 3, 3, 3, 3, 1, 1};

	protected int modelId;
	protected IslandMap map;
	protected int direction;
	protected d position;
	private d target;
	private float speed;
	private float baseSpeed;
	
	private int animState;
	
	/**
	 * Unit step per direction: 0 and 1 move toward +x, 2 and 3 toward +y, 4 and 5 toward -x, and 6
	 * and 7 toward -y. Indices above 3 count as facing left in setDirection.
	 */
	private final static float[] dirX = new float[] {1, 1, 0, 0, -1, -1, 0, 0};
	private final static float[] dirY = new float[] {0, 0, 1, 1, 0, 0, -1, -1};
	private TileSelection path;
	private int pathIndex;
	
	private boolean male;
	private boolean waiting;
	
	public void setWaiting(boolean val) {
		this.waiting = val;
	}
	
	
	public boolean isWaiting() {
		return this.waiting;
	}
	

	protected int defaultModelId() {
		return 1;
	}
	
	/**
	 * Models 0, 5, 7 and 8 count as female, and every other id, including unknown ones, counts as
	 * male; the result only picks the swim animation.
	 */
	private boolean isMaleModel(int modelId) {
		switch (modelId) {
		case 5:
			return false;
		case 8:
		case 7:
			return false;
		case 0:
			return false;
		}
		return true;
	}
	
	public PersonActor(IslandMap map, int modelId) {
		super();
		this.map = map;
		e spriteSheet = k.a().a("atlases/preloaded/men_atlas.png");
		j layer;
		layer = ServiceLocator.getResourceLoader().getLayer("human_layer").createSpriteSheet(spriteSheet);
		
		sprite = new LoopingAnimation(layer) ;
		target = new d();
        sprite.setAnchorPoint(0.5f, 0f);
		speed = 5.0f;
		position = d.a(40.5f, 40.5f);
		this.setModel(modelId);		
		baseSpeed = (70 + (int)(Math.random()*70))* 0.01f; // random speed from 0.70 to 1.39
		animState = 0;
		// -1 means no direction yet, so update does nothing and returns false until a path sets a
		// waypoint that differs from the position.
		this.direction = -1;
	}
	
	public LoopingAnimation getSprite() {
		return sprite;
	}
	
	private String swimAnimName() {
		return male ? "man_swim" : "woman_swim";
	}
	
	protected String walkAnimName() {
		String name = null;
		switch (modelId) {
		case 1:
			name = "man1_walk";
			break;
		case 2:
			name = "man2_walk";
			break;
		case 3:
			name = "man3_walk";
			break;
		case 4:
			name = "man4_walk";
			break;
		case 0:
			name = "maid_walk";
			break;
		case 5:
			name = "nurse_walk";
			break;
		case 6:
			name = "police_walk";
			break;
		case 7:	
			name = "woman1_walk";
			break;
		case 8:	
			name = "woman2_walk";
			break;
		case 9:	
			name = "drakula_walk";
			break;
		case 10:
			name = "ghost_walk";					
			break;
		case 11:
			name = "zombie_walk";
			break;
		case 12:
			name = "turkey_walk";
			break;
		case 13:	
			name = "snowman_walk";	
			break;
		case 15:
			name = "boss2_walk";
			break;
            case 20:
                name = "architect_walk";
                break;
            case 21:
                name = "alien_walk";
                break;
		default:
		    org.cocos2d.b.a_2.a("ISLAND", "WARNING! Unknown person model " + modelId);
            name = null;
		}
		return name;
	}
	
	private void updateFrame() {
		
		// switch the animation
		String animName = null;
		// animState 0 walks and 1 swims. The direction must already be 0 to 7, because it indexes
		// frameCounts; both callers reach this only after a direction is set.
		switch (animState) {
		case 0:
			animName = walkAnimName();
			break;
		case 1:
			animName = swimAnimName();
			break;
		}		
		
		animName += frameCounts[this.direction];
		org.cocos2d.h.a_2 animation = AnimationCache.getInstance().getAnimation(animName);
		
		sprite.setAnimation(animation);
	}
	
	private d getShadowOffset() {
		return PersonActor.shadowOffset;
	}
	
	protected void syncSprite() {
		IsoUtils.toIsoWithOffset(position, origin);
		sprite.setVertexZ(-origin.b * 0.25f);
		b.c(origin, getShadowOffset());
		sprite.setPosition(origin);		
	}
	
	protected void onFacingChanged(boolean faceLeft) {
		// nothing
	}
	
	/**
	 * Acts only on a real change, so the sprite flip, the onFacingChanged hook and the animation
	 * reload happen once per turn rather than every frame.
	 */
	private void setDirection(int dir) {
		if (dir != this.direction) {

			this.direction = dir;
			boolean faceLeft = this.direction > 3;
			
			sprite.c(faceLeft);
			
			onFacingChanged(faceLeft);
			
			updateFrame();
		}
	}
	
	/**
	 * A difference in x wins over one in y. For a waypoint that differs on both axes, the figure
	 * moves along x only, and update then snaps y on arrival. If the position already equals the
	 * target, the direction is left unchanged.
	 */
	private void updateDirectionToTarget() {
		if (this.position.a > this.target.a)
			setDirection(4);
		else if (this.position.a < this.target.a)
			setDirection(0);
		else if (this.position.b > this.target.b)
			setDirection(6);
		else if (this.position.b < this.target.b)
			setDirection(2);
	}
	
	protected void onArrived() {
		findNewPath();
	}
	
	/**
	 * Steps to the next waypoint and aims at its tile centre. Past the last point it calls
	 * onArrived and returns without turning. With no path it only re-aims at the current target.
	 */
	private void advanceWaypoint() {
		++pathIndex;
		
		if (path != null) {
			ArrayList<ShortPoint> points = path.getPoints();
			if (pathIndex >= points.size()) {
				onArrived();
				return;				
			}
			ShortPoint pt = points.get(pathIndex);
			target.a = pt.x + 0.5f;
			target.b = pt.y + 0.5f;		
		}
		updateDirectionToTarget();
	}
	
	protected void move(float delta) {
		float baseSpeed = this.baseSpeed;

		// Swimming slows the figure to three quarters of its base speed, so a base speed of 1.0
		// becomes 0.75.
		if (animState == 1) {
    		baseSpeed *= 0.75;
    	}
		
		this.position.a += dirX[this.direction] * delta * baseSpeed;
		this.position.b += dirY[this.direction] * delta * baseSpeed;	
	}
	
	private void setAnimState(int state) {
		if (state != animState) {
			animState = state;
			updateFrame();
		}
	}
	
	public boolean update(float delta) {

		if (this.direction != -1) {
			// A delta larger than 1 is cut to 0.2, so one long frame moves the figure at most 0.2
			// times its speed.
			if (delta > 1) {
				delta = 0.2f;
    		}
    		
			// The arrival test checks whether the offset from the target has the same sign as the
			// travel direction, which means the target was reached or passed. Moving toward +x
			// with x at 5.6 and the target at 5.5 gives 0.1 * 1 >= 0, so the figure snaps to 5.5.
			// The axis not being travelled always passes, because its factor is 0.
			if ((this.position.a - this.target.a) * dirX[this.direction] >= 0 &&
				(this.position.b - this.target.b) * dirY[this.direction] >= 0)			
    		{
	    		this.position.a = this.target.a;
	    		this.position.b = this.target.b;	    		
	    		advanceWaypoint();
    		} else {
    			move(delta);
    		}
    				
    		// Cell index 3 switches to the swim animation and any other value walks. The check
    		// runs after moving, so the change shows on the tile just entered.
    		int terrain = ServiceLocator.getGridState().getCellIndex((int)this.position.a, (int)this.position.b);
    		if (terrain == 3)
    			setAnimState(1);
    		else
    			setAnimState(0);
    		
			sprite.tick(delta);
			syncSprite();
			return true;
		}
		return false;
	}
	
	public d getPosition2() {
		return this.sprite.getPosition();
	}

	public void setPosition(float x, float y) {
		this.position.b(x, y);
	}
	
	public void setPath(TileSelection p) {

		// A null path is only logged, and the current path keeps running.
		if (p == null) {
			org.cocos2d.b.a_2.a("ISLAND", "set null path");
			return;
		}
		
		// The old path goes back to PointPool before the new one replaces it.
		if (this.path != null)
			PointPool.releaseList(this.path);
		
		this.path = p;
		this.pathIndex = 0;
		ArrayList<ShortPoint> points = path.getPoints();
		// The figure jumps to the centre of the first point, and advanceWaypoint then aims at the
		// second. A one-point path goes straight to onArrived, and an empty path leaves the
		// position and direction as they were.
		if (points.size() > 0) {
			ShortPoint start = points.get(0);
			this.position.a = start.x + 0.5f;
			this.position.b = start.y + 0.5f;		
			syncSprite();
			advanceWaypoint();
		}
	}
	
	public boolean findNewPath() {
    	return findPathWithLimit(5);
    }
	
	/**
	 * Tries three steps in order. First, if the figure stands on a road, it looks for a road path
	 * with the given retry limit. Next it tries a random path with argument 3. Last, it moves the
	 * figure to a random spawn point and tries a random path with argument 2. A result is applied
	 * only if it has more than one point. If every step fails, the figure is marked waiting. The
	 * return value is false only when the final result is null, because res stays true.
	 */
	public boolean findPathWithLimit(int limit) {
    	boolean res = true;
    	TileSelection p = null;
    	
    	if (map.isRoadAt((int)this.position.a, (int)this.position.b)) 
    		p = map.findRandomPathRetries((int)this.position.a, (int)this.position.b, 1, limit);
    	
    	if (p == null || p.getPoints().size() <= 1) {
    		p = map.findRandomPath((int)this.position.a, (int)this.position.b, 3);
    		if (p == null || p.getPoints().size() <= 1) {
    			ShortPoint sp = map.findRandomSpawnPoint();
    			if (sp != null) {
    				this.position.a = sp.x + 0.5f;
        			this.position.b = sp.y + 0.5f;		
        			syncSprite();
    				p = map.findRandomPath((int)this.position.a, (int)this.position.b, 2);
    				if (p != null && p.getPoints().size() > 1)
    	    			setPath(p);
    			}
    		} else {
    			setPath(p);
    			
    		}
    	} else {
    		setPath(p);
    	}
    	
    	if (p == null || p.getPoints().size() <= 1) {
    		this.setWaiting(true);
    	}
    	
    	return p == null ? false : res;
    }

	
	/**
	 * Returns a path without applying it. A tile that is not a Building gets an exact path. A
	 * Building gets a path along its footprint with argument 1, and with 2 if that finds none. The
	 * result may be null.
	 */
	public TileSelection findPathToPoint(d pt) {
		
		Building building = null;
		
		IslandObject targetObject = ServiceLocator.getMapController().getTileAt((int)pt.a, (int)pt.b);
		
		TileSelection path = null;
		if (!(targetObject instanceof Building)) {

			path = map.findPathExact((int)this.position.a, (int)this.position.b, (int)pt.a, (int)pt.b, 1);
			
		} else {
			building = (Building)targetObject;
			if (targetObject != null)
				path = map.findPathAlongFootprint((int)this.position.a, (int)this.position.b, building, 1);
			
			if (path == null)
				path = map.findPathAlongFootprint((int)this.position.a, (int)this.position.b, building, 2);
		}
		
		return path;
	}
	
	
	public void removeSprite() {
		this.sprite.removeFromParentAndCleanup(true);
	}
	
	/**
	 * -1 selects defaultModelId, which subclasses can override. The animation is not reloaded
	 * here, only on the next change of direction or animState.
	 */
	public void setModel(int modelId) {
		if (modelId == -1) 
			modelId = defaultModelId();
		this.modelId = modelId;
		this.male = isMaleModel(modelId);		
	}




}
