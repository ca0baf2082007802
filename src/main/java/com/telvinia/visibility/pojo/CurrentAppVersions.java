/*
 * Records an app package with its version code and version name, all filled in through the
 * constructor.
 */
package com.telvinia.visibility.pojo;

public class CurrentAppVersions {
    public String package_name = null;
    public int current_version_code = 0;
    public String current_version_name = null;

    /**
     * Arguments are stored in order, with no checks, so null names are kept as given.
     */
    public CurrentAppVersions(String package_name, int current_version_code, String current_version_name) {
        this.package_name = package_name;
        this.current_version_code = current_version_code;
        this.current_version_name = current_version_name;
    }
}
