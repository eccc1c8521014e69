/*
 * Routes four RecordActivity actions through runtime permission checks. Each *WithPermissionCheck
 * method runs its action at once if every permission in its group is held; otherwise it lets the
 * activity show a rationale or asks the system directly. Each action has its own request code and
 * permission array, and onRequestPermissionsResult uses the code to run the action when all are
 * granted, or to call a denial handler when the system will no longer ask. The nested request
 * classes let a rationale dialog resume the request later; they hold the activity weakly. Results
 * reach these actions only when the activity passes its onRequestPermissionsResult here.
 */
package com.veldatix.screenrecord2.activity;

import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class RecordActivityPermissionsDispatcher {
    /**
     * Codes 0 to 3 are distinct so the switch in onRequestPermissionsResult can tell which action
     * a result belongs to.
     */
    private static final int REQUEST_CAMERACLICK = 0;
    private static final int REQUEST_READFILECLICK = 1;
    private static final int REQUEST_REGISTBROACAST = 2;
    private static final int REQUEST_STARTRECORD = 3;
    /**
     * hasSelfPermissions needs every entry granted, so one missing permission makes the whole
     * group be requested again.
     */
    private static final String[] PERMISSION_CAMERACLICK = new String[] {"android.permission.CAMERA"};
    private static final String[] PERMISSION_READFILECLICK = new String[] {"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"};
    private static final String[] PERMISSION_REGISTBROACAST = new String[] {"android.permission.ACCESS_NETWORK_STATE", "android.permission.ACCESS_WIFI_STATE", "android.permission.READ_PHONE_STATE", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.INTERNET", "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_LOCATION_EXTRA_COMMANDS"};
    private static final String[] PERMISSION_STARTRECORD = new String[] {"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.RECORD_AUDIO", "android.permission.CAMERA"};

    private RecordActivityPermissionsDispatcher() {
    }

    /**
     * Example: storage granted but RECORD_AUDIO denied means the group is not fully held, so
     * either the rationale is shown or code 3 is requested.
     */
    static void startRecordWithPermissionCheck(RecordActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_STARTRECORD)) {
            target.startRecord();
        } else {
            // Rationale is shown when the user has denied before; the activity then calls proceed
            // or cancel on the request object.
            if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_STARTRECORD)) {
                target.showRationaleRecord(new RecordActivityStartRecordPermissionRequest(target));
            } else {
                ActivityCompat.requestPermissions(target, PERMISSION_STARTRECORD, REQUEST_STARTRECORD);
            }
        }
    }

    /**
     * Same flow for the camera group, under code 0.
     */
    static void cameraClickWithPermissionCheck(RecordActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_CAMERACLICK)) {
            target.cameraClick();
        } else {
            if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_CAMERACLICK)) {
                target.showRationaleCamera(new RecordActivityCameraClickPermissionRequest(target));
            } else {
                ActivityCompat.requestPermissions(target, PERMISSION_CAMERACLICK, REQUEST_CAMERACLICK);
            }
        }
    }

    /**
     * Same flow for the network, phone and location group, under code 2.
     */
    static void registBroacastWithPermissionCheck(RecordActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_REGISTBROACAST)) {
            target.registBroacast();
        } else {
            if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_REGISTBROACAST)) {
                target.showRationaleInit(new RecordActivityRegistBroacastPermissionRequest(target));
            } else {
                ActivityCompat.requestPermissions(target, PERMISSION_REGISTBROACAST, REQUEST_REGISTBROACAST);
            }
        }
    }

    /**
     * Same flow for the storage group, under code 1.
     */
    static void readFileClickWithPermissionCheck(RecordActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_READFILECLICK)) {
            target.readFileClick();
        } else {
            if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_READFILECLICK)) {
                target.showRationaleReadFile(new RecordActivityReadFileClickPermissionRequest(target));
            } else {
                ActivityCompat.requestPermissions(target, PERMISSION_READFILECLICK, REQUEST_READFILECLICK);
            }
        }
    }

    /**
     * Only a full grant of the returned results runs the action; a partial grant counts as denied.
     */
    static void onRequestPermissionsResult(RecordActivity target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CAMERACLICK:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.cameraClick();
                } else {
                    // The denial handler runs only when no rationale would be shown any more, so
                    // an ordinary denial calls nothing and the action can be tried again.
                    if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_CAMERACLICK)) {
                        target.onPermissionsDeniedCamera();
                    }
                }
                break;
            case REQUEST_READFILECLICK:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.readFileClick();
                } else {
                    if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_READFILECLICK)) {
                        target.onPermissionsDeniedReadFile();
                    }
                }
                break;
            case REQUEST_REGISTBROACAST:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.registBroacast();
                } else {
                    if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_REGISTBROACAST)) {
                        target.onPermissionsDeniedInit();
                    }
                }
                break;
            case REQUEST_STARTRECORD:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.startRecord();
                } else {
                    if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_STARTRECORD)) {
                        target.onPermissionsDeniedRecord();
                    }
                }
                break;
            // Codes from other requests are ignored.
            default:
                break;
        }
    }

    /**
     * Given to the rationale UI; proceed re-issues the same request with the same code so the
     * result reaches the matching case, while cancel does nothing, so declining here calls no
     * denial handler.
     */
    private static final class RecordActivityStartRecordPermissionRequest implements PermissionRequest {
        /**
         * Weak, so a pending dialog does not keep a finished activity alive.
         */
        private final WeakReference<RecordActivity> weakTarget;

        private RecordActivityStartRecordPermissionRequest(RecordActivity target) {
            this.weakTarget = new WeakReference<RecordActivity>(target);
        }

        @Override
        public void proceed() {
            RecordActivity target = weakTarget.get();
            // Skips the request if the activity has already been collected.
            if (target == null) return;
            ActivityCompat.requestPermissions(target, PERMISSION_STARTRECORD, REQUEST_STARTRECORD);
        }

        @Override
        public void cancel() {
        }
    }

    /**
     * Same resumable request for the camera group.
     */
    private static final class RecordActivityCameraClickPermissionRequest implements PermissionRequest {
        private final WeakReference<RecordActivity> weakTarget;

        private RecordActivityCameraClickPermissionRequest(RecordActivity target) {
            this.weakTarget = new WeakReference<RecordActivity>(target);
        }

        @Override
        public void proceed() {
            RecordActivity target = weakTarget.get();
            if (target == null) return;
            ActivityCompat.requestPermissions(target, PERMISSION_CAMERACLICK, REQUEST_CAMERACLICK);
        }

        @Override
        public void cancel() {
        }
    }

    /**
     * Same resumable request for the network, phone and location group.
     */
    private static final class RecordActivityRegistBroacastPermissionRequest implements PermissionRequest {
        private final WeakReference<RecordActivity> weakTarget;

        private RecordActivityRegistBroacastPermissionRequest(RecordActivity target) {
            this.weakTarget = new WeakReference<RecordActivity>(target);
        }

        @Override
        public void proceed() {
            RecordActivity target = weakTarget.get();
            if (target == null) return;
            ActivityCompat.requestPermissions(target, PERMISSION_REGISTBROACAST, REQUEST_REGISTBROACAST);
        }

        @Override
        public void cancel() {
        }
    }

    /**
     * Same resumable request for the storage group.
     */
    private static final class RecordActivityReadFileClickPermissionRequest implements PermissionRequest {
        private final WeakReference<RecordActivity> weakTarget;

        private RecordActivityReadFileClickPermissionRequest(RecordActivity target) {
            this.weakTarget = new WeakReference<RecordActivity>(target);
        }

        @Override
        public void proceed() {
            RecordActivity target = weakTarget.get();
            if (target == null) return;
            ActivityCompat.requestPermissions(target, PERMISSION_READFILECLICK, REQUEST_READFILECLICK);
        }

        @Override
        public void cancel() {
        }
    }
}
