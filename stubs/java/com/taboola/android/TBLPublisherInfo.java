// Stands in for Taboola TBLPublisherInfo.
package com.taboola.android;

public class TBLPublisherInfo {
    public TBLPublisherInfo(String publisherName) {
    }
}
