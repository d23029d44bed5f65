// Stand-in for the Facebook SDK 3.x com.facebook.model.GraphUser: the Graph "user" object.
package com.facebook.model;

public interface GraphUser extends GraphObject {
    String getId();

    String getBirthday();

    GraphPlace getLocation();
}
