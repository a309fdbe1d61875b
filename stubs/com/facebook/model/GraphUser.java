// Stand-in for the Facebook SDK's GraphUser: the graph object of a user's profile.
package com.facebook.model;

import org.json.JSONObject;

public class GraphUser extends GraphObject {
    public GraphUser(JSONObject json) {
        super(json);
    }
}
