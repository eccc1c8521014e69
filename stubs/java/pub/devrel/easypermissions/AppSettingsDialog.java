/*
 * Stand-in for EasyPermissions' AppSettingsDialog (not served for the support library): a dialog whose positive button
 * opens this app's system settings for a result with the given request code.
 */
package pub.devrel.easypermissions;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

public class AppSettingsDialog {
    private final AlertDialog dialog;

    /**
     * Any Builder field left unset stays null or 0 here, so a button with no text is not shown and
     * the request code is 0; EasyPermissions instead falls back to its own default texts and
     * request code.
     */
    private AppSettingsDialog(final Builder builder) {
        dialog = new AlertDialog.Builder(builder.activity)
                .setTitle(builder.title)
                .setMessage(builder.rationale)
                .setPositiveButton(builder.positiveButton, (d, which) -> builder.activity.startActivityForResult(
                        new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", builder.activity.getPackageName(), null)), builder.requestCode))
                .setNegativeButton(builder.negativeButton, null)
                .create();
    }

    public void show() {
        dialog.show();
    }

    public static class Builder {
        private final Activity activity;
        private String rationale;
        private String title;
        private String positiveButton;
        private String negativeButton;
        private int requestCode;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setRationale(String rationale) {
            this.rationale = rationale;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setPositiveButton(String text) {
            positiveButton = text;
            return this;
        }

        public Builder setNegativeButton(String text) {
            negativeButton = text;
            return this;
        }

        public Builder setRequestCode(int requestCode) {
            this.requestCode = requestCode;
            return this;
        }

        public AppSettingsDialog build() {
            return new AppSettingsDialog(this);
        }
    }
}
