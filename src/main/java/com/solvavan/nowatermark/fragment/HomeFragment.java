/*
 * Builds the home screen and routes each tap to a tool. Every click first checks a cached
 * storage-permission flag. If the permission is not held, the click asks for it and does nothing
 * else. The image entry opens the system picker, and the chosen file's path goes to the image
 * watermark screen. The works entry opens the task list, and each video tool opens the video
 * selector with its own mode number.
 */
package com.solvavan.nowatermark.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solvavan.nowatermark.App;
import com.solvavan.nowatermark.R;
import com.solvavan.nowatermark.activity.RemoveImageWatermarkActivity;
import com.solvavan.nowatermark.activity.SelectVideoActivity;
import com.solvavan.nowatermark.activity.TaskActivity;
import com.solvavan.nowatermark.transfer.AppUtils;
import com.solvavan.nowatermark.transfer.PermissionHelper;

import java.io.File;

public class HomeFragment extends BaseFragment implements View.OnClickListener {

    private PermissionHelper permissionHelper;
    /**
     * Set from a permission query when the view is created, and afterwards only switched on, never
     * off, by a permission result.
     */
    private boolean hasPermission;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        initViews(view);

        permissionHelper = new PermissionHelper(getActivity());
        // The grant is read once per view creation, so clicks check the flag instead of querying
        // again.
        if (permissionHelper.hasPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.READ_EXTERNAL_STORAGE"})) {
            hasPermission = true;
        } else {
            hasPermission = false;
        }

        return view;
    }

    private void initViews(View v) {
        v.findViewById(R.id.tv_my_works).setOnClickListener(this);
        v.findViewById(R.id.tv_cut).setOnClickListener(this);
        v.findViewById(R.id.tv_crop).setOnClickListener(this);
        v.findViewById(R.id.tv_remove).setOnClickListener(this);
        v.findViewById(R.id.tv_compress).setOnClickListener(this);
        v.findViewById(R.id.vw_img_remove).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // A tap without permission only triggers the request, so the user must tap again after
        // granting.
        if (!hasPermission) {
            permissionHelper.requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE",
                    "android.permission.READ_EXTERNAL_STORAGE"}, 55);
            return;
        }
        // Non-video entries are handled here and return, so the mode switch below only sees the
        // four video tools.
        switch (v.getId()) {
            case R.id.vw_img_remove:
                Intent imgIntent = new Intent(Intent.ACTION_PICK);
                imgIntent.setType("image/*");
                // Request code 16 lets onActivityResult tell that the result is this image pick.
                startActivityForResult(imgIntent, 16);
                return;
            case R.id.tv_my_works:
                TaskActivity.start(getActivity());
                return;
        }
        // Stays 0 for any id not listed, so nothing starts. For example, tv_crop gives 2 and opens
        // the selector in mode 2.
        int mode = 0;
        switch (v.getId()) {
            case R.id.tv_cut:
                mode = 1;
                break;
            case R.id.tv_crop:
                mode = 2;
                break;
            case R.id.tv_remove:
                mode = 3;
                break;
            case R.id.tv_compress:
                mode = 4;
                break;
        }
        if (mode > 0) {
            SelectVideoActivity.startActivityFor(getActivity(), mode);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful pick from request 16 that carries data is handled here; every other
        // result goes to the superclass.
        if (requestCode == 16 && resultCode == Activity.RESULT_OK && data != null) {
            Uri uri = data.getData();
            String filePath = AppUtils.getFilePath(App.instance, uri);
            // The content URI is turned into a file path. A null path, or a file not on disk,
            // drops the pick without any message.
            if (filePath == null || !new File(filePath).exists()) {
                return;
            }
            RemoveImageWatermarkActivity.start(getActivity(), filePath);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code and grant array are ignored and the permissions are queried again, so
        // any permission result leads to the same check.
        if (permissionHelper.hasPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.READ_EXTERNAL_STORAGE"})) {
            hasPermission = true;
        }
    }
}
