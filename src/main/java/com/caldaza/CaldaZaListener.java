/*
 * Callbacks from the SDK to the host app: errors with a code, login and logout results, a finished
 * payment with its order fields, and the login form closing.
 */
package com.caldaza;

public interface CaldaZaListener {
    void onError(int code, String message);

    void onLoginSuccessful(String accountId, String accessToken);

    void onLogoutSucessful(String message);

    void onPaySuccessful(String userId, String orderId, String orderProduct, String orderInfo, String orderTime,
                         String platformPrice, String gamePrice, String state, String gameRoleId, String gameAreaId,
                         String isSandbox);

    void onLoginFormClose();
}
