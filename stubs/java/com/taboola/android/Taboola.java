// Stands in for the Taboola SDK entry point: the recommendations service is not reachable here.
package com.taboola.android;

public class Taboola {
    public static void init(TBLPublisherInfo publisherInfo) {
    }

    public static TBLClassicPage getClassicPage(String pageUrl, String pageType) {
        return new TBLClassicPage();
    }
}
