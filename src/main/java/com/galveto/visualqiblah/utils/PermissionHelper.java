package com.galveto.visualqiblah.utils;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;

/** Runtime permissions: a request with its rationale, and the check of a request's result. */
public final class PermissionHelper {

    private PermissionHelper() {
    }

    /**
     * Requests the permission; when Android asks for a rationale, the rationale dialog shows first and
     * its OK makes the request. The result reaches the activity's onRequestPermissionsResult with requestCode.
     */
    public static void requestPermission(FragmentActivity activity, int requestCode, String permission,
                                         boolean finishActivity, int rationaleRes) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            PermissionRationaleDialog dialog = PermissionRationaleDialog.newInstance(finishActivity, rationaleRes, 0);
            dialog.getArguments().putString("permission", permission);
            dialog.getArguments().putInt("requestCode", requestCode);
            dialog.show(activity.getSupportFragmentManager(), "dialog");
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        }
    }

    /** True when the permission is among the results and was granted. */
    public static boolean isGranted(String[] permissions, int[] grantResults, String permission) {
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            if (permission.equals(permissions[i])) return grantResults[i] == PackageManager.PERMISSION_GRANTED;
        }
        return false;
    }

    /**
     * Explains a permission. Opened by requestPermission, OK requests it; opened after a denial
     * (title = titleRes), OK only closes. With finishActivity, cancelling closes the activity too.
     */
    public static class PermissionRationaleDialog extends DialogFragment {

        public static PermissionRationaleDialog newInstance(boolean finishActivity, int messageRes, int titleRes) {
            PermissionRationaleDialog dialog = new PermissionRationaleDialog();
            Bundle args = new Bundle();
            args.putBoolean("finish", finishActivity);
            args.putInt("message", messageRes);
            args.putInt("title", titleRes);
            dialog.setArguments(args);
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Bundle args = getArguments();
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setMessage(args.getInt("message"));
            if (args.getInt("title") != 0) builder.setTitle(args.getInt("title"));
            builder.setPositiveButton(android.R.string.ok, (d, w) -> {
                String permission = args.getString("permission");
                if (permission != null) {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{permission}, args.getInt("requestCode"));
                }
            });
            if (args.getString("permission") != null) builder.setNegativeButton(android.R.string.cancel, (d, w) -> onCancel(d));
            return builder.create();
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            if (getArguments().getBoolean("finish") && getActivity() != null) getActivity().finish();
        }
    }
}
