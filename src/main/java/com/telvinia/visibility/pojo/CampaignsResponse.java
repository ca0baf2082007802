/*
 * Element type of the list that CampaignsAPI.fetchNewCampaigns returns, with a default for every
 * field.
 */
package com.telvinia.visibility.pojo;

import java.util.ArrayList;
import java.util.Date;

public class CampaignsResponse {

    public Integer visibility_id = 0;
    public String name = "";
    public int slot = 0;
    /**
     * n_slots defaults to 1 and contents to null, so callers must check contents before iterating
     * it.
     */
    public int n_slots = 1;
    public int brand_id = 0;
    public int content_position = 0;
    public ArrayList<Contents> contents = null;
    public Date start_date = null;
    public Date end_date = null;
    public Date created_at = null;
    public Date updated_at = null;
    public boolean hide_banner = false;
    public boolean disabled = false;

    /**
     * This nested Contents defaults content_type to "image", unlike the top-level Contents class,
     * whose default is null.
     */
    public static class Contents {
        public long content_size = 0;
        public String content = null;
        public String content_type = "image";
    }
}
