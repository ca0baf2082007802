/*
 * Bean with a getter and setter for each offer field.
 */
package com.telvinia.visibility.pojo;

public class StoreOfferJson {

    public String message;
    public String type;
    /**
     * The numeric fields are boxed and can be null, unlike the NOT NULL integer columns that
     * StoreOffersDao writes. A null must therefore be handled before unboxing it into a long.
     */
    public Long mrp;
    public Long selling_price;
    public Long product_code;
    /**
     * discount_type has no matching column in the STORE_OFFERS table.
     */
    public String discount_type;

    public String getDiscount_type() {
        return discount_type;
    }

    public void setDiscount_type(String discount_type) {
        this.discount_type = discount_type;
    }

    public StoreOfferJson() {
    }


    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Long getMrp() {
        return mrp;
    }

    public void setMrp(Long mrp) {
        this.mrp = mrp;
    }

    public Long getSelling_price() {
        return selling_price;
    }

    public void setSelling_price(Long selling_price) {
        this.selling_price = selling_price;
    }

    public Long getProduct_code() {
        return product_code;
    }

    public void setProduct_code(Long product_code) {

        this.product_code = product_code;
    }


}
