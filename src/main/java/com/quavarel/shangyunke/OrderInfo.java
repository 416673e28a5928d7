/*
 * Plain holder for one payment's receipt fields, all kept as strings. ReceiptPrinter reads it
 * field by field when printing.
 */
package com.quavarel.shangyunke;

/**
 * 支付信息
 */
public class OrderInfo {
    /**
     * Compared against payMethod with equals. ReceiptPrinter chooses its label and bitmap from
     * these and treats any other value, null included, as cash.
     */
    public static final String PAY_TYPE_ALIPAY = "1";
    public static final String PAY_TYPE_WECHAT = "2";
    public static final String PAY_TYPE_MEMBER_CARD = "3";
    public static final String PAY_TYPE_CASH = "4";

    private String merchantName;
    /**
     * Kept as text and printed exactly as given, with no number formatting.
     */
    private String amount;
    private String payMethod;
    private String status;
    private String orderNo;
    private String payTime;
    /**
     * Content encoded into the QR code printed on the receipt.
     */
    private String qrCode;

    public String getMerchantName() {
        return merchantName;
    }

    public void setMerchantName(String merchantName) {
        this.merchantName = merchantName;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public String getPayTime() {
        return payTime;
    }

    public void setPayTime(String payTime) {
        this.payTime = payTime;
    }

    public String getPayMethod() {
        return payMethod;
    }

    /**
     * @param payMethod 1：支付宝支付，2：微信支付
     */
    public void setPayMethod(String payMethod) {
        this.payMethod = payMethod;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getQrCode() {
        return qrCode;
    }

    public void setQrCode(String qrCode) {
        this.qrCode = qrCode;
    }
}
