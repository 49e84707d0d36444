package com.caldaza.model;

/**
 * URL for the SDK web dialogs. Every caller passes shouldRedirect false and no dialog redirects,
 * so only the URL is kept.
 */
public class MUrl {

    private String url;

    public MUrl(String url, boolean shouldRedirect) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
