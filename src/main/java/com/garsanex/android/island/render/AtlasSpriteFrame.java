/*
 * Loads sprite frames from an atlas property-list dictionary and registers each one by name
 * through i.a().a. preloadAtlas derives the texture path by swapping the atlas file's extension
 * for .png, loads the dictionary with g.a, and hands both to parseFrames. parseFrames reads the
 * format number from the metadata and builds one AtlasSpriteFrame per entry in the matching
 * layout. Each frame keeps only the texture name and its rectangle; the texture itself is looked
 * up by name every time a() is called.
 */
package com.garsanex.android.island.render;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.cocos2d.h.h;
import org.cocos2d.h.i;
import org.cocos2d.h.k;
import org.cocos2d.utils.g;

public class AtlasSpriteFrame extends h {
	
    private AtlasSpriteFrame(String textureName, org.cocos2d.m.e rectInTexture, Boolean rotated, org.cocos2d.m.d offsetInPixels, org.cocos2d.m.f originalSize){
        // No texture is passed up; a() resolves it from textureName on demand.
        super(null, rectInTexture, offsetInPixels, originalSize, rotated );
    	this.textureName = textureName;
    	textureRect = rectInTexture;
    }

    @Override
    public org.cocos2d.opengl.e a(){
    try
    {
    	return k.a().a(textureName);
    }
    catch(NullPointerException ex)
    {
    	// A NullPointerException from the lookup is rethrown with the texture name so a missing
    	// texture can be identified.
    	throw new NullPointerException("unable to get texture "+(textureName == null ? "null" : textureName));
    }
    }
    
    static public void preloadAtlas( String frameName) {

        String texturePath = ".png";
    
        // Extension swap: "ui/atlas.plist" becomes "ui/atlas.png". A name with no dot, a leading
        // dot or a dot as the last character gives a null path.
        int lastDotPos = frameName.lastIndexOf('.');
        if( ( lastDotPos > 0) && (lastDotPos <= frameName.length()-2)) {
            texturePath = frameName.substring(0, lastDotPos) + texturePath;
        } else {
        	texturePath = null;
        }

        HashMap<String, Object> dictionary = g.a( frameName);

        // If file could not be found.
        if( dictionary == null ) {
        	throw new NullPointerException("unable to preload atlass for "+(frameName == null ? "(null)" : frameName));
        }
        parseFrames(dictionary, texturePath);
    }
	
	static private void parseFrames(HashMap<String, Object> dictionary, String texturePath){
		
        HashMap<String, Object> metadataDict = (HashMap<String, Object>)dictionary.get("metadata");
        HashMap<String, Object> framesDict = (HashMap<String, Object>)dictionary.get("frames");

        int format = 0;

        // get the format
        if(metadataDict != null)
        {
            // Missing metadata leaves format at 0; a metadata map without a format key throws
            // while unboxing.
            format = ((Integer)metadataDict.get("format")).intValue();
        }

        // check the format
        if( format < 0 || format > 3)
        {
        	// An unsupported format is only logged, and none of the layout branches below matches
        	// it.
        	org.cocos2d.b.a_2.c("CCSpriteFrameCache", "Unsupported Zwoptex plist file format.");
        }
        
        Set<Map.Entry<String, Object>> frmset = framesDict.entrySet();
        for(Map.Entry<String, Object> it : frmset){
        	String spriteFrameName = it.getKey();
            HashMap<String, Object> frameDict = (HashMap<String, Object>)it.getValue();
            
        	AtlasSpriteFrame spriteFrame = null;
        	
            if( format == 0 )
            {
                float x = ((Number)frameDict.get("x")).floatValue();
                float y = ((Number)frameDict.get("y")).floatValue();
                float w = ((Number)frameDict.get("width")).floatValue();
                float h = ((Number)frameDict.get("height")).floatValue();
                float ox = ((Number)frameDict.get("offsetX")).floatValue();
                float oy = ((Number)frameDict.get("offsetY")).floatValue();
                int ow = 0;
                int oh = 0;

                try {
                	// Format 0 may lack the original size: unboxing a missing key throws, the
                	// warning is logged and both values stay 0.
                	ow = ((Number)frameDict.get("originalWidth")).intValue();
                	oh = ((Number)frameDict.get("originalHeight")).intValue();
                } catch (Exception ex) {
                	org.cocos2d.b.a_2.a("cocos2d", "WARNING: originalWidth/Height not found on the CCSpriteFrame. AnchorPoint won't work as expected. Regenerate the .plist");
                }                    

                // Negative sizes are stored as their absolute value.
                ow = Math.abs(ow);
                oh = Math.abs(oh);
                
                spriteFrame = new AtlasSpriteFrame(
                       		texturePath,
                            org.cocos2d.m.e.a(x,y,w,h)
                          ,false
                          ,org.cocos2d.m.d.a(ox,oy)
                          ,org.cocos2d.m.f.a(ow,oh)
                        );

            }
            else if (format == 1 || format == 2)
            {
                // Formats 1 and 2 store rectangle, offset and size as strings parsed by
                // org.cocos2d.utils.f. Only format 2 reads a rotated flag, so format 1 frames are
                // never rotated.
                org.cocos2d.m.e frame = org.cocos2d.utils.f.c((String)frameDict.get("frame"));
                Boolean rotated = false;

                // rotation
                if (format == 2)
                	rotated = ((Boolean)frameDict.get("rotated")).booleanValue();
                
                org.cocos2d.m.d offset = org.cocos2d.utils.f.a((String)frameDict.get("offset"));
                org.cocos2d.m.f sourceSize = org.cocos2d.utils.f.b((String)frameDict.get("sourceSize"));
                spriteFrame = new AtlasSpriteFrame(
                      		texturePath
                            ,frame
                            ,rotated
                            ,offset
                            ,sourceSize
                          );
            }
            else if (format == 3){
                // get values
                org.cocos2d.m.f spriteSize = org.cocos2d.utils.f.b((String)frameDict.get("spriteSize"));
                org.cocos2d.m.d spriteOffset = org.cocos2d.utils.f.a((String)frameDict.get("spriteOffset"));
                org.cocos2d.m.f spriteSourceSize = org.cocos2d.utils.f.b((String)frameDict.get("spriteSourceSize"));
                org.cocos2d.m.e textureRect = org.cocos2d.utils.f.c((String)frameDict.get("textureRect"));
                // Format 3 requires textureRotated; a missing key throws while unboxing.
                boolean textureRotated = (Boolean)frameDict.get("textureRotated");
                
                spriteFrame = new AtlasSpriteFrame(
						texturePath, 
						org.cocos2d.m.e.a(textureRect.a.a,textureRect.a.b,spriteSize.a,spriteSize.b ),
                        textureRotated	,
                        spriteOffset ,
                        spriteSourceSize  );

            }
            // Each frame is registered under its dictionary key.
            i.a().a(spriteFrame, spriteFrameName);

        }		
	}
	
	public String getTextureName(){
		return textureName;
	}
	
    @Override
    public org.cocos2d.m.e c()
    {
        return textureRect;
    }

    private String textureName;
	private org.cocos2d.m.e textureRect;
	
}
