/*
 * Holds setting values as public strings; getAuthorized is true only when Authorized is exactly
 * "ok", case-sensitive, and false when it is null.
 */
package com.elraria.panhui.pos;

public class settingObject {
    public String Brand, DB_VERSION_CODE, Authorized, VersionCode;

    public void setSetting(String _authorized, String  _brand, String _DB_VERSION_CODE, String _versionCode) {
        Authorized = _authorized;
        Brand = _brand;
        DB_VERSION_CODE = _DB_VERSION_CODE;
        VersionCode = _versionCode;
    }

    public boolean getAuthorized() {

        return "ok".equals(Authorized);

    }

}
