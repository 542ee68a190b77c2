package com.ralsarex.mobile72.js.activity;

/**
 * 广告、公众号外链的内置浏览器（AdActionUtils：外链 setBack 为 "1"、公众号 substatus 为 0 时打开）。
 * extras：url、title（mBuddyId 随带，不读）；页面、标题栏和返回与 WebViewActivity 相同。
 */
public class WebViewAdActivity extends WebViewActivity {
}
