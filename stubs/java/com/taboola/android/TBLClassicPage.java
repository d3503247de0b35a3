// Stands in for Taboola TBLClassicPage, which builds the page's units.
package com.taboola.android;

import android.content.Context;

import com.taboola.android.listeners.TBLClassicListener;

public class TBLClassicPage {
    TBLClassicPage() {
    }

    public void setTargetType(String targetType) {
    }

    public TBLClassicUnit build(Context context, String placement, String mode, int placementType,
                               TBLClassicListener listener) {
        return new TBLClassicUnit(context, listener);
    }
}
