// Stand-in for the Newland ME SDK (card-reader vendor SDK, served by no registry): a point on the screen.
package com.newland.mtype.module.common.lcd;

public class Point {

    private final int x;
    private final int y;

    public Point(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }
}
