/*
 * Adds no members, so all behavior comes from the inherited DCloud WeChat login callback activity.
 */
package com.sytalor.app.wxapi;

import io.dcloud.feature.oauth.weixin.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity {
}
