/*
 * Public-field holder for a registration reply, with nested store and retailer records.
 */
package com.telvinia.visibility.pojo;

import java.util.List;

public class ApiDeviceRegistrationResponse {
    public String status;
    public List<String> store_type;
    public String access_token;
    public ApiEditStore store_details;
    public RetailerDetails retailer_details;

    public static class ApiEditStore {
        public String name;
        public long retailer_id;
        public long store_id;
        public String city;
        public String state;
        public String address;
        public int pincode;
        public int state_id;
        public long phone;
        public boolean is_disabled;
        /**
         * tin and salesperson_number are boxed and default to null, so a missing value stays
         * distinct from zero.
         */
        public Long tin = null;
        public Long salesperson_number = null;
    }

    public static class RetailerDetails {
        public long retailer_id;
        public String name;
        public String address;
        public String email;
        public String gstin;
    }
}
