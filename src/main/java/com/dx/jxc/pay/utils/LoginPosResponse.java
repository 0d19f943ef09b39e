package com.dx.jxc.pay.utils;

/**
 * POS登录应答（页面传入的JSON）
 */
public class LoginPosResponse {
    public String HouseId;
}
