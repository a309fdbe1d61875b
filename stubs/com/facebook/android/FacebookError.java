// Stand-in for the Facebook SDK's FacebookError: a request the sign-in service could not answer.
package com.facebook.android;

public class FacebookError extends RuntimeException {
    public FacebookError(String message) {
        super(message);
    }
}
