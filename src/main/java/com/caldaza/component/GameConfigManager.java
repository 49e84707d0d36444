package com.caldaza.component;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.caldaza.CaldaZaSDK;
import com.caldaza.model.Game;
import com.caldaza.model.MobAds;
import com.caldaza.model.MobMenu;
import com.caldaza.model.UserInfo;
import com.caldaza.utils.Preference;

/**
 * Session state of the SDK. The access token and app key are also kept in Preference so they
 * survive a restart; everything else lives in memory only.
 */
public final class GameConfigManager {

	private static final String SHARED_PREF_ACCESS_TOKEN = "shared_pref_access_token";

	private static final String SHARED_PREF_APP_KEY = "caldaza-appkey";

	private static GameConfigManager INSTANCE = null;

	private static String appKey;

	private String accessToken;

	private Game gameConfig;

	private UserInfo userInfo;

	private MobMenu mobMenu = new MobMenu();

	private MobAds mobAds = new MobAds("", false);

	private CharacterInfo characterInfo = new CharacterInfo();

	private boolean hasUnreadNotifications = false;

	/**
	 * Singleton access
	 * 
	 * @return the shared instance
	 */
	public static GameConfigManager getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new GameConfigManager();
		}
		return INSTANCE;
	}

	private GameConfigManager() {

	}

	/**
	 * Called by CaldaZaSDK.init with the host activity, so the sign-in and analytics managers that
	 * need it are started here as well.
	 */
	public void setAppKey(Activity activity, String appKey) {
		GameConfigManager.appKey = appKey;
		Preference.save(activity, SHARED_PREF_APP_KEY, appKey);
		GoogleAuthManager.getInstance().init(activity);
		GoogleAnalyticsManager.getInstance().init(activity);
		FacebookManager.getInstance().init(activity);
	}

	/**
	 * The activity may be null; the stored key is then read through the SDK's application context.
	 */
	public String getAppKey(Activity activity) {
		if (TextUtils.isEmpty(appKey)) {
			Context context = activity != null ? activity : CaldaZaSDK.getApplicationContext();
			appKey = Preference.getString(context, SHARED_PREF_APP_KEY);
		}
		return appKey;
	}

	/**
	 * Returns null while no one is logged in.
	 */
	public String getAccessToken() {
		if (accessToken == null) {
			String token = Preference.getString(CaldaZaSDK.getApplicationContext(), SHARED_PREF_ACCESS_TOKEN);
			if (!TextUtils.isEmpty(token)) {
				accessToken = token;
			}
		}
		return accessToken;
	}

	/**
	 * Null or empty logs out: the stored token is removed.
	 */
	public void setAccessToken(String accessToken) {
		this.accessToken = TextUtils.isEmpty(accessToken) ? null : accessToken;
		if (this.accessToken == null) {
			Preference.remove(CaldaZaSDK.getApplicationContext(), SHARED_PREF_ACCESS_TOKEN);
		} else {
			Preference.save(CaldaZaSDK.getApplicationContext(), SHARED_PREF_ACCESS_TOKEN, accessToken);
		}
	}

	public Game getGameConfig() {
		return gameConfig;
	}

	public void setGameConfig(Game gameConfig) {
		this.gameConfig = gameConfig;
	}

	public UserInfo getUserInfo() {
		return userInfo;
	}

	public void setUserInfo(UserInfo userInfo) {
		this.userInfo = userInfo;
	}

	public MobMenu getMobMenu() {
		return mobMenu;
	}

	public void setMobMenu(MobMenu mobMenu) {
		this.mobMenu = mobMenu;
	}

	public void clearMobMenu() {
		mobMenu = new MobMenu();
	}

	public MobAds getMobAds() {
		return mobAds;
	}

	public void setMobAds(MobAds mobAds) {
		this.mobAds = mobAds;
	}

	public CharacterInfo getCharacterInfo() {
		return characterInfo;
	}

	public boolean isHasUnreadNotifications() {
		return hasUnreadNotifications;
	}

	public void setHasUnreadNotifications(boolean hasUnreadNotifications) {
		this.hasUnreadNotifications = hasUnreadNotifications;
	}

	/**
	 * The game's current character, sent as caldaza-role/area headers. Fields stay null until
	 * SaveCharacterTask sets them.
	 */
	public static class CharacterInfo {
		private String roleId;
		private String areaId;
		private String roleName;
		private String areaName;

		public String getRoleId() {
			return roleId;
		}

		public void setRoleId(String roleId) {
			this.roleId = roleId;
		}

		public String getAreaId() {
			return areaId;
		}

		public void setAreaId(String areaId) {
			this.areaId = areaId;
		}

		public String getRoleName() {
			return roleName;
		}

		public void setRoleName(String roleName) {
			this.roleName = roleName;
		}

		public String getAreaName() {
			return areaName;
		}

		public void setAreaName(String areaName) {
			this.areaName = areaName;
		}
	}
}
