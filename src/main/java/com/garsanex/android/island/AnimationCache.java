/*
 * Builds CCAnimation objects on demand from the entries of animations.plist, which is parsed once
 * in the constructor, and keeps each built animation in a map keyed by name. Each entry gives an
 * fps value and either an explicit "frames" list or a "format" string with "start" and "count".
 * Frame names are resolved through the shared CCSpriteFrameCache, so those sprite frames must
 * already be loaded there when getAnimation first builds a name. getLoadPriority and getFirstFrame
 * read the same parsed entries without building anything, and the short-named methods only forward
 * to the main ones.
 */
package com.garsanex.android.island;

import com.garsanex.android.island.util.CheckFileSum;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.nodes.CCAnimation;
import org.cocos2d.nodes.CCSpriteFrameCache;
import org.cocos2d.utils.PlistParser;

public class AnimationCache
{
	private static final AnimationCache INSTANCE = new AnimationCache();
	
	public static AnimationCache getInstance()
	{
		return INSTANCE;
	}
	
    /**
     * Nothing in this class removes entries, so once a name is built its animation is reused on
     * every later getAnimation call.
     */
    HashMap<String, CCAnimation> animationCache = new HashMap<String, CCAnimation>();
    HashMap<String,Object> plistData;
    
    public AnimationCache()
    {
    	CheckFileSum cfs = new CheckFileSum("animations.plist", 2);
    	plistData = PlistParser.parse(cfs.getInputStream());
    }
    
    private CCAnimation buildAnimation(String name)
    {
    	HashMap<String, Object> animData = (HashMap<String, Object>)plistData.get(name);
    	// The per-frame delay is 1/fps; for example, fps 12 gives about 0.0833. The name must
    	// exist in the plist, because animData is used without a null check.
    	CCAnimation anim = CCAnimation.animation(name, 1.0f/(Integer)animData.get("fps"));
    	CCSpriteFrameCache spriteFrames = CCSpriteFrameCache.sharedSpriteFrameCache();
    	ArrayList<String> frames = (ArrayList<String>)animData.get("frames");
    	int n = 0;
    	if(frames != null)
    	{
    		for(String f : frames)
    		{
    			anim.addFrame(spriteFrames.spriteFrameByName(f));
    		}
    	}
    	else
    	{
	    	// count works as an exclusive end index, not as a frame total: start 1 and count 5 add
	    	// the frames for 1, 2, 3 and 4, four frames in all. start >= count adds none.
	    	int count = (Integer)animData.get("count");
	    	int start = (Integer)animData.get("start");
	    	String fmt = (String)animData.get("format");
    		for(int i=start;i<count;i++)
    		{
    			anim.addFrame(spriteFrames.spriteFrameByName(String.format(fmt, i)));
    			n += 1;
    		}
    	}
    	
    	return anim;
    }
    
    /**
     * On a cache miss the animation is built and stored, so later calls for the same name return
     * the same instance.
     */
    public CCAnimation getAnimation(String name)
    {
    	CCAnimation res = animationCache.get(name);
        if(null == res)
        { 
        	res = buildAnimation(name);
        	animationCache.put(name, res);
        }
        return res;
    }
    
    /**
     * Maps the entry's optional "low" value to a number: an unknown name gives 0, a missing key or
     * any other value gives 1, "play" gives 2, "still" gives 3 and "empty" gives 4.
     */
    public int getLoadPriority(String name)
    {
    	HashMap<String, Object> animData = (HashMap<String, Object>)plistData.get(name);
    	if(animData == null)return 0;
    	String low = animData.containsKey("low") ? (String)animData.get("low") : "";
    	int priority = 1;
    	if(low.equals("play"))priority = 2;
    	else if(low.equals("empty"))priority = 4;
    	else if(low.equals("still"))priority = 3;
    	return priority;
    }

    public static AnimationCache sharedCache() { return getInstance(); }
    public CCAnimation animation(String name) { return getAnimation(name); }
    public int lowDetailsOption(String name) { return getLoadPriority(name); }

    /**
     * Name of the first frame, as buildAnimation picks it: the first listed frame, or the format
     * filled with the start index.
     */
    public String getFirstFrame(String name)
    {
    	HashMap<String, Object> animData = (HashMap<String, Object>)plistData.get(name);
    	ArrayList<String> frames = (ArrayList<String>)animData.get("frames");
    	if(frames != null)
    		return frames.get(0);
    	// This still returns a name when start >= count, even though buildAnimation would then add
    	// no frames. With format "f%d" and start 1 the result is "f1".
    	return String.format((String)animData.get("format"), (Integer)animData.get("start"));
    }
}
