package com.caldaza.api;

import android.os.AsyncTask;

import com.caldaza.component.GameConfigManager;

import java.io.IOException;

/**
 * Keeps the character for the request headers, then reports it to the platform. Note the argument
 * order (area first) differs from RestfulApi.saveCharacter (role first).
 */
public class SaveCharacterTask extends AsyncTask<Void, Void, Void> {
    private String areaId;
    private String areaName;
    private String roleId;
    private String roleName;

    public SaveCharacterTask(String areaId, String areaName, String roleId, String roleName) {
        this.areaId = areaId;
        this.areaName = areaName;
        this.roleId = roleId;
        this.roleName = roleName;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        GameConfigManager.CharacterInfo characterInfo = GameConfigManager.getInstance().getCharacterInfo();
        characterInfo.setAreaId(areaId);
        characterInfo.setAreaName(areaName);
        characterInfo.setRoleId(roleId);
        characterInfo.setRoleName(roleName);
        try {
            // Blocking call on the worker thread; the response is ignored.
            RestfulApi.getInstance().saveCharacter(roleId, areaId, roleName, areaName).execute();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
