// Stand-in for the uni-app runtime's WeChat payment callback activity (io.dcloud, not served): a plain Activity.
package io.dcloud.feature.payment.weixin;

import android.app.Activity;

public abstract class AbsWXPayCallbackActivity extends Activity {
}
