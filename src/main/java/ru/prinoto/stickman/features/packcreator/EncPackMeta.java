package ru.prinoto.stickman.features.packcreator;

import com.lansatro.commons.utils.EnvUtils;

/*
Contains data essential to be encrypted
 */
public class EncPackMeta {

    int appVersion;
    String deviceId;
    
    /**
     * Defaults to the running app's version code and an empty device id.
     */
    public EncPackMeta() {
    	appVersion = EnvUtils.getVersionCode();
    	deviceId = "";
    }
}
