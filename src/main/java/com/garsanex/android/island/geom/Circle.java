package com.garsanex.android.island.geom;

import java.util.ArrayList;

import org.cocos2d.types.CGPoint;

/**
 * Circle given by a center point and radius; the fields are public and used directly by
 * intersection.
 */
public class Circle {

	public CGPoint mCenter;
	public float mRadius;
	
	public Circle(CGPoint center, float radius) {
		mCenter = center;
		mRadius = radius;
	}
	
	/**
	 * Returns the crossing points with another circle: none when the centers are farther apart
	 * than the radius sum, when one lies inside the other or when they share a center, one when
	 * they touch, otherwise two.
	 */
	public ArrayList<CGPoint> intersection(Circle circle) {
		ArrayList<CGPoint> resultList = new ArrayList<CGPoint>();
		double distance = Math.sqrt(Math.pow(Math.abs(mCenter.x - circle.mCenter.x), 2)+Math.pow(Math.abs(mCenter.y - circle.mCenter.y), 2));
		if (distance > mRadius + circle.mRadius || distance < Math.abs(mRadius - circle.mRadius) || distance == 0) {
			return resultList;
		} else {
			// a is the distance from this center to the foot of the chord along the center line,
			// e.g. radii 5 and 5 with centers 6 apart give a = 3.
			double a = (Math.pow(mRadius, 2)- Math.pow(circle.mRadius, 2)+Math.pow(distance, 2))/(2*distance);
			// h is half the chord length; for the 5, 5, 6 example h = 4, giving crossings at 3
			// along the line and 4 to each side.
			double h = Math.sqrt(Math.pow(mRadius, 2) - Math.pow(a, 2));
			double x_m = mCenter.x + (a*(circle.mCenter.x - mCenter.x))/distance;
			double y_m = mCenter.y + (a*(circle.mCenter.y - mCenter.y))/distance;
			CGPoint point1 = CGPoint.zero();
			point1.x = (float) (x_m + (h * (circle.mCenter.y - mCenter.y))/distance);
			point1.y = (float) (y_m - (h * (circle.mCenter.x - mCenter.x))/distance);
			resultList.add(point1);
			// When a equals the radius, h is zero and both points coincide, so only one is
			// returned.
			if (a == mRadius) {
				return resultList;
			} else {
				CGPoint point2 = CGPoint.zero();
				point2.x = (float) (x_m - (h * (circle.mCenter.y - mCenter.y))/distance);
				point2.y = (float) (y_m + (h * (circle.mCenter.x - mCenter.x))/distance);
				resultList.add(point2);
			}
		}
		return resultList;
	}
		
}
