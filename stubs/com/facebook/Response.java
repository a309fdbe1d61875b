// Stand-in for the Facebook SDK's Response: the answer to a Request, a graph object or an error.
package com.facebook;

import com.facebook.android.FacebookError;
import com.facebook.model.GraphObject;

public class Response {
    private final GraphObject graphObject;
    private final FacebookError error;

    Response(GraphObject graphObject, FacebookError error) {
        this.graphObject = graphObject;
        this.error = error;
    }

    public GraphObject getGraphObject() {
        return graphObject;
    }

    public FacebookError getError() {
        return error;
    }
}
