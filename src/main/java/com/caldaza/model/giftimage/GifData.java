package com.caldaza.model.giftimage;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Frame animation for the float button, from the "gif_data" push extra:
 * {frames:[image url, ...], interval:ms per frame, loop:count, 0 = endless}.
 */
public class GifData {

    private ArrayList<String> frames = new ArrayList<>();
    private int interval;
    private int loop;

    /**
     * Returns null when the text is not a JSON object.
     */
    public static GifData parse(String jsonStr) {
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            GifData gifData = new GifData();
            JSONArray jsonArray = jsonObject.optJSONArray("frames");
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    gifData.frames.add(jsonArray.getString(i));
                }
            }
            gifData.interval = jsonObject.optInt("interval");
            gifData.loop = jsonObject.optInt("loop");
            return gifData;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public ArrayList<String> getFrames() {
        return frames;
    }

    public int getInterval() {
        return interval;
    }

    public int getLoop() {
        return loop;
    }
}
