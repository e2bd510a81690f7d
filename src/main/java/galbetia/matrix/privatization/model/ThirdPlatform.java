/*
 * Third-party platforms, each with a lowercase identifier in name; SINA's is weibo, unlike its
 * constant name.
 */
package galbetia.matrix.privatization.model;

/**
 * 授权第三方平台
 */
public enum ThirdPlatform {
    QQ("qq"),
    SINA("weibo"),
    WEIXIN("weixin"),
    JINGDONG("jingdong"),
    FACEBOOK("facebook"),
    TWITTER("twitter"),
    INSTAGRAM("instagram");

    public String name;

    ThirdPlatform(String name){
        this.name = name;
    }
}
