/*
 * Serializable, read-only record of one order in a list: identifiers, product details, payment
 * amount and method, status, date, type, the htlm_order_details text and a deleteable marker. All
 * fourteen values are strings set once by the constructor and exposed only through getters.
 */
package tr.brirovex.classes;

import java.io.Serializable;

public class OrdersListItem implements Serializable{
    /**
     * Every field is a String, so deleteable, amounts and dates reach callers as text. Callers
     * must compare or parse them themselves.
     */
    private String id;
    private String number;
    private String oproduct_details;
    private String total_payment;
    private String payment_method_text;
    private String order_status;
    private String request_order_status_text;
    private String order_date;
    private String request_order_type;
    private String order_type_text;
    private String request_order_total_text;
    private String request_order_paynet_type;
    private String htlm_order_details;
    private String deleteable;

    /**
     * Fourteen positional strings in field order, with htlm_order_details and deleteable last. A
     * swapped pair compiles silently and only shows as wrong data, so keep call sites matched to
     * this order.
     */
    public OrdersListItem(String id, String number, String oproduct_details, String total_payment, String payment_method_text, String order_status, String request_order_status_text, String order_date, String request_order_type, String order_type_text, String request_order_total_text, String request_order_paynet_type,String htlm_order_details,String deleteable) {
        this.id = id;
        this.number = number;
        this.oproduct_details = oproduct_details;
        this.total_payment = total_payment;
        this.payment_method_text = payment_method_text;
        this.order_status = order_status;
        this.request_order_status_text = request_order_status_text;
        this.order_date = order_date;
        this.request_order_type = request_order_type;
        this.order_type_text=order_type_text;
        this.request_order_total_text=request_order_total_text;
        this.request_order_paynet_type=request_order_paynet_type;
        this.htlm_order_details=htlm_order_details;
        this.deleteable=deleteable;
    }

    /**
     * Getters return stored references unchanged, including nulls.
     */
    public String getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getOproduct_details() {
        return oproduct_details;
    }

    public String getTotal_payment() {
        return total_payment;
    }

    public String getPayment_method_text() {
        return payment_method_text;
    }

    public String getOrder_status() {
        return order_status;
    }

    public String getRequest_order_status_text() {
        return request_order_status_text;
    }

    public String getOrder_date() {
        return order_date;
    }

    public String getRequest_order_type() {
        return request_order_type;
    }

    public String getOrder_type_text() {
        return order_type_text;
    }

    public String getRequest_order_total_text() {
        return request_order_total_text;
    }


    public String getRequest_order_paynet_type() {
        return request_order_paynet_type;
    }

    public String getHtlm_order_details() {
        return htlm_order_details;
    }

    public String getDeleteable() {
        return deleteable;
    }
}
