// Stand-in for the Facebook SDK's error (never raised here: logins end cancelled).
package com.facebook;

public class FacebookException extends RuntimeException {
}
