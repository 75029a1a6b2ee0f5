/*
 * Base for screens that ask for runtime permissions. Android's result goes to EasyPermissions,
 * which splits it into granted and denied lists and calls onPermissionsGranted or
 * onPermissionsDenied.
 */
package com.valvanor.ccplus.ui;

import android.support.v7.app.AppCompatActivity;

import com.valvanor.ccplus.R;
import com.valvanor.ccplus.utils.ToastUtil;

import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Hands permission results to EasyPermissions, which calls back here and runs @AfterPermissionGranted.
 */
public abstract class BaseActivity extends AppCompatActivity implements EasyPermissions.PermissionCallbacks {

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Calling super first keeps the platform's own dispatch, such as to fragments, before
        // EasyPermissions sees the result.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
    }

    /**
     * A permission refused for good: getRationaleMessage says where to turn it on.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Only a permanent refusal shows the toast. A plain refusal stays silent so a later
        // request can ask again.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            ToastUtil.show(getRationaleMessage(requestCode));
        }
    }

    /**
     * The text shown when request rc's permission is refused for good.
     */
    protected String getRationaleMessage(int rc) {
        // Returns the same text for every request code; subclasses override this to vary it by rc.
        return getString(R.string.sdcard_rc);
    }
}
