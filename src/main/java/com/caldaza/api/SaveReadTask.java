/*
 * Sends the saveRead request synchronously on the background thread, ignores the response and
 * prints any IOException.
 */
package com.caldaza.api;

import android.os.AsyncTask;

import java.io.IOException;

public class SaveReadTask extends AsyncTask<Void, Void, Void> {

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            RestfulApi.getInstance().saveRead().execute();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
