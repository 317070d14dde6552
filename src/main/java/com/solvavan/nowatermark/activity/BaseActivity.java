package com.solvavan.nowatermark.activity;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shared base type for this package's activities; it adds no behaviour to AppCompatActivity.
 */
public class BaseActivity extends AppCompatActivity {
}
