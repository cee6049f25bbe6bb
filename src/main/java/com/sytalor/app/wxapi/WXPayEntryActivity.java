/*
 * Declares no members and inherits all behavior from the DCloud WeChat payment callback activity.
 */
package com.sytalor.app.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXPayCallbackActivity;

public class WXPayEntryActivity extends AbsWXPayCallbackActivity {
}
