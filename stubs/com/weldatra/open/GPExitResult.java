// Stand-in for the account SDK's exit dialog result: -2 means the player chose to leave the game.
package com.weldatra.open;

public class GPExitResult {

    public int mResultCode;

    public GPExitResult(int resultCode) {
        mResultCode = resultCode;
    }
}
