/*
 * Bridges Cordova JavaScript calls to the WeChat Open SDK. pluginInitialize reads the app id from
 * the preferences, shares the Cordova interface through static fields and registers an IWXAPI
 * under that id. execute turns an "auth", "subscribeMessage" or "pay" action into the matching SDK
 * request and sends it. The answer arrives outside this class, so execute parks the caller's
 * CallbackContext in a static field that getCurrentCallbackContext returns, and a newer call
 * replaces an older waiting one. pluginInitialize must run before execute or req_app_to_wx,
 * because api stays null until then.
 */
package xu.li.cordova.wechat;

import com.lanraro.fesco.wxapi.EntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbiz.SubscribeMessage;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Wechat extends CordovaPlugin {

    /**
     * Set once in pluginInitialize. It is empty when the WECHATAPPID preference is missing, and it
     * is also copied into every PayReq.
     */
    public static String appId = null;
    public static CordovaInterface lst_cordova = null;
    // 正在等待微信应答的JS调用
    public static CallbackContext lstCallbackContext = null;

    // 一次性订阅消息的参数
    public static String ishare_templateID = "";
    public static String ishare_req_tomcat = "";
    public static String ishare_title = "";
    public static String ishare_content = "";
    public static String ishare_tag2url = "";

    /**
     * Created and registered in pluginInitialize; execute and req_app_to_wx dereference it without
     * a null check.
     */
    private IWXAPI api = null;

    @Override
    protected void pluginInitialize() {
        appId = preferences.getString("WECHATAPPID", "");
        lst_cordova = cordova;
        // Hands the same Cordova interface to EntryActivity through its static field, as it is
        // stored in lst_cordova above.
        EntryActivity.cordova = cordova;

        api = WXAPIFactory.createWXAPI(cordova.getActivity(), appId);
        api.registerApp(appId);
    }

    public static CallbackContext getCurrentCallbackContext() {
        return lstCallbackContext;
    }

    /**
     * Every failure of this class reaches JS through this method as an error result; a null
     * callback is skipped instead of throwing.
     */
    public static void promptText(CallbackContext callbackContext, String text) {
        if (callbackContext != null) {
            callbackContext.error(text);
        }
    }

    public void req_app_to_wx() {
        api.openWXApp();
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        BaseReq req;
        // Each branch reads its arguments with getString, getJSONObject or getInt, which throw
        // JSONException on a missing value; that exception leaves execute before any callback is
        // stored or request sent.
        if ("auth".equals(action)) {
            SendAuth.Req auth = new SendAuth.Req();
            auth.scope = args.getString(0);
            auth.state = args.getString(1);
            req = auth;
        } else if ("subscribeMessage".equals(action)) {
            JSONObject params = args.getJSONObject(0);
            // optString yields an empty string for an absent key, so these five fields may be
            // empty, while a missing "scene" throws below. The fields stay set until the next
            // subscribeMessage call.
            ishare_templateID = params.optString("templateID");
            ishare_req_tomcat = params.optString("req_tomcat");
            ishare_title = params.optString("title");
            ishare_content = params.optString("content");
            ishare_tag2url = params.optString("tag2url");

            SubscribeMessage.Req subscribe = new SubscribeMessage.Req();
            subscribe.templateID = ishare_templateID;
            subscribe.scene = params.getInt("scene");
            subscribe.reserved = params.optString("reserved");
            req = subscribe;
        } else if ("pay".equals(action)) {
            JSONObject params = args.getJSONObject(0);
            PayReq pay = new PayReq();
            // The app id always comes from the registered preference and never from the JS
            // parameters.
            pay.appId = appId;
            pay.partnerId = params.getString("partnerid");
            pay.prepayId = params.getString("prepayid");
            pay.nonceStr = params.getString("noncestr");
            pay.timeStamp = params.getString("timestamp");
            pay.sign = params.getString("sign");
            pay.packageValue = params.getString("package");
            req = pay;
        } else {
            // Returning false tells Cordova the action is unknown; no callback is stored and
            // nothing is sent.
            return false;
        }

        // The callback is stored before sending and stays stored even if sendReq fails.
        lstCallbackContext = callbackContext;
        // When the SDK refuses the request, JS gets the error text at once, yet execute still
        // returns true because the action was recognised.
        if (!api.sendReq(req)) {
            promptText(callbackContext, "发送请求到微信失败");
        }
        return true;
    }
}
