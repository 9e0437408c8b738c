/*
 * A bean that fastjson fills from the /user answer; userId is its only field.
 */
package com.yao.guang.base.beans;

/**
 * The user's info as the attribution server answers it.
 */
public class UserInfo {

    public String userId;
}
