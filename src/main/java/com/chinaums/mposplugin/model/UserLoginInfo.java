/*
 * Plain holder of a user name, a password string and a separate password length.
 */
package com.chinaums.mposplugin.model;

public class UserLoginInfo {
    public String userPwd;
    public String userName;
    public int userPwdLength;
}
