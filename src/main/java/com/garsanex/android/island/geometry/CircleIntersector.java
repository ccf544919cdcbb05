package com.garsanex.android.island.geometry;

import java.util.ArrayList;

import org.cocos2d.m.d;

public class CircleIntersector {
    public d center;
    public float radius;

    public CircleIntersector(d center, float radius) {
        this.center = center;
        this.radius = radius;
    }

    public ArrayList<d> intersect(CircleIntersector circleIntersector) {
        ArrayList<d> arrayList = new ArrayList<>();
        // This is the distance between the centers; it is also the divisor below, so identical
        // centers are rejected first.
        double sqrt = Math.sqrt(Math.pow(Math.abs(this.center.a - circleIntersector.center.a), 2.0d) + Math.pow(Math.abs(this.center.b - circleIntersector.center.b), 2.0d));
        // Circles too far apart, or one lying inside the other, have no common points.
        if (sqrt > this.radius + circleIntersector.radius || sqrt == 0.0d
                || sqrt < Math.abs(this.radius - circleIntersector.radius)) {
            return arrayList;
        }
        // distance from this center to the chord through the intersection points, and half of that chord
        double chordOffset = ((Math.pow(this.radius, 2.0d) - Math.pow(circleIntersector.radius, 2.0d)) + Math.pow(sqrt, 2.0d)) / (2.0d * sqrt);
        double halfChord = Math.sqrt(Math.pow(this.radius, 2.0d) - Math.pow(chordOffset, 2.0d));
        double midX = this.center.a + (((circleIntersector.center.a - this.center.a) * chordOffset) / sqrt);
        double midY = this.center.b + (((circleIntersector.center.b - this.center.b) * chordOffset) / sqrt);
        d first = d.b();
        // The two points lie on either side of the chord midpoint, offset along the perpendicular
        // to the line between the centers.
        first.a = (float) (midX + (((circleIntersector.center.b - this.center.b) * halfChord) / sqrt));
        first.b = (float) (midY - (((circleIntersector.center.a - this.center.a) * halfChord) / sqrt));
        arrayList.add(first);
        // touching circles have a single common point
        if (chordOffset != this.radius) {
            d second = d.b();
            second.a = (float) (midX - (((circleIntersector.center.b - this.center.b) * halfChord) / sqrt));
            second.b = (float) (midY + (((circleIntersector.center.a - this.center.a) * halfChord) / sqrt));
            arrayList.add(second);
        }
        return arrayList;
    }
}
