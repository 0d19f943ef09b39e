package com.dx.jxc.pay.utils;

/**
 * POS登录请求（页面传入的JSON），只保存
 */
public class LoginRequest {
}
