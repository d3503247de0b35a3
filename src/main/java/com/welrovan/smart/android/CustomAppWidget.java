package com.welrovan.smart.android;

/**
 * A widget of the launcher's own, drawn from its layout into a host view on the home page.
 */
public interface CustomAppWidget {
    String getLabel();

    int getPreviewImage();

    int getIcon();

    /**
     * A layout resource that Launcher inflates straight into an AppWidgetHostView.
     */
    int getWidgetLayout();

    int getMinSpanX();

    int getMinSpanY();

    int getResizeMode();

    int getSpanX();

    int getSpanY();
}
