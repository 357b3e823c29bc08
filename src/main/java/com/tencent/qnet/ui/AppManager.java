package com.tencent.qnet.ui;

import android.support.v7.app.AppCompatActivity;

public class AppManager extends AppCompatActivity {
}
