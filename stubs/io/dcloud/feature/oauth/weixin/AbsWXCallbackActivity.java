// Stand-in for the uni-app runtime's WeChat login callback activity (io.dcloud, not served): a plain Activity.
package io.dcloud.feature.oauth.weixin;

import android.app.Activity;

public abstract class AbsWXCallbackActivity extends Activity {
}
