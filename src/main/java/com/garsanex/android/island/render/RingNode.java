/*
 * Draws a full projected ring as one triangle strip with per-vertex colour. buildVertices samples
 * 49 angles around the origin for two bands, a thin outer band and a wider inner band, and
 * projects each point with IsoUtils.toIsoCoords. updateBuffers then copies the 196 vertices into
 * float buffers that draw hands to GL. The colors list is only stored and returned.
 */
package com.garsanex.android.island.render;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.island.IsoUtils;
import com.garsanex.android.island.building2.RegionInfo;

import java.nio.FloatBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

import org.cocos2d.h.g;
import org.cocos2d.m.d;
import org.cocos2d.m.j;
import org.cocos2d.m.o;
import org.cocos2d.utils.b_2;
import org.cocos2d.utils.c_2;

public class RingNode extends g  {
	public ArrayList<o> vertices;
	public ArrayList<RegionInfo> colors = new ArrayList<RegionInfo>();
	FloatBuffer vertexBuffer = null;
	FloatBuffer colorBuffer = null;
	
	public int radius;
	public j color;
	
	public RingNode(int radius,j color){
		this.radius = radius;
		this.color = color;
		buildVertices();
		updateBuffers();
	}
	
	public void setColors(ArrayList<RegionInfo> colors){
		this.colors = colors;
	}
	public ArrayList<RegionInfo> getColors(){
		return this.colors;
	}

	// Outer band strip in the base color, then an inner strip fading to a transparent darker color
	public void buildVertices(){
		float angle = 0;
		vertices = new ArrayList<o>(196);
		// Same derivation as in ArcRingNode: the first three channels of color with 0 as the last
		// argument. Only the innermost vertices use it.
		j darkColor = j.a((int)(color.a+color.a/255*0.25f), (int)(color.b+color.b/255*0.25f), (int)(color.c+color.c/255*0.25f), 0);
		for(int i = 0;i < 49;i++){
			// i runs from 0 to 48 in 2π/48 steps, so the last pair repeats the first and closes
			// the loop.
			angle = i * 6.2831855f/48;
			final float sina = CommonUtils.toFloat(Math.sin(angle));
			final float cosa = CommonUtils.toFloat(Math.cos(angle));
			o v = new o();

			v.b = color;
			d pt1 = d.b();
			d spt = d.b();
			// The outer band pairs radius-0.1 with radius, a strip 0.1 wide: for radius 5 the
			// points lie at 4.9 and 5.
			spt.a = sina*(radius-0.1f);
			spt.b = (cosa*(radius-0.1f));
			IsoUtils.toIsoCoords(spt, pt1);
			v.a.a = pt1.a;
			v.a.b = pt1.b;
			vertices.add(v);

			v = new o();
			v.b = color;
			pt1 = d.b();
			spt = d.b();
			spt.a = (sina*(radius));
			spt.b = (cosa*(radius));
			IsoUtils.toIsoCoords(spt, pt1);
			v.a.a = pt1.a;
			v.a.b = pt1.b;
			vertices.add(v);
		}

		for(int i = 0;i < 49;i++){
			angle = i * 6.2831855f/48;
			final float sina = CommonUtils.toFloat(Math.sin(angle));
			final float cosa = CommonUtils.toFloat(Math.cos(angle));
			o v = new o();
			v.b = darkColor;
			d pt1 = d.b();
			d spt = d.b();
			// The inner band pairs radius-1.0 (darkColor) with radius-0.1, so it shares its outer
			// edge with the first band.
			spt.a = (sina*(radius-0.1f-0.9f));
			spt.b = (cosa*(radius-0.1f-0.9f));
			IsoUtils.toIsoCoords(spt, pt1);
			v.a.a = pt1.a;
			v.a.b = pt1.b;
			vertices.add(v);

			v = new o();
			v.b = color;
			pt1 = d.b();
			spt = d.b();
			spt.a = (sina*(radius-0.1f));
			spt.b = (cosa*(radius-0.1f));
			IsoUtils.toIsoCoords(spt, pt1);
			v.a.a = pt1.a;
			v.a.b = pt1.b;
			vertices.add(v);
		}
		updateBuffers();
	}
	
	/**
	 * Needs exactly 196 vertices, 2 bands × 49 angles × 2 points. Vertices are read in list order:
	 * 2 floats each for glVertexPointer, and 4 colour channels scaled by 1/255 for glColorPointer.
	 */
	public void updateBuffers(){
		vertexBuffer = b_2.c(196*2);
		colorBuffer = b_2.c(196*4);

		float[] buf = new float[196*2];
		float[] bufb = new float[196*4];
		int bi = 0;
		int bib = 0;
		for(int i=0;i<196;i++){
			buf[bi++] = vertices.get(i).a.a;
			buf[bi++] = vertices.get(i).a.b;

			bufb[bib++] = (float)vertices.get(i).b.a/255;
			bufb[bib++] = (float)vertices.get(i).b.b/255;
			bufb[bib++] = (float)vertices.get(i).b.c/255;
			bufb[bib++] = (float)vertices.get(i).b.d/255;
		}

		vertexBuffer.position(0);
		colorBuffer.position(0);

		c_2.a(buf, 0, vertexBuffer, 196 * 2);
		c_2.a(bufb, 0, colorBuffer, 196 * 4);

		vertexBuffer.position(0);
		colorBuffer.position(0);
	}
	
	@Override
	public void draw(GL10 gl){
		   // Same GL state sequence as ArcRingNode.draw but with no null check, since the
		   // constructor always builds the buffers.
		   gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
	       gl.glDisable(GL10.GL_TEXTURE_2D);	   
		   gl.glColorMask(true, true, true, false);
		   gl.glAlphaFunc(GL10.GL_GREATER, 0);	
		   gl.glEnable(GL10.GL_BLEND); 
		   gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
	       gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexBuffer);
	       gl.glColorPointer(4, GL10.GL_FLOAT, 0, colorBuffer);
	      
	       gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, vertices.size());
	       
		   gl.glAlphaFunc(GL10.GL_GREATER, 0.1f);
		   gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
	       gl.glEnable(GL10.GL_TEXTURE_2D);
	       gl.glColorMask(true, true, true, true);
	       gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);

	}
}
