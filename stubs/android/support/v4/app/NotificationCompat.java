// Stand-in for the Android support library's NotificationCompat: a builder on the platform's Notification.Builder.
package android.support.v4.app;

import android.app.Notification;
import android.content.Context;

public class NotificationCompat {
    public static final String CATEGORY_SERVICE = Notification.CATEGORY_SERVICE;

    // The setters return this builder so the calls chain as with the support library
    public static class Builder extends Notification.Builder {
        /**
         * Unlike the support library's builder, which accepts a channel id on every API level,
         * this one calls the platform constructor taking a channel id, which exists only from API
         * 26.
         */
        public Builder(Context context, String channelId) {
            super(context, channelId);
        }

        @Override
        public Builder setContentTitle(CharSequence title) {
            super.setContentTitle(title);
            return this;
        }

        @Override
        public Builder setContentText(CharSequence text) {
            super.setContentText(text);
            return this;
        }

        @Override
        public Builder setCategory(String category) {
            super.setCategory(category);
            return this;
        }

        @Override
        public Builder setSmallIcon(int icon) {
            super.setSmallIcon(icon);
            return this;
        }

        @Override
        public Builder setTicker(CharSequence tickerText) {
            super.setTicker(tickerText);
            return this;
        }

        @Override
        public Builder setOnlyAlertOnce(boolean onlyAlertOnce) {
            super.setOnlyAlertOnce(onlyAlertOnce);
            return this;
        }

        @Override
        public Builder setOngoing(boolean ongoing) {
            super.setOngoing(ongoing);
            return this;
        }

        @Override
        public Builder setShowWhen(boolean show) {
            super.setShowWhen(show);
            return this;
        }

        @Override
        public Builder setProgress(int max, int progress, boolean indeterminate) {
            super.setProgress(max, progress, indeterminate);
            return this;
        }
    }
}
