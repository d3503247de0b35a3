/*
 * Builds and shows a long-duration toast from a custom layout holding a message and an icon. The
 * Builder collects the message, icon and placement; show inflates the layout, fills both views and
 * shows the toast, returning it so the caller still holds it.
 */
package com.welrovan.smart.android.wizard;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welrovan.smart.android.R;

/**
 * A toast with an icon beside its message, shown at the bottom or, with setTop, at the top.
 */
public class CustomToast {

    public static class Builder {
        private final Context mContext;
        private String mMessage;
        private int mIcon;
        private boolean mTop;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setMessage(String message) {
            mMessage = message;
            return this;
        }

        public Builder setIcon(int icon) {
            mIcon = icon;
            return this;
        }

        public Builder setTop() {
            mTop = true;
            return this;
        }

        public Toast show() {
            // The layout is inflated with no parent because the toast takes the view as its own.
            View view = LayoutInflater.from(mContext).inflate(R.layout.layout_custom_toast, null);
            ((TextView) view.findViewById(R.id.toast_message)).setText(mMessage);
            ((ImageView) view.findViewById(R.id.toast_icon)).setImageResource(mIcon);
            Toast toast = new Toast(mContext);
            toast.setView(view);
            toast.setDuration(Toast.LENGTH_LONG);
            // Without setTop the toast keeps the platform's default placement; with it, the toast
            // sits centered at the top, 100 pixels down.
            if (mTop) toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 100);
            toast.show();
            return toast;
        }
    }
}
