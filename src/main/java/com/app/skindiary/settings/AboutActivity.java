/*
 * Shows the about layout, fills its version line with the installed versionName and closes the
 * screen when the back icon is tapped.
 */
package com.app.skindiary.settings;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.skindiary.R;
import com.app.skindiary.base.BaseActivity;
import com.app.skindiary.utils.other.Utils;

/**
 * About screen: the app name and the installed version.
 */
public class AboutActivity extends BaseActivity {

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.act_about);
    ImageView ivBack = findViewById(R.id.about_iv_back);
    TextView version = findViewById(R.id.about_tv_version);
    // Utils.getVersion gives an empty string when the package info cannot be read, so the format
    // string is still filled.
    version.setText(getString(R.string.about_version, Utils.getVersion(this)));
    ivBack.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        finish();
      }
    });
  }

  /**
   * The permission result has no effect on this screen.
   */
  @Override
  protected void grantPermission(Boolean isGranted, String permission) {

  }
}
