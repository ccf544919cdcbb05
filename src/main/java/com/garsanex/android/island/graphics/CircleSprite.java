/*
 * Draws a flat ring, projected into the isometric view, as one untextured OpenGL triangle strip.
 * The constructor builds the vertex list from the radius and color, then packs it into the float
 * buffers that draw hands to OpenGL; createBuffer reads mVertexes, so buildVertex must run first.
 * The ring has a solid outer rim and an inner band that fades to transparent toward the center.
 * The effect list is only held for callers and plays no part in drawing.
 */
package com.garsanex.android.island.graphics;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.island.IsoProjector;
import com.garsanex.android.island.map.EffectInfo;

import java.nio.FloatBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

import org.cocos2d.nodes.CCSprite;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.ccColor4B;
import org.cocos2d.types.ccV3F_C4B;
import org.cocos2d.utils.BufferProvider;
import org.cocos2d.utils.BufferUtils;

public class CircleSprite extends CCSprite {

	/**
	 * Each band emits PARTITION_COUNT + 1 vertex pairs, so 48 gives 98 vertices per band and 196
	 * in all, the 4*PARTITION_COUNT + 4 used for every buffer size.
	 */
	public static final int PARTITION_COUNT = 48;
	public static final float LINE_THICKNESS = 0.1f;
	/**
	 * Width of the fading band inside the rim: with radius 5 it runs from 4.0 to 4.9.
	 */
	public static final float ALPHA_THICKNESS = 0.9f;
	
	public int mRadius;
	public ccColor4B mColor;
	public ArrayList<EffectInfo> mEffectInfo = new ArrayList<EffectInfo>();
	
	public CircleSprite(int radius, ccColor4B color) {
		mRadius = radius;
		mColor = color;
		buildVertex();
		createBuffer();
	}
	
	public void setEffectInfo(ArrayList<EffectInfo> effectInfo) {
		mEffectInfo = effectInfo;
	}
	
	public ArrayList<EffectInfo> getEffectInfo() {
		return mEffectInfo;
	}
	
	public ArrayList<ccV3F_C4B> mVertexes;
	
	public void buildVertex() {
		mVertexes = new ArrayList<ccV3F_C4B>(4*PARTITION_COUNT + 4);
		int newR = (int) (mColor.r + (mColor.r/255)*0.25f);
		int newG = (int) (mColor.g + (mColor.g/255)*0.25f);
		int newB = (int) (mColor.b + (mColor.b/255)*0.25f);
		// Inner vertices of the fade band use this alpha-0 color, so OpenGL interpolates from full
		// color to transparent across the band.
		ccColor4B alphaColor = ccColor4B.ccc4(newR, newG, newB, 0);
		
		// Solid rim: each step adds a vertex just inside the radius and one on it. Because i
		// reaches PARTITION_COUNT, angle 2π repeats angle 0 and closes the ring. Sine feeds x and
		// cosine feeds y, so i = 0 sits at (0, radius) before projection.
		for (int i = 0; i < PARTITION_COUNT + 1; i++) {
			float theta = (2 * (float) Math.PI * i) / PARTITION_COUNT;
			float sx = AndroidHelpers.getFloatValue(Math.sin(theta));
			float sy = AndroidHelpers.getFloatValue(Math.cos(theta));
			ccV3F_C4B vertex = new ccV3F_C4B();
			vertex.colors = mColor;
			CGPoint resultVector = CGPoint.zero();
			CGPoint beginPoint = CGPoint.zero();
			beginPoint.x = (mRadius - LINE_THICKNESS) * sx;
			beginPoint.y = (mRadius - LINE_THICKNESS) * sy;
			IsoProjector.worldToViewSimple(beginPoint, resultVector);
			vertex.vertices.x = resultVector.x;
			vertex.vertices.y = resultVector.y;
			mVertexes.add(vertex);
			vertex = new ccV3F_C4B();
			vertex.colors = mColor;
			resultVector = CGPoint.zero();
			beginPoint = CGPoint.zero();
			beginPoint.x = mRadius * sx;
			beginPoint.y = mRadius * sy;
			IsoProjector.worldToViewSimple(beginPoint, resultVector);
			vertex.vertices.x = resultVector.x;
			vertex.vertices.y = resultVector.y;
			mVertexes.add(vertex);
		}
		
		// Fade band: a transparent inner vertex alternates with a full-color vertex on the rim's
		// inner edge, appended after the rim in the same strip.
		for (int i = 0; i < PARTITION_COUNT + 1; i++) {
			float theta = (2 * (float) Math.PI * i) / PARTITION_COUNT;
			float sx = AndroidHelpers.getFloatValue(Math.sin(theta));
			float sy = AndroidHelpers.getFloatValue(Math.cos(theta));
			ccV3F_C4B vertex = new ccV3F_C4B();
			vertex.colors = alphaColor;
			CGPoint resultVector = CGPoint.zero();
			CGPoint beginPoint = CGPoint.zero();
			beginPoint.x = (mRadius - LINE_THICKNESS - ALPHA_THICKNESS) * sx;
			beginPoint.y = (mRadius - LINE_THICKNESS - ALPHA_THICKNESS) * sy;
			IsoProjector.worldToViewSimple(beginPoint, resultVector);
			vertex.vertices.x = resultVector.x;
			vertex.vertices.y = resultVector.y;
			mVertexes.add(vertex);
			vertex = new ccV3F_C4B();
			vertex.colors = mColor;
			resultVector = CGPoint.zero();
			beginPoint = CGPoint.zero();
			beginPoint.x = (mRadius - LINE_THICKNESS) * sx;
			beginPoint.y = (mRadius - LINE_THICKNESS) * sy;
			IsoProjector.worldToViewSimple(beginPoint, resultVector);
			vertex.vertices.x = resultVector.x;
			vertex.vertices.y = resultVector.y;
			mVertexes.add(vertex);
		}
		createBuffer();
	}

	FloatBuffer vertexCoordinates = null;
	FloatBuffer colors = null;
	
	/**
	 * Flattens mVertexes into x,y pairs and RGBA floats scaled from 0–255 to 0–1. It reads exactly
	 * 196 entries, so the list must hold at least that many or get throws.
	 */
	public void createBuffer() {
		vertexCoordinates   = BufferProvider.createFloatBuffer((4*PARTITION_COUNT + 4) * 2);
		colors              = BufferProvider.createFloatBuffer((4*PARTITION_COUNT + 4) * 4);
		
		float[] coordinatesArray    = new float[(4*PARTITION_COUNT + 4) * 2];
		float[] colorsArray         = new float[(4*PARTITION_COUNT + 4) * 4];
		int arrayIndex = 0;
		int colorsIndex = 0;
		for (int i = 0; i < (4*PARTITION_COUNT + 4); i++) {
			coordinatesArray[arrayIndex++] = mVertexes.get(i).vertices.x;
			coordinatesArray[arrayIndex++] = mVertexes.get(i).vertices.y;
			colorsArray[colorsIndex++] = mVertexes.get(i).colors.r / 255.0F;
			colorsArray[colorsIndex++] = mVertexes.get(i).colors.g / 255.0F;
			colorsArray[colorsIndex++] = mVertexes.get(i).colors.b / 255.0F;
			colorsArray[colorsIndex++] = mVertexes.get(i).colors.a / 255.0F;
		}
		
		vertexCoordinates.position(0);
		colors.position(0);
		BufferUtils.copyFloats(coordinatesArray, 0,              vertexCoordinates,      (4*PARTITION_COUNT + 4) * 2);
		BufferUtils.copyFloats(colorsArray, 0,                   colors,                 (4*PARTITION_COUNT + 4) * 4);
		// Rewound so glVertexPointer and glColorPointer read from the first element.
		vertexCoordinates.position(0);
		colors.position(0);
	}
	
    @Override
	public void draw(GL10 gl) {
    	// The strip carries no texture coordinates, so texturing and the texture-coordinate array
    	// are switched off for this draw.
    	gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
    	gl.glDisable(GL10.GL_TEXTURE_2D);

		// Alpha writes are masked while blending uses source alpha, so the fade band mixes into
		// the scene without changing the framebuffer's alpha channel.
		gl.glColorMask(true, true, true, false);
		gl.glAlphaFunc(GL10.GL_GREATER, 0.0f);
		gl.glEnable(GL10.GL_BLEND);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexCoordinates);
		gl.glColorPointer(4, GL10.GL_FLOAT, 0, colors);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, mVertexes.size());
		// Afterwards texture state, the full color mask, an alpha threshold of 0.1 and the ONE,
		// ONE_MINUS_SRC_ALPHA blend function are restored.
		gl.glAlphaFunc(GL10.GL_GREATER, 0.1f);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glColorMask(true, true, true, true);
		gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
    }
	
}
