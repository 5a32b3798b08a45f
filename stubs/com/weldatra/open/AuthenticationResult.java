// Stand-in for the account SDK's real-name result: the signed-in player's real-name status is kept
// in its static fields (AgeStatus 0: not verified, 2: an adult). Sign-in services are not rebuilt.
package com.weldatra.open;

public class AuthenticationResult {

    public static int AgeStatus;

    public static String UserBirthday;
}
