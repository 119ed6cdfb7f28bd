/*
 * Shared Robolectric helpers plus one walkthrough test. loadPlugin builds the plugin from
 * config.xml, installWeChat registers a WeChat package that passes the SDK's signature check, and
 * bundle, wechatIntent and answer turn an SDK response into the intent WeChat would send and start
 * an entry activity with it. login shows the required order: install WeChat, load the plugin, send
 * the request, then answer. wechatIntent reads Wechat.appId, so the plugin has to be loaded before
 * an answer is built.
 */
package com.lanraro.fesco.wxapi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.lang.reflect.Field;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import xu.li.cordova.wechat.Wechat;

/**
 * The example: Cordova loads the plugin, JavaScript asks for a WeChat login, and WeChat's answer
 * (played here through the SDK, since the WeChat app can't be had) reaches WXEntryActivity.
 * Its helpers play the hosts' part for the tests too.
 */
@RunWith(RobolectricTestRunner.class)
public class WechatExample {

    /** A JavaScript callback: prints and keeps what JS would receive. */
    public static class JsCallback extends CallbackContext {
        /**
         * Keeps every delivered result in arrival order, so tests can poll for them with or
         * without a timeout.
         */
        public final BlockingQueue<PluginResult> results = new LinkedBlockingQueue<>();

        public JsCallback() {
            // The callback id is "js" and the web view is null. The override below never passes
            // results on, so it never touches that null view.
            super("js", null);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            // finished is CallbackContext's own flag. Once a result without keepCallback arrives,
            // later results are dropped, so a call yields at most one final result.
            if (finished) {
                return;
            }
            // A result with keepCallback true leaves the callback open. The subscription and pay
            // tests check this flag.
            finished = !result.getKeepCallback();
            // getStatus returns an int, hence the comparison with the OK ordinal.
            System.out.println("JS receives " + (result.getStatus() == PluginResult.Status.OK.ordinal() ? "success " : "error ") + result.getMessage());
            results.add(result);
        }
    }

    /** Cordova's part: the plugin entry of res/xml/config.xml, initialized on an activity. */
    public static CordovaPlugin loadPlugin() throws Exception {
        // setup() takes the activity through create, start and resume, giving the parser a live
        // context to read res/xml/config.xml.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(activity);
        // Takes the first plugin entry, so the test app's config.xml must list this plugin first.
        PluginEntry entry = parser.getPluginEntries().get(0);
        // The class named in config.xml needs a public no-argument constructor.
        CordovaPlugin plugin = (CordovaPlugin) Class.forName(entry.pluginClass).newInstance();
        // privateInitialize ends by calling pluginInitialize. The web view is null, and the
        // preferences, including WECHATAPPID, come from config.xml.
        plugin.privateInitialize(entry.service, new CordovaInterfaceImpl(activity), null, parser.getPreferences());
        return plugin;
    }

    /** Android's part: a WeChat app, signed as the SDK checks, with its pay entry. */
    public static void installWeChat() throws Exception {
        // Reads the SDK's private expected-signature constant by reflection, so the fake package
        // can carry the very value the SDK compares against.
        Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        signature.setAccessible(true);
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = MMessageActV2.MM_ENTRY_PACKAGE_NAME;
        wechat.signatures = new Signature[] {new Signature((String) signature.get(null))};
        wechat.applicationInfo = new ApplicationInfo();
        wechat.applicationInfo.packageName = wechat.packageName;
        wechat.applicationInfo.metaData = new Bundle();
        // Names WeChat's pay entry class. paymentAnswerReachesJs checks that a pay request starts
        // this class.
        wechat.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.plugin.wallet_index.ui.OrderHandlerUI");
        // Installs into Robolectric's package manager, so SDK lookups of WeChat's package find it
        // until a test removes it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wechat);
    }

    /**
     * Serialises a response with the SDK's own toBundle, giving the extras an entry activity
     * receives.
     */
    public static Bundle bundle(BaseResp resp) {
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        return bundle;
    }

    /** WeChat's part: its answer, as WeChat sends it to the entry activity. */
    public static Intent wechatIntent(Class<? extends EntryActivity> entry, Bundle bundle) {
        Application app = RuntimeEnvironment.getApplication();
        // Clears earlier recorded starts, so the activity fetched at the end is the one that send
        // records.
        shadowOf(app).clearNextStartedActivities();
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = entry.getName();
        args.bundle = bundle;
        // The content names the current Wechat.appId, which stays null until loadPlugin has run.
        args.content = "weixin://sendresp?appid=" + Wechat.appId;
        // Under Robolectric the SDK's startActivity is recorded rather than performed, and the
        // recorded intent is fetched below.
        MMessageActV2.send(app, args);
        // The recorded intent gets the SDK's message-token extra before an entry activity is built
        // with it.
        return shadowOf(app).getNextStartedActivity().putExtra(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
    }

    /**
     * Returns the set-up controller, so a test can later deliver another intent to the same
     * activity.
     */
    public static <T extends EntryActivity> ActivityController<T> answer(Class<T> entry, Bundle bundle) {
        return Robolectric.buildActivity(entry, wechatIntent(entry, bundle)).setup();
    }

    @Test
    public void login() throws Exception {
        installWeChat();
        CordovaPlugin plugin = loadPlugin();
        // Scope and state go to the plugin as positional arguments 0 and 1.
        plugin.execute("auth", new JSONArray("[\"snsapi_userinfo\", \"fesco\"]"), new JsCallback());
        // Prints the intent the SDK started toward WeChat, which also removes it from the recorded
        // starts.
        System.out.println("WeChat is asked: " + shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // The answer carries the same state as the request, as WeChat echoes it back.
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "071AbCdE2xYz";
        resp.state = "fesco";
        resp.country = "CN";
        resp.lang = "zh_CN";
        // Delivering the answer to WXEntryActivity is what makes the JsCallback print the login
        // result.
        answer(WXEntryActivity.class, bundle(resp));
    }
}
