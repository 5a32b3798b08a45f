/*
 * Login before sdkInit must send the game a failure with USER_RESULT_LOGIN_FAIL, and Login after
 * sdkInit must send a success with a non-empty accountNo and token.
 */
package com.brinevio.lunacn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void gameGetsLoginResultOnlyAfterSdkInit() throws Exception {
        MainActivity game = Harness.launch();
        game.Login();
        JSONObject early = Harness.gameMessages("OnLoginResult").get(0);
        assertFalse(early.getBoolean("success"));
        assertEquals("USER_RESULT_LOGIN_FAIL", early.getString("errorCode"));

        game.sdkInit();
        game.Login();
        // Index 1 is the second OnLoginResult, because gameMessages keeps them oldest first.
        JSONObject login = Harness.gameMessages("OnLoginResult").get(1);
        assertTrue(login.getBoolean("success"));
        assertNotEquals("", login.getString("accountNo"));
        assertNotEquals("", login.getString("token"));
    }
}
