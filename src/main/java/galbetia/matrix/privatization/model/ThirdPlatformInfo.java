/*
 * Pairs a third-party platform with an openId; both are set once in the constructor and read
 * through getters.
 */
package galbetia.matrix.privatization.model;

/**
 * 第三方平台的信息
 */
public class ThirdPlatformInfo {

    ThirdPlatform mThirdPlatform;

    String openId;

    public ThirdPlatformInfo(ThirdPlatform thirdPlatform, String openId) {
        this.mThirdPlatform = thirdPlatform;
        this.openId = openId;
    }

    public ThirdPlatform getThirdPlatform() {
        return mThirdPlatform;
    }

    public String getOpenId() {
        return openId;
    }
}
