/*
 * Holds a language_id and a list of StartUpItemBean; toString prints the list through each item's
 * own toString.
 */
package com.tencent.wecomic.bean;

import java.util.List;

public class StartUpBean {
    public int language_id;
    public List<StartUpItemBean> startup_list;

    @Override
    public String toString() {
        return "StartUpBean{" +
                "language_id=" + language_id +
                ", startup_list=" + startup_list +
                '}';
    }
}
