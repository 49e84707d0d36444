/*
 * Handles an install broadcast by first passing it to the ads package's receiver, then storing the
 * intent's "referrer" extra through Utils.setReferrer. A non-empty referrer goes through
 * filterNonAscii first. An empty one is stored as "", while a null intent, a missing extra or any
 * exception stores null.
 */
package com.caldaza;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.caldaza.utils.Utils;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;

public class InstallReceiver extends BroadcastReceiver {
    private final String TAG = InstallReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // Runs before the extras are read. If it throws, the catch stores null and no referrer
            // is saved.
            new com.caldaza.ads.InstallReceiver().onReceive(context, intent);
            if (intent != null) {

                Bundle extras = intent.getExtras();
                if (extras != null && extras.containsKey("referrer")) {
                    String referrerString = extras.getString("referrer");
                    Log.d(TAG, "referrerString :" + referrerString);
                    // A "referrer" key mapped to null makes equals throw, so the catch stores
                    // null.
                    if (!referrerString.equals("")) {
                        Utils.setReferrer(context, filterNonAscii(referrerString));
                    } else {
                        Utils.setReferrer(context, "");
                    }
                } else {
                    Utils.setReferrer(context, null);
                }
            } else {
                Utils.setReferrer(context, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Utils.setReferrer(context, null);
        }
    }

    public static String filterNonAscii(String input) {
        final Charset ASCII = Charset.forName("US-ASCII");
        CharBuffer cb = CharBuffer.wrap(input);
        CharsetDecoder decoder = ASCII.newDecoder();
        CharsetEncoder encoder = ASCII.newEncoder();
        // Unmappable characters are dropped, so "café" encodes as "caf". Malformed input such as a
        // lone surrogate still throws by default, and the method then returns the input unchanged.
        encoder.onUnmappableCharacter(CodingErrorAction.IGNORE);

        try {
            ByteBuffer asciiBytes = encoder.encode(cb);
            // Decoding cannot fail here because every byte left is ASCII.
            CharBuffer filtered = decoder.decode(asciiBytes);
            return filtered.toString();
        } catch (CharacterCodingException e) {
            e.printStackTrace();
        }

        return input;
    }
}
