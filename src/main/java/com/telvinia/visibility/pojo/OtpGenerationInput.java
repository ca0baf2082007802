/*
 * Device details for an OTP request, with os_type preset to "Android".
 */
package com.telvinia.visibility.pojo;

public class OtpGenerationInput {
    public String device_type;
    public String build_nos;
    public String os_version;
    public String os_type = "Android";
    public String model_no;
    public long store_phone;
    public String device_id;

    /**
     * Carries only the phone number and device id.
     */
    public static class ApiOtpGenerationInput {
        public long store_phone;
        public String device_id;
    }

    /**
     * Inherits the phone number and device id and adds the otp, so an instance carries all three.
     */
    public static class ApiDeviceRegistrationInput extends ApiOtpGenerationInput {
        public int otp;
    }
}
