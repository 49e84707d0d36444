package com.caldaza.component;

import android.content.Context;
import android.util.Log;

import com.caldaza.api.RestfulApi;

import java.util.Map;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Reports app events to the platform's event log (POST /plf/Oauthv3/saveEventClient.json, form
 * field "data" = JSON {type, event, values, appkey, user_id, role_id, role_name, area_id,
 * area_name, time}). Type is "start", "normal" or "end".
 */
public final class EventClientManager {

	private static final String TAG = "EventClientManager";

	private static EventClientManager INSTANCE = null;

	private static String userId;

	private String caldazaAppkey;

	private String caldazaRoleId;

	private String caldazaRoleName;

	private String caldazaAreaId;

	private String caldazaAreaName;

	public static EventClientManager getInstance(Context context) {
		if (INSTANCE == null) {
			INSTANCE = new EventClientManager();
		}
		return INSTANCE;
	}

	private EventClientManager() {
	}

	public static void setUserId(String userId) {
		EventClientManager.userId = userId;
	}

	public void setCaldazaAppkey(String caldazaAppkey) {
		this.caldazaAppkey = caldazaAppkey;
	}

	public void setCaldazaRoleId(String caldazaRoleId) {
		this.caldazaRoleId = caldazaRoleId;
	}

	public void setCaldazaRoleName(String caldazaRoleName) {
		this.caldazaRoleName = caldazaRoleName;
	}

	public void setCaldazaAreaId(String caldazaAreaId) {
		this.caldazaAreaId = caldazaAreaId;
	}

	public void setCaldazaAreaName(String caldazaAreaName) {
		this.caldazaAreaName = caldazaAreaName;
	}

	/**
	 * Sends asynchronously, so it may also be called on the main thread. Unknown values are sent
	 * as JSON null; the response is only logged.
	 */
	public void saveEventClient(String type, String eventName, Map<String, Object> values) {
		try {
			JSONObject data = new JSONObject();
			data.put("type", JSONObject.wrap(type));
			data.put("event", JSONObject.wrap(eventName));
			data.put("values", JSONObject.wrap(values));
			data.put("appkey", JSONObject.wrap(caldazaAppkey));
			data.put("user_id", JSONObject.wrap(userId));
			data.put("role_id", JSONObject.wrap(caldazaRoleId));
			data.put("role_name", JSONObject.wrap(caldazaRoleName));
			data.put("area_id", JSONObject.wrap(caldazaAreaId));
			data.put("area_name", JSONObject.wrap(caldazaAreaName));
			data.put("time", System.currentTimeMillis());
			RestfulApi.getInstance().saveEventClient(data.toString()).enqueue(new Callback<ResponseBody>() {
				@Override
				public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
					Log.d(TAG, "saveEventClient: " + response.code());
				}

				@Override
				public void onFailure(Call<ResponseBody> call, Throwable t) {
					Log.d(TAG, "saveEventClient failed: " + t.getMessage());
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
