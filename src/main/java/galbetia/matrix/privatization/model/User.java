/*
 * Plain user record with public fields, the owner and user type codes, and a toString that lists
 * every field.
 */
package galbetia.matrix.privatization.model;

import java.util.Map;

/**
 * 用户信息
 */
public class User {

    public static final int TYPE_OWNER = 1;

    public static final int TYPE_USER = 0;

    /**
     * This -1 default lets an unset type be told apart from TYPE_USER, which is 0 and also the
     * default value of an int field.
     */
    public static final int TYPE_UNDEFINED = -1;

    public long userId;

    public String phone;

    public String email;

    public String nickName;

    /**
     * <p>
     *     Key:属性名称
     *     Value:属性值
     * </p>
     */
    public Map<String, Object> userProfile;

    /**
     * 用户类型：典型的有TYPE_OWNER和TYPE_USER等
     */
    public int userType = TYPE_UNDEFINED;

    @Override
    public String toString() {
        return "User{" +
                "userId=" + userId +
                ", phone='" + phone + '\'' +
                ", email='" + email + '\'' +
                ", nickName='" + nickName + '\'' +
                ", userProfile=" + userProfile +
                ", userType=" + userType +
                '}';
    }
}
