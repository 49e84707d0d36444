/*
 * Supplies R.drawable.icon to the base messaging service by overriding getDrawableSmall.
 */
package org.cocos2dx.lua;

import android.content.Context;

import com.caldaza.notification.MobFirebaseMessagingService;

public class FCMMessagingService extends MobFirebaseMessagingService {

	@Override
	public int getDrawableSmall(Context context) {
		return R.drawable.icon;
	}

}
