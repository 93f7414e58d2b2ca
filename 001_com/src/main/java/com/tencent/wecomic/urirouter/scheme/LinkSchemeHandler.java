/*
 * Applies the ial path table to https links for one fixed host.
 */
package com.tencent.wecomic.urirouter.scheme;

public class LinkSchemeHandler extends IalSchemeHandler {

    public LinkSchemeHandler() {
        super("https", "link.toonapp.example");
    }
}
