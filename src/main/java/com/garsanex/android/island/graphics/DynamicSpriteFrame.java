/*
 * Loads a sprite-sheet plist into the shared sprite frame cache, using frames that hold a texture
 * path instead of a texture. preloadAtlas parses the plist, derives the image path and hands the
 * dictionary to addSpriteFrames, which builds one frame per entry in whichever of four layout
 * formats the metadata names. Each frame asks the shared texture cache for its image on every
 * getTexture call, so preloadAtlas itself never loads the texture.
 */
package com.garsanex.android.island.graphics;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.cocos2d.config.ccMacros;
import org.cocos2d.nodes.CCSpriteFrame;
import org.cocos2d.nodes.CCSpriteFrameCache;
import org.cocos2d.nodes.CCTextureCache;
import org.cocos2d.opengl.CCTexture2D;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGRect;
import org.cocos2d.types.CGSize;
import org.cocos2d.utils.GeometryUtil;
import org.cocos2d.utils.PlistParser;

public class DynamicSpriteFrame extends CCSpriteFrame {

	private String mTexturePath;
	private CGRect mRect;
	/**
	 * The base frame gets a null texture; mRect keeps the rect that getRect returns.
	 */
	private DynamicSpriteFrame(String path, CGRect rect,
			Boolean rotated, CGPoint offset, CGSize textureSize) {
		super(null, rect, offset, textureSize, rotated);
		mTexturePath = path;
		mRect = rect;
	}

	@Override
	public CCTexture2D getTexture() {
		// Any NullPointerException from the cache lookup is rethrown with the path in its message,
		// or the word null when the plist name yielded no path.
		try {
			return CCTextureCache.sharedTextureCache().addImage(mTexturePath);
		}
		catch (NullPointerException e) {
			throw new NullPointerException("unable to get texture " + (mTexturePath == null ? "null" : mTexturePath));
		}
	}
    /** loads plist into cache. Performs no validation of uniqueness */
	public static void preloadAtlas(String plistName) throws NullPointerException {
        String texturePath = null;
        // The extension is swapped for .png only when at least one character follows the dot:
        // 'ui/icons.plist' gives 'ui/icons.png', while 'atlas' or 'atlas.' leaves the path null.
        int extInd = plistName.lastIndexOf('.');
        if (extInd > 0 && extInd <= plistName.length() - 2)
            texturePath = plistName.substring(0, extInd) + ".png";

        // A null parse result becomes a NullPointerException naming the plist, so a missing or
        // unreadable atlas fails at preload time.
        HashMap<String, Object> dictionary = PlistParser.parse(plistName);
        if (dictionary != null) {
        	addSpriteFrames(dictionary, texturePath);
        }
        else {
        	throw new NullPointerException("unable to preload atlass for " + (plistName == null ? "(null)" : plistName));
        }
    }
    
    @SuppressWarnings("unchecked")
	private static void addSpriteFrames(HashMap<String, Object> dictionary, String texturePath) {
        HashMap metadataDict = (HashMap)dictionary.get("metadata");
        HashMap framesDict = (HashMap)dictionary.get("frames");
        // With no metadata entry the format stays 0, the layout with plain numeric keys.
        int format = 0;
        
        // get the format
        if(metadataDict != null)
        {
            format = ((Integer)metadataDict.get("format")).intValue();
        }
        
        // check the format
        if (format < 0 || format > 3) {
            ccMacros.CCLOGERROR("CCSpriteFrameCache", "Unsupported Zwoptex plist file format.");
        }
        
        // iterate through the frame dictionaries and create the frames
        for(Map.Entry<String,HashMap<String,Object>> entry : (Set<Map.Entry<String,HashMap<String,Object>>>) framesDict.entrySet()) {
            HashMap<String, Object> frameDict = entry.getValue();
            CCSpriteFrame spriteFrame = null;
            if (format == 0) {
                float x = ((Number)frameDict.get("x")).floatValue();
                float y = ((Number)frameDict.get("y")).floatValue();
                float w = ((Number)frameDict.get("width")).floatValue();
                float h = ((Number)frameDict.get("height")).floatValue();
                float ox = ((Number)frameDict.get("offsetX")).floatValue();
                float oy = ((Number)frameDict.get("offsetY")).floatValue();

                // Missing original sizes fall back to 0 with a warning, and negative values are
                // made positive below.
                int ow = 0;
                int oh = 0;

                try {
                    ow = ((Number)frameDict.get("originalWidth")).intValue();
                    oh = ((Number)frameDict.get("originalHeight")).intValue();
                } catch (Exception ignore) {
                    ccMacros.CCLOG( "cocos2d", "WARNING: originalWidth/Height not found on the CCSpriteFrame. AnchorPoint won't work as expected. Regenerate the .plist");
                }

                ow = Math.abs(ow);
                oh = Math.abs(oh);

                // create frame
                spriteFrame = new DynamicSpriteFrame(texturePath,
						                		CGRect.make(x, y, w, h),
						                		false,
						                		CGPoint.make(ox, oy),
						                		CGSize.make(ow, oh)
						                		);
            }
            else if (format == 1 || format == 2) {
                // Formats 1 and 2 store geometry as strings parsed by GeometryUtil. Only format 2
                // reads a rotated flag, so format 1 frames are never rotated.
                CGRect frame = GeometryUtil.CGRectFromString((String)frameDict.get("frame"));
                boolean rotated = false;

                // rotation
                if (format == 2)
                    rotated = ((Boolean)frameDict.get("rotated")).booleanValue();

            	CGPoint offset = GeometryUtil.CGPointFromString((String)frameDict.get("offset"));
                CGSize sourceSize = GeometryUtil.CGSizeFromString((String)frameDict.get("sourceSize"));
                spriteFrame = new DynamicSpriteFrame( texturePath,
								                	frame,
								                	rotated,
								                	offset,
								                	sourceSize
								                );
            }
            else if (format == 3) {
                // get values
                CGSize spriteSize = GeometryUtil.CGSizeFromString((String)frameDict.get("spriteSize"));
                // Format 3 takes the rect's origin from textureRect but its size from spriteSize,
                // and the original size from spriteSourceSize.
                CGPoint spriteOffset = GeometryUtil.CGPointFromString((String)frameDict.get("spriteOffset"));
                CGSize spriteSourceSize = GeometryUtil.CGSizeFromString((String)frameDict.get("spriteSourceSize"));
                CGRect textureRect = GeometryUtil.CGRectFromString((String)frameDict.get("textureRect"));
                boolean textureRotated = ((Boolean)frameDict.get("textureRotated")).booleanValue();

                spriteFrame = new DynamicSpriteFrame(texturePath,
								                	CGRect.make(textureRect.origin.x, textureRect.origin.y, spriteSize.width, spriteSize.height),
								                	textureRotated, 
								                	spriteOffset,
								                	spriteSourceSize
								                	);
            }

            
            // add sprite frame
            String name = entry.getKey();
            CCSpriteFrameCache.sharedSpriteFrameCache().addSpriteFrame( spriteFrame, name );
        }
    }

	public String getTexturePath() {
		return mTexturePath;
	}

	@Override
	public CGRect getRect() {
		return mRect;
	}
}
