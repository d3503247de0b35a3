// Stands in for Appnext AppnextAdCreativeType; no ad ever loads, so no type is ever reported.
package com.appnext.core;

public enum AppnextAdCreativeType {
}
