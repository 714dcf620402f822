// Stand-in for the Baidu map SDK: a point of interest on the map.
package com.baidu.mapapi.map;

public class MapPoi {
}
