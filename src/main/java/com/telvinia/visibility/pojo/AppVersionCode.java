/*
 * Four public fields: a package name, a string deadline, and current and proposed version codes.
 */
package com.telvinia.visibility.pojo;

public class AppVersionCode {
    public String package_name = null;
    public String upgrade_before = null;
    public int current_version_code;
    public int proposed_version_code;
}
