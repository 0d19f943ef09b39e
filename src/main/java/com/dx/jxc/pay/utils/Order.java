package com.dx.jxc.pay.utils;

import java.io.Serializable;

/**
 * 一笔支付订单
 */
public class Order implements Serializable {
    private static final long serialVersionUID = 1L;

    private String mDateTime;
    private String mGoodsName;
    private String mPayType;
    private String mCbTradeNo;
    private String mOutTradeNo;
    private String mAmount;
    private String mTradeStatus;

    public void setmDateTime(String mDateTime) {
        this.mDateTime = mDateTime;
    }

    public void setmGoodsName(String mGoodsName) {
        this.mGoodsName = mGoodsName;
    }

    public void setmPayType(String mPayType) {
        this.mPayType = mPayType;
    }

    public void setmCbTradeNo(String mCbTradeNo) {
        this.mCbTradeNo = mCbTradeNo;
    }

    public void setmOutTradeNo(String mOutTradeNo) {
        this.mOutTradeNo = mOutTradeNo;
    }

    public void setmAmount(String mAmount) {
        this.mAmount = mAmount;
    }

    public void setmTradeStatus(String mTradeStatus) {
        this.mTradeStatus = mTradeStatus;
    }
}
