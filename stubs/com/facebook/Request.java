// Stand-in for the Facebook SDK's Request: a "me" request answers the signed-in user's profile
// (read from the session's access token, limited to the asked "fields") to its callback, posted to
// the main thread.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.facebook.android.FacebookError;
import com.facebook.model.GraphUser;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public class Request {
    private final Session session;
    private final GraphUserCallback callback;
    private Bundle parameters = new Bundle();

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    private Request(Session session, GraphUserCallback callback) {
        this.session = session;
        this.callback = callback;
    }

    public static Request newMeRequest(Session session, GraphUserCallback callback) {
        return new Request(session, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public static void executeBatchAsync(Request... requests) {
        Handler mainThread = new Handler(Looper.getMainLooper());
        for (final Request request : requests) {
            GraphUser user = null;
            FacebookError error = null;
            try {
                // This stub builds the profile by decoding the session's access token as Base64
                // JSON and makes no network call, unlike the Facebook SDK, which sends the request
                // to the Graph API.
                JSONObject profile = new JSONObject(new String(
                        Base64.decode(request.session.getAccessToken(), Base64.NO_WRAP), StandardCharsets.UTF_8));
                String fields = request.parameters.getString("fields");
                if (fields != null) {
                    JSONObject asked = new JSONObject();
                    for (String field : fields.split(",")) {
                        if (profile.has(field)) {
                            asked.put(field, profile.get(field));
                        }
                    }
                    profile = asked;
                }
                user = new GraphUser(profile);
            } catch (Exception e) {
                error = new FacebookError("The session's access token is not valid");
            }
            final GraphUser answeredUser = user;
            final Response response = new Response(user, error);
            mainThread.post(new Runnable() {
                @Override
                public void run() {
                    request.callback.onCompleted(answeredUser, response);
                }
            });
        }
    }
}
