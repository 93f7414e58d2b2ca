/*
 * Plain data holder for one entry of StartUpBean.startup_list, with public mutable fields and a
 * toString that concatenates all of them.
 */
package com.tencent.wecomic.bean;

public class StartUpItemBean {
    public long startup_id;
    public String title;
    public String cover;
    public int link_type;
    public String link_uri;
    /**
     * expired_time, create_time, modify_time and start_time are long; no code here compares them.
     */
    public long expired_time;
    /**
     * Kept as text; nothing here parses or compares it.
     */
    public String supported_app_version;
    /**
     * A String, not a boolean; toString prints it in quotes.
     */
    public String pre_login_required;
    public long target_id;
    public long create_time;
    public long modify_time;
    public long start_time;

    @Override
    public String toString() {
        return "StartUpBean{" +
                "startup_id=" + startup_id +
                ", title='" + title + '\'' +
                ", cover='" + cover + '\'' +
                ", link_type=" + link_type +
                ", link_uri='" + link_uri + '\'' +
                ", expired_time=" + expired_time +
                ", supported_app_version='" + supported_app_version + '\'' +
                ", pre_login_required='" + pre_login_required + '\'' +
                ", target_id='" + target_id + '\'' +
                ", create_time=" + create_time +
                ", modify_time=" + modify_time +
                ", start_time=" + start_time +
                '}';
    }
}
