/*
 * A mutable pair of short coordinates. Int inputs are narrowed by cast, so values outside the
 * short range wrap; for example, 40000 becomes -25536.
 */
package com.garsanex.android.island;

public class ShortPoint {
  public short x;
  public short y;

  public ShortPoint(int x, int y) {
    this.x = (short)x;
    this.y = (short)y;
  }

  public ShortPoint(ShortPoint pt) {
    this.x = pt.x;
    this.y = pt.y;
  }

  public ShortPoint() {

  }

  public void set(int x, int y) {
    this.x = (short)x;
    this.y = (short)y;
  }
  
  public void copyFrom(ShortPoint pt) {
    this.x = pt.x;
    this.y = pt.y;
  }
}
