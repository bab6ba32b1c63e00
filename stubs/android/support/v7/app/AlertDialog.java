// Stand-in for the Android support library's AlertDialog: its Builder, built on the platform's android.app.AlertDialog.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertDialog {
    public static class Builder extends android.app.AlertDialog.Builder {
        public Builder(Context context) {
            super(context);
        }

        // The plain dialog: no title is set, so the platform shows none
        public Builder a() {
            return this;
        }

        @Override
        public Builder setView(View view) {
            super.setView(view);
            return this;
        }

        // Positive button
        public Builder a(DialogInterface.OnClickListener listener) {
            setPositiveButton(android.R.string.ok, listener);
            return this;
        }

        // Negative button
        public Builder b(DialogInterface.OnClickListener listener) {
            setNegativeButton(android.R.string.cancel, listener);
            return this;
        }

        // Message
        public Builder b(String message) {
            setMessage(message);
            return this;
        }

        @Override
        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            super.setOnCancelListener(listener);
            return this;
        }

        public android.app.AlertDialog b() {
            return create();
        }
    }
}
