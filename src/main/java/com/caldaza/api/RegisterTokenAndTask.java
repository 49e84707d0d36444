package com.caldaza.api;

import android.os.AsyncTask;

import java.io.IOException;

public class RegisterTokenAndTask extends AsyncTask<Void, Void, Void> {
    private String regId = null;
    public RegisterTokenAndTask(String regID) {
        this.regId = regID;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            // Sends the registration id synchronously on the background thread, ignores the
            // response, and prints I/O errors.
            RestfulApi.getInstance().saveFCM(regId).execute();

        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
