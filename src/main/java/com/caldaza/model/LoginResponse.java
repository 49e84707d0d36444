package com.caldaza.model;

import com.google.gson.annotations.SerializedName;

/**
 * Plain JSON answer of the Facebook upgrade; status "0" means accepted.
 */
public class LoginResponse {

    private String status;

    private String message;

    @SerializedName("access_token")
    private String accessToken;

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
