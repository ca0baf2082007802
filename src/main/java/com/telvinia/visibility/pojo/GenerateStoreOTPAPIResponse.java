/*
 * Holds a single status string from a reply.
 */
package com.telvinia.visibility.pojo;

public class GenerateStoreOTPAPIResponse {
    public String status;
}
