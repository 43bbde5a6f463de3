/*
 * Carries one line of an order in public fields that callers read and write directly; toString
 * prints all four fields, so each save and listing in ShopApp shows the whole row.
 */
package com.example.shop;

import io.aether.utils.dbSupport.DBEntity;
import io.aether.utils.dbSupport.Id;

/** Table order_lines, keyed by order and line number together. */
@DBEntity(value = "order_lines")
public class OrderLine {
    @Id
    public Integer orderId;
    @Id
    public Integer lineNo;
    public Integer productId;
    public Integer quantity;

    @Override
    public String toString() {
        return "OrderLine{orderId=" + orderId + ", lineNo=" + lineNo + ", productId=" + productId + ", quantity=" + quantity + "}";
    }
}
