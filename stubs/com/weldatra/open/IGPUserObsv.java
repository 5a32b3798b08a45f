// Stand-in for the account/payment SDK's callback interface of the same name.
package com.weldatra.open;

public interface IGPUserObsv {

    void onFinish(GPUserResult result);
}
