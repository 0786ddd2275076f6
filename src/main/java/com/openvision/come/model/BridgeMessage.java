/*
 * Carries a request or reply between app and page; Gson maps its fields by name.
 */
package com.openvision.come.model;

/**
 * A message to or from the page, as JSON {"url": ..., "data": ...}. The url pairs a reply with its
 * request.
 */
public final class BridgeMessage {
    public final String url;
    public final String data;

    public BridgeMessage(String url, String data) {
        this.url = url;
        this.data = data;
    }
}
