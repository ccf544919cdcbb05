/*
 * Builds and draws the band where one circle crosses another. buildRing intersects the source
 * circle with the constraint circle and with a copy 0.9 smaller. addArc turns each pair of
 * crossing points into a 49-point projected arc. updateBuffers interleaves both arcs into one
 * triangle strip held in float buffers. Without two crossings for each circle no buffers exist,
 * and draw renders nothing.
 */
package com.garsanex.android.island.render;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.island.IsoUtils;
import com.garsanex.android.island.geometry.CircleIntersector;

import java.nio.FloatBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

import org.cocos2d.h.g;
import org.cocos2d.m.d;
import org.cocos2d.m.j;
import org.cocos2d.m.o;
import org.cocos2d.utils.b_2;
import org.cocos2d.utils.c_2;

/**
 * Кольцо. которое рисуется непрерывным треугольником
 *
 */
public class ArcRingNode extends g  {
	public ArrayList<o> vertices;
	public ArrayList<o> points;
	public ArrayList<ArrayList<o>> arcs = new ArrayList<ArrayList<o>>();
	FloatBuffer vertexBuffer = null;
	FloatBuffer colorBuffer = null;
	
	public j color;
	
	public ArcRingNode(CircleIntersector parent,CircleIntersector src,j color){
		this.color = color;
		buildRing(parent, src);
	}

	public void buildRing(CircleIntersector src,CircleIntersector cnst){
	    vertices = new ArrayList<o>();
	    points = new ArrayList<o>();
      	ArrayList<d> sx = src.intersect(cnst);
       	ArrayList<d> sx2 = src.intersect(new CircleIntersector(cnst.center,cnst.radius-0.9f));
       	// Inner arc colour: the first three channels of color with 0 as the last argument.
       	j color2 = j.a((int)(color.a+color.a/255*0.25f), (int)(color.b+color.b/255*0.25f), (int)(color.c+color.c/255*0.25f), 0);
    	if(sx.size() >=2 && sx2.size() >= 2){ // there is intersection
        	d ipoint = sx.get(0);             
        	d ipoint2 = sx.get(1);             
        	// atan2(a, b) matches addArc's a = sin·r and b = cos·r, so each arc ends on the
        	// crossing points as seen from the origin.
        	float angle2 = (float) Math.atan2(ipoint.a, ipoint.b);
        	float angle3 = (float) Math.atan2(ipoint2.a, ipoint2.b);
        	addArc(cnst.radius,angle2,angle3,color);
        	
        	ipoint = sx2.get(0);             
        	ipoint2 = sx2.get(1);             
        	angle2 = (float) Math.atan2(ipoint.a, ipoint.b);
        	angle3 = (float) Math.atan2(ipoint2.a, ipoint2.b);
        	addArc(cnst.radius-0.9f,angle2,angle3,color2);
        	updateBuffers();      		
    	}
	}

	public void addArc(float radius,float start,float finish,j color){
		ArrayList<o> ret = new ArrayList<o>();
		
		float delta = finish - start;
		for(int i=0;i<49;i++){
			// A negative span is wrapped by 2π so the arc runs toward increasing angle: start 3
			// and finish -3 give -6 + 6.283 = 0.283 rad, the short way across ±π.
			if(delta < 0){delta += 6.283185307179586;}
			float angle = (float) (start + (float)i/48.0f*delta);
			final float sina = CommonUtils.toFloat(Math.sin(angle));
			final float cosa = CommonUtils.toFloat(Math.cos(angle));
			o v = new o();
			v.b = color;
			d pt1 = d.b();
			d spt = d.b();
			spt.a = sina*radius;
			spt.b = (cosa*(radius));
			IsoUtils.toIsoCoords(spt, pt1);
			v.a.a = pt1.a;
			v.a.b = pt1.b;
			ret.add(v);
		}
		arcs.add(ret);
	}
	
	/**
	 * Taking index i from each arc in turn gives outer, inner, outer and so on, so the strip
	 * bridges the two radii; 98 vertices means exactly two arcs of 49.
	 */
	public void updateBuffers(){
		
		for(int i=0;i<49;i++){
			for(ArrayList<o> ar : arcs){
				vertices.add(ar.get(i));
			}		
		}		
		
		vertexBuffer = b_2.c(98*2);
		colorBuffer = b_2.c(98*4);

		float[] buf = new float[98*2];
		float[] bufb = new float[98*4];
		int zpos = 0;
		int gpos = 0;
		for(int i=0;i<98;i++){
			buf[zpos++] = vertices.get(i).a.a;
			buf[zpos++] = vertices.get(i).a.b;
			bufb[gpos++] = (float)vertices.get(i).b.a/255;
			bufb[gpos++] = (float)vertices.get(i).b.b/255;
			bufb[gpos++] = (float)vertices.get(i).b.c/255;
			bufb[gpos++] = (float)vertices.get(i).b.d/255;
		}

		vertexBuffer.position(0);
		colorBuffer.position(0);

		c_2.a(buf, 0, vertexBuffer, 98 * 2);
		c_2.a(bufb, 0, colorBuffer, 98 * 4);

		vertexBuffer.position(0);
		colorBuffer.position(0);
	}
	
	@Override
	public void draw(GL10 gl){
		 if(vertexBuffer != null && colorBuffer != null){
			
		   // Texturing is off and alpha writes are masked while the strip blends by vertex alpha.
		   // Afterwards texturing and alpha writes come back, with a one/one-minus-source-alpha
		   // blend and a 0.1 alpha test.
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
}
