/*
 * Eight byte fields, each with a preset default; status starts at 1.
 */
package com.telvinia.visibility.pojo;

public class DateInstance {

    public byte day = 1;
    public byte date = 0;
    public byte month = 1;
    public byte year = 18;
    public byte hour = 0;
    public byte minute = 0;
    public byte seconds = 0;
    public byte status = 1;

}
