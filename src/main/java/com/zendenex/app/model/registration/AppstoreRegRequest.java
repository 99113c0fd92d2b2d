/*
 * Holds nine string fields of a store registration request, each read and written through a getter
 * and setter that do no checks or conversion.
 */
package com.zendenex.app.model.registration;

public class AppstoreRegRequest {

    /**
     * Every field here starts as null and stays null until its setter is called.
     */
    private String amt;
    public String getAmt() {
        return this.amt;
    }
    public void setAmt(String amt) {
        this.amt = amt;
    }

    private  String application;
    public String getApplication() {
        return this.application;
    }
    /**
     * From here on, each setter names its parameter amt, but it writes only its own field.
     */
    public void setApplication(String amt) {
        this.application = amt;
    }

    private  String email;
    public String getEmail() {
        return this.email;
    }
    public void setEmail(String amt) {
        this.email = amt;
    }

    private  String feature;
    public String getFeature() {
        return this.feature;
    }
    public void setFeature(String amt) {
        this.feature = amt;
    }

    private  String product;
    public String getProduct(){
        return this.product;
    }
    public void setProduct(String amt) {
        this.product = amt;
    }

    private  String store;
    public String getStore()
    {
        return this.store;
    }
    public void setStore(String amt) {
        this.store = amt;
    }

    private  String storeId;
    public String getStoreId() {
        return this.storeId;
    }
    public void setStoreId(String amt) {
        this.storeId = amt;
    }

    /**
     * Kept as given, since nothing in this class transforms the value before the getter returns
     * it.
     */
    private  String storeToken;
    public String getStoreToken() {
        return this.storeToken;
    }
    public void setStoreToken(String amt) {
        this.storeToken = amt;
    }

    private String type;
    public String getType() {
        return this.type;
    }
    public void setType(String amt) {
        this.type = amt;
    }
}
