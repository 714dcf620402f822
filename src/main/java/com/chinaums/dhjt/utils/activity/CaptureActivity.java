package com.chinaums.dhjt.utils.activity;
public class CaptureActivity extends com.chinaums.dhjt.activity.BaseActivity {}
