/*
 * Draws a band along the arc at c2's radius between the two points where c1 and c2 intersect,
 * fading to transparent toward the inside. The constructor builds two arcs of projected vertices,
 * one at c2's radius and one ALPHA_THICKNESS inside it. createBuffer interleaves the arcs into a
 * triangle strip and packs float position and color buffers for draw. If either intersection
 * yields fewer than two points, no buffers exist and draw does nothing.
 */
package com.garsanex.android.island.graphics;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.island.IsoProjector;
import com.garsanex.android.island.geom.Circle;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

import org.cocos2d.nodes.CCSprite;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.ccColor4B;
import org.cocos2d.types.ccV3F_C4B;
import org.cocos2d.utils.BufferProvider;
import org.cocos2d.utils.BufferUtils;

public class PartCircle extends CCSprite
{
    /**
     * Radial width of the band in world units: the inner arc uses c2's radius minus this value.
     */
    public static final float ALPHA_THICKNESS = 0.9F;
    public static final float LINE_THICKNESS = 0.1F;
    /**
     * Segments per arc; each arc gets PARTITION_COUNT + 1 = 49 vertices so both ends are included.
     */
    public static final int PARTITION_COUNT = 48;

    public ArrayList<ArrayList<ccV3F_C4B>>  mVertexesArray;
    /**
     * Filled by createBuffer with outer and inner vertices alternating, the order the triangle
     * strip needs.
     */
    public ArrayList<ccV3F_C4B> mVertexes; // Vertex points for the path
    public ArrayList<ccV3F_C4B> mVertexesLine;
    
    
    public ccColor4B mColor;
    

    
    FloatBuffer vertexCoordinatesBuffer = null;
    FloatBuffer colorsBuffer = null;

    public PartCircle(Circle c, Circle c2, ccColor4B color)
    {
        mVertexesArray = new ArrayList<ArrayList<ccV3F_C4B>>();
        mColor = color;
        buildVertex2(c, c2);
    }
    
    public void buildVertex2(Circle c1, Circle c2)
    {
        mVertexes = new ArrayList<ccV3F_C4B>();
        mVertexesLine = new ArrayList<ccV3F_C4B>();
        ArrayList<CGPoint> points = c1.intersection(c2);
        ArrayList<CGPoint> pointsLine = c1.intersection(new Circle(c2.mCenter, c2.mRadius - ALPHA_THICKNESS));
        // The inner arc's color has alpha 0, so the strip fades from mColor at the outer edge to
        // fully transparent at the inner edge.
        ccColor4B colorLine = ccColor4B.ccc4((int)(mColor.r + ((((float)mColor.r) / 255)) * 0.25f), (int)(mColor.g + ((((float)mColor.g) / 255)) * 0.25f), (int)(mColor.b + ((((float)mColor.b) / 255)) * 0.25f), 0);
        
        if (points.size() >= 2 && pointsLine.size() >= 2)
        {
            CGPoint p1 = points.get(0);
            CGPoint p2 = points.get(1);
            
            // atan2 is given (x, y) rather than (y, x), so the angle is measured from the +y axis;
            // coordinates matches this by placing points at x = r·sin, y = r·cos. Angles are taken
            // about the coordinate origin, not about c2.mCenter.
            double angle1 = Math.atan2(p1.x, p1.y);
            double angle2 = Math.atan2(p2.x, p2.y);
            
            float angle1f = (float) angle1;
            float angle2f = (float) angle2;
            
            coordinates(c2.mRadius, angle1f, angle2f, mColor);
            
            p1 = pointsLine.get(0);
            p2 = pointsLine.get(1);
            
            angle1 = Math.atan2(p1.x, p1.y);
            angle2 = Math.atan2(p2.x, p2.y);
            
            angle1f = (float) angle1;
            angle2f = (float) angle2;
            
            coordinates(c2.mRadius - ALPHA_THICKNESS, angle1f, angle2f, colorLine);
            
            createBuffer();
        }
    }
    
    public void coordinates(float r, float a1, float a2, ccColor4B color)
    {
        ccColor4B col;
        col = color;
        
        float angleStart = a1;
        float angleEnd = a2;
        
        float angle = angleEnd - angleStart;
        
        float sin = 0;
        float cos = 0;
        
        ArrayList<ccV3F_C4B> vA = new ArrayList<ccV3F_C4B>();
        
        for (int i=0; i<PARTITION_COUNT + 1; i++)
        {
            // A negative span is wrapped by 2π so the sweep runs forward; e.g. a1 = 0, a2 = -π/2
            // gives angle 3π/2, three quarters of the circle rather than one quarter. After the
            // first pass angle is non-negative, so this fires at most once.
            if (angle < 0)
                angle = (float) (Math.PI * 2 + angle);
            // The fraction i/PARTITION_COUNT runs from 0 to 1, so vertex 0 lands on a1 and vertex
            // 48 on a1 + angle.
            sin = AndroidHelpers.getFloatValue(Math.sin(angleStart + (((float)i)/((float)PARTITION_COUNT))*angle));
            cos = AndroidHelpers.getFloatValue(Math.cos(angleStart + (((float)i)/((float)PARTITION_COUNT))*angle));
      
            ccV3F_C4B v = new ccV3F_C4B();
            v.colors = col;
            CGPoint tempPoint = CGPoint.zero();
            CGPoint tempPoint2 = CGPoint.zero();
            tempPoint2.x = sin*r;
            tempPoint2.y = cos*r;
            IsoProjector.worldToViewSimple(tempPoint2, tempPoint);
            v.vertices.x = tempPoint.x;
            v.vertices.y = tempPoint.y;
            
            vA.add(v);
        }
        mVertexesArray.add(vA);
    }
    
    /**
     * Expects exactly two arcs in mVertexesArray, since vertexCount is fixed at 98 entries.
     */
    public void createBuffer()
    {
        // Taking vertex i of each arc in turn yields outer0, inner0, outer1, inner1, and so on, so
        // each consecutive triple forms a triangle of the band.
        for (int i=0; i<PARTITION_COUNT + 1; i++)
        {
            for (ArrayList<ccV3F_C4B> vA : mVertexesArray)
            {
                mVertexes.add(vA.get(i));
            }
        }
        
        // two arcs of PARTITION_COUNT + 1 vertices each
        int vertexCount = (PARTITION_COUNT + 1) * 2;
        
        vertexCoordinatesBuffer = BufferProvider.createFloatBuffer(vertexCount*2);
        colorsBuffer = BufferProvider.createFloatBuffer(vertexCount*4);

        float[] vertexCoordinates = new float[vertexCount*2];
        float[] colors = new float[vertexCount*4];
        int vCont = 0;
        int cCont = 0;
        
        for (int i=0; i<vertexCount; i++)
        {
            vertexCoordinates[vCont++] = mVertexes.get(i).vertices.x;
            vertexCoordinates[vCont++] = mVertexes.get(i).vertices.y;

            colors[cCont++] = ((float) mVertexes.get(i).colors.r) / 255;
            colors[cCont++] = ((float) mVertexes.get(i).colors.g) / 255;
            colors[cCont++] = ((float) mVertexes.get(i).colors.b) / 255;
            colors[cCont++] = ((float) mVertexes.get(i).colors.a) / 255;
        }

        ((Buffer) vertexCoordinatesBuffer).position(0);
        ((Buffer) colorsBuffer).position(0);

        BufferUtils.copyFloats(vertexCoordinates, 0, vertexCoordinatesBuffer,
                vertexCoordinates.length);
        BufferUtils.copyFloats(colors, 0, colorsBuffer, colors.length);
        
        ((Buffer) vertexCoordinatesBuffer).position(0);
        ((Buffer) colorsBuffer).position(0);


    }

    @Override
    public void draw(GL10 gl) 
    {   
        if (vertexCoordinatesBuffer == null || colorsBuffer == null)
        {
            return;
        }
        
        // The strip carries only positions and colors, so texture coordinates and 2D texturing are
        // switched off for this draw.
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glDisable(GL10.GL_TEXTURE_2D);

        // Alpha writes are masked so the band blends over the scene without changing the
        // framebuffer's alpha.
        gl.glColorMask(true, true, true, false);
        gl.glAlphaFunc(GL10.GL_GREATER, 0);
        
        gl.glEnable(GL10.GL_BLEND);
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);

        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexCoordinatesBuffer);
        gl.glColorPointer(4, GL10.GL_FLOAT, 0, colorsBuffer);
        
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, mVertexes.size());
        
        gl.glAlphaFunc(GL10.GL_GREATER, LINE_THICKNESS);

        // GL state is shared with nodes drawn afterwards, so texturing and the full color mask are
        // turned back on here.
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glEnable(GL10.GL_TEXTURE_2D);

        gl.glColorMask(true, true, true, true);

        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
    }
}
