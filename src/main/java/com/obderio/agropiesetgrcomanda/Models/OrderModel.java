/*
 * An immutable record of one order-history row, built once from ten values and then only read.
 * Every field is kept as text exactly as given, so numbers and dates are not parsed or checked
 * here. OrderAdapter shows these rows, and the tests read them back by position.
 */
package com.obderio.agropiesetgrcomanda.Models;

/**
 * One line of the branch's order history, as Order reads it from the server.
 */
public class OrderModel {
    private final String orderID;
    private final String orderStatus;
    private final String orderCreatedAt;
    private final String orderUpdatedAt;
    private final String productID;
    private final String productName;
    /**
     * Kept as text as received; the test expects "2.0" here after the quantity "2" was saved.
     */
    private final String productQuantity;
    /**
     * The test expects this to equal the manager key that was used to sign in.
     */
    private final String responsiveName;
    private final String clientName;
    private final String clientPhone;

    public OrderModel(String orderID, String orderStatus, String orderCreatedAt, String orderUpdatedAt,
                      String productID, String productName, String productQuantity,
                      String responsiveName, String clientName, String clientPhone) {
        this.orderID = orderID;
        this.orderStatus = orderStatus;
        this.orderCreatedAt = orderCreatedAt;
        this.orderUpdatedAt = orderUpdatedAt;
        this.productID = productID;
        this.productName = productName;
        this.productQuantity = productQuantity;
        this.responsiveName = responsiveName;
        this.clientName = clientName;
        this.clientPhone = clientPhone;
    }

    public String getOrderID() {
        return orderID;
    }

    /**
     * The test compares it with the app's new_order string, so it holds display text rather than a
     * code.
     */
    public String getOrderStatus() {
        return orderStatus;
    }

    public String getOrderCreatedAt() {
        return orderCreatedAt;
    }

    public String getOrderUpdatedAt() {
        return orderUpdatedAt;
    }

    public String getProductID() {
        return productID;
    }

    public String getProductName() {
        return productName;
    }

    public String getProductQuantity() {
        return productQuantity;
    }

    public String getResponsiveName() {
        return responsiveName;
    }

    public String getClientName() {
        return clientName;
    }

    public String getClientPhone() {
        return clientPhone;
    }
}
