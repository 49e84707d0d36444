package com.caldaza.model;

import com.caldaza.api.RestfulApi;
import com.google.gson.Gson;

/**
 * REST envelope {"data":"<base64>"} whose payload is decrypted on request.
 */
public class EncodedResponse {

    private String data;

    /**
     * Returns null when "data" is absent or cannot be decrypted.
     */
    public String getDecodedData() {
        return RestfulApi.decode(new Gson().toJson(this));
    }
}
