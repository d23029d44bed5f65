// Stand-in for the Facebook SDK 3.x com.facebook.model.GraphPlace: the Graph "place" object.
package com.facebook.model;

public interface GraphPlace extends GraphObject {
}
