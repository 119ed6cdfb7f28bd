/*
 * Robolectric tests of full round trips between JavaScript, the plugin, WeChat and the entry
 * activities. Each test starts with no waiting callback, WeChat installed and the plugin loaded.
 * Calls go through execute with a JsCallback, and WeChat's answers go through WechatExample's
 * helpers. Assertions read what JS would receive from the callback's queue, or which activity was
 * started next. The cases cover login, subscription, pay, error codes, a missing WeChat, an
 * unknown action, an answer with nothing waiting, a request coming from WeChat, a second answer to
 * an open entry, and the entry's HTTP posts against MockWebServer.
 */
package com.lanraro.fesco.wxapi;

import static com.lanraro.fesco.wxapi.WechatExample.answer;
import static com.lanraro.fesco.wxapi.WechatExample.bundle;
import static com.lanraro.fesco.wxapi.WechatExample.installWeChat;
import static com.lanraro.fesco.wxapi.WechatExample.loadPlugin;
import static com.lanraro.fesco.wxapi.WechatExample.wechatIntent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.lanraro.fesco.wxapi.WechatExample.JsCallback;
import com.tencent.mm.opensdk.modelmsg.LaunchFromWX;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import xu.li.cordova.wechat.Wechat;

@RunWith(RobolectricTestRunner.class)
public class WechatTest {

    /**
     * org.json accepts unquoted keys and single quotes, so these strings parse as JSON arrays
     * holding one object. Title, content and tag2url reappear in the subscription message asserted
     * below.
     */
    static final String SUBSCRIBE = "[{templateID: 'tpl1', scene: 1000, reserved: 'r1', req_tomcat: 'http://127.0.0.1/send',"
            + " title: 'Fesco', content: 'hello', tag2url: 'http://fesco/page'}]";
    static final String PAY = "[{partnerid: 'p1', prepayid: 'wx201', noncestr: 'n1', timestamp: '1700000000', sign: 'sg', package: 'Sign=WXPay'}]";

    CordovaPlugin plugin;

    @Before
    public void setUp() throws Exception {
        // The waiting callback is static and loading the plugin does not clear it, so it is reset
        // here so no earlier test's call counts as waiting.
        Wechat.lstCallbackContext = null;
        installWeChat();
        plugin = loadPlugin();
    }

    /**
     * Asserting true checks that the plugin recognised the action before a test goes on.
     */
    JsCallback call(String action, String args) throws Exception {
        JsCallback js = new JsCallback();
        assertTrue(plugin.execute(action, new JSONArray(args), js));
        return js;
    }

    static SendAuth.Resp login(String code, int errCode) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = code;
        resp.state = "s1";
        resp.country = "CN";
        resp.lang = "zh_CN";
        resp.errCode = errCode;
        return resp;
    }

    static JSONObject success(JsCallback js) throws Exception {
        // Waits up to ten seconds. On timeout result is null, and getStatus then throws, failing
        // the test.
        PluginResult result = js.results.poll(10, TimeUnit.SECONDS);
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        return new JSONObject(result.getMessage());
    }

    /**
     * Each call removes the returned intent from the recorded starts and returns null when none is
     * left.
     */
    static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void loginAnswerReachesJs() throws Exception {
        JsCallback js = call("auth", "['snsapi_userinfo', 's1']");
        // The auth request must start an activity in WeChat's package.
        assertEquals("com.tencent.mm", nextStarted().getComponent().getPackageName());

        answer(WXEntryActivity.class, bundle(login("c1", 0)));
        // The whole string is compared, so the key order code, state, country, lang is part of
        // what is checked.
        assertEquals("{\"code\":\"c1\",\"state\":\"s1\",\"country\":\"CN\",\"lang\":\"zh_CN\"}", success(js).toString());
    }

    @Test
    public void subscriptionAnswerSendsMessageToJs() throws Exception {
        JsCallback js = call("subscribeMessage", SUBSCRIBE);
        Bundle extras = new Bundle();
        extras.putString("_wxappextendobject_extInfo",
                "weixin://x?openid=o1&template_id=tpl1&action=confirm&scene=1000&reserved=r1&wx_internal_resptype=subscribemessage");
        // The same extras in a plain intent, not built by wechatIntent, must deliver nothing
        // within a second. The identical extras sent through answer next must deliver a result.
        Robolectric.buildActivity(WXEntryActivity.class, new Intent().putExtras(extras)).setup();
        assertNull("not from WeChat", js.results.poll(1, TimeUnit.SECONDS));
        answer(WXEntryActivity.class, extras);

        PluginResult result = js.results.poll(10, TimeUnit.SECONDS);
        // The subscription result keeps the callback open.
        assertTrue(result.getKeepCallback());
        // The message combines the answer's openid, template and scene with the title, content and
        // tag2url stored by the subscribeMessage call. JSONObject escapes the slashes in the url.
        assertEquals("{\"touser\":\"o1\",\"template_id\":\"tpl1\",\"url\":\"http:\\/\\/fesco\\/page\",\"scene\":\"1000\","
                + "\"title\":\"Fesco\",\"data\":{\"content\":{\"value\":\"hello\",\"color\":\"#000\"}}}", result.getMessage());
    }

    @Test
    public void otherSubscriptionAnswersGoToTheSdk() throws Exception {
        call("subscribeMessage", SUBSCRIBE);
        // Each query differs from the stored subscription in one way: another template, an empty
        // openid, no openid, or no scene. None may count as the subscription answer, so the login
        // answer in the same bundle must still reach JS.
        String[] answers = {"openid=o1&template_id=other&action=confirm&scene=1000", "openid=&template_id=tpl1&action=confirm&scene=1000",
                "template_id=tpl1&action=confirm&scene=1000", "openid=o1&template_id=tpl1&action=confirm"};
        for (String query : answers) {
            // A new auth call each round, because the previous callback finished with its success
            // result.
            JsCallback js = call("auth", "['snsapi_userinfo', 's1']");
            Bundle extras = bundle(login("c1", 0));
            extras.putString("_wxobject_message_ext", "weixin://x?" + query + "&wx_internal_resptype=subscribemessage");
            answer(WXEntryActivity.class, extras);
            assertEquals(query, "c1", success(js).getString("code"));
        }
    }

    @Test
    public void paymentAnswerReachesJs() throws Exception {
        JsCallback js = call("pay", PAY);
        // The pay request opens the pay entry class named in installWeChat's metadata.
        assertEquals("com.tencent.mm.plugin.wallet_index.ui.OrderHandlerUI", nextStarted().getComponent().getClassName());

        PayResp resp = new PayResp();
        resp.errCode = 0;
        resp.transaction = "t1";
        resp.openId = "o1";
        answer(WXPayEntryActivity.class, bundle(resp));
        // poll() does not wait, so the result must already be queued when answer returns.
        PluginResult result = js.results.poll();
        assertTrue(result.getKeepCallback());
        assertEquals("{\"errCode\":0,\"transaction\":\"t1\",\"openId\":\"o1\"}", result.getMessage());
    }

    @Test
    public void failuresReachJsAsErrors() throws Exception {
        // Codes and expected texts are paired by index. -99 checks a code outside the other five.
        int[] codes = {-2, -4, -3, -5, -1, -99};
        String[] messages = {"用户点击取消并返回", "授权失败", "发送失败", "微信不支持", "普通错误", "未知错误"};
        for (int i = 0; i < codes.length; i++) {
            JsCallback js = call("auth", "['snsapi_userinfo', 's1']");
            answer(WXEntryActivity.class, bundle(login(null, codes[i])));
            PluginResult result = js.results.poll();
            assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
            assertEquals(messages[i], result.getStrMessage());
        }

        // With WeChat removed, sendReq fails, and execute reports the error before returning, so
        // poll() finds it without waiting.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage("com.tencent.mm");
        JsCallback js = call("pay", PAY);
        assertEquals(PluginResult.Status.ERROR.ordinal(), js.results.poll().getStatus());
        // An unknown action returns false.
        assertFalse(plugin.execute("share", new JSONArray(), js));
    }

    @Test
    public void answerWithNoWaitingCallReturnsToTheApp() throws Exception {
        // setUp left no call waiting, so the answer must send the user back to the app's package
        // in a new task.
        answer(WXEntryActivity.class, bundle(login("c1", 0)));
        Intent intent = nextStarted();
        assertEquals("com.lanraro.fesco", intent.getPackage());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void wechatRequestClosesTheEntry() throws Exception {
        Bundle request = new Bundle();
        // A LaunchFromWX request comes from WeChat rather than answering a call, and the entry
        // must finish.
        new LaunchFromWX.Req().toBundle(request);
        assertTrue(answer(WXEntryActivity.class, request).get().isFinishing());
    }

    @Test
    public void secondAnswerReachesOpenEntry() throws Exception {
        call("auth", "['snsapi_userinfo', 's1']");
        // The controller keeps this entry open, so the second answer arrives through newIntent
        // instead of a new activity.
        ActivityController<WXEntryActivity> entry = answer(WXEntryActivity.class, bundle(login("c1", 0)));

        JsCallback js = call("auth", "['snsapi_userinfo', 's1']");
        entry.newIntent(wechatIntent(WXEntryActivity.class, bundle(login("c2", 0))));
        assertEquals("c2", success(js).getString("code"));
    }

    @Test
    public void serverPostsReturnJsonOrGoBackToTheApp() throws Exception {
        // An entry built without a WeChat intent, used only to call the HTTP methods.
        EntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        MockWebServer server = new MockWebServer();
        // The four responses are used in order: getHttp succeeds, getHttp gets 500, getHttp2 gets
        // errcode 0, getHttp2 gets a non-zero errcode.
        server.enqueue(new MockResponse().setBody("{\"errcode\":0,\"msgid\":7}"));
        server.enqueue(new MockResponse().setResponseCode(500));
        server.enqueue(new MockResponse().setBody("{\"errcode\":0}"));
        server.enqueue(new MockResponse().setBody("{\"errcode\":40001}"));
        server.start();
        String url = server.url("/send").toString();
        JSONObject message = new JSONObject("{\"touser\":\"o1\"}");

        assertEquals(7, entry.getHttp(url, message).getInt("msgid"));
        RecordedRequest request = server.takeRequest();
        assertEquals("POST", request.getMethod());
        assertEquals("{\"touser\":\"o1\"}", request.getBody().readUtf8());
        JSONObject failed = entry.getHttp(url, message);
        // A failed post becomes a JSON object with errcode -1 and a message ending in the HTTP
        // status, 500 here.
        assertEquals(-1, failed.getInt("errcode"));
        assertEquals("服务器错,500", failed.getString("errmsg"));
        server.takeRequest();

        // Empties the recorded starts, so the assertNull below concerns only getHttp2.
        nextStarted();
        entry.getHttp2(url, message);
        String body = server.takeRequest().getBody().readUtf8();
        // getHttp2 sends "BASE64;" followed by the unwrapped Base64 of the JSON text.
        assertEquals("BASE64;" + Base64.encodeToString("{\"touser\":\"o1\"}".getBytes("UTF-8"), Base64.NO_WRAP), body);
        // errcode 0 starts nothing, while the non-zero errcode that follows sends the user back to
        // the app.
        assertNull(nextStarted());
        entry.getHttp2(url, message);
        assertEquals("com.lanraro.fesco", nextStarted().getPackage());
        server.shutdown();
    }
}
