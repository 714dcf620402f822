// Stand-in for the Baidu map SDK's coordinate converter: the stand-in map draws every source's coordinates
// as they are, so a conversion keeps the point.
package com.baidu.mapapi.utils;

import com.baidu.mapapi.model.LatLng;

public class CoordinateConverter {
    public enum CoordType {GPS}

    private LatLng coord;

    public CoordinateConverter from(CoordType type) {
        return this;
    }

    public CoordinateConverter coord(LatLng coord) {
        this.coord = coord;
        return this;
    }

    public LatLng convert() {
        // Returns the point unchanged, unlike the Baidu SDK's conversion.
        return coord;
    }
}
