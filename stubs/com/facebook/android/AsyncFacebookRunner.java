// Stand-in for the Facebook SDK's AsyncFacebookRunner: holds the Facebook object it runs for.
package com.facebook.android;

public class AsyncFacebookRunner {
    private final Facebook facebook;

    public AsyncFacebookRunner(Facebook facebook) {
        this.facebook = facebook;
    }
}
