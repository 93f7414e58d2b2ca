// Stand-in for the Facebook SDK's access token (never produced here: every login ends cancelled).
package com.facebook;

public class AccessToken {
    private String token;

    public String getToken() {
        return token;
    }
}
