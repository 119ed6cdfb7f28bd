/*
 * Receives the intents WeChat sends back to the app and turns them into results for the Cordova
 * JavaScript side. onCreate first looks for a confirmed subscription in the extras' query string
 * and, when it finds one, builds the response itself and passes it to onResp. Otherwise it hands
 * the intent to the SDK, which calls onResp or onReq. onResp routes by error code and type: login
 * results go to auth, and subscribe confirms for the configured template go to req_svr_send_mess.
 * The static cordova field and Wechat.appId must be set before the activity starts, and failures
 * surface as toasts posted to the UI thread.
 */
package com.lanraro.fesco.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.SubscribeMessage;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Iterator;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

import wang.imchao.plugin.alipay.Base64;

import xu.li.cordova.wechat.Wechat;

public class EntryActivity extends Activity implements IWXAPIEventHandler {

	static final String TAG = "WechatEntry";

    /**
     * Must be assigned from outside before WeChat launches this activity, because onCreate and
     * onNewIntent dereference it with no null check; the toasts also use its activity as their
     * context.
     */
    public static CordovaInterface cordova = null;
    // IWXAPI 是第三方app和微信通信的openapi接口
    private IWXAPI api = null;

	/**
	 * Built on first use by getOkHttpClient and then reused for every later getHttp2 call on this
	 * instance.
	 */
	private OkHttpClient client = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // IWXAPI 是第三方app和微信通信的openapi接口
        api = WXAPIFactory.createWXAPI(EntryActivity.cordova.getActivity(), Wechat.appId);
        api.registerApp(Wechat.appId);

		try
		{
			Bundle extras = this.getIntent().getExtras();
			if(!(extras==null))
			{
				Log.i("",extras.toString());

				// Logs every extra as a key and value pair so the raw payload from WeChat can be
				// inspected.
				for (Iterator<String> setK=extras.keySet().iterator(); setK.hasNext();)
				{
					String ls_key = setK.next();
					Object ls_val = extras.get(ls_key);
					Log.i("","{key: "+ls_key+", value:"+ls_val+"}");
				}

				String wx_internal_resptype=null;
				String openid = null;
				String template_id=null;
				String action=null;
				String reserved=null;
				String scene=null;

				// The query string can come from either extra, and extInfo wins when both contain
				// a '?'.
				String wx_string = extras.getString("_wxappextendobject_extInfo");
				String wx_message_ext = extras.getString("_wxobject_message_ext");

				// 取'?'之后的查询串
				if(wx_string!=null&&wx_string.indexOf('?')>=0)
				{
					// For example, 'page?openid=o1&scene=1000' becomes 'openid=o1&scene=1000'.
					wx_string = wx_string.substring(wx_string.indexOf('?')+1);
				}
				else if(wx_message_ext!=null&&wx_message_ext.indexOf('?')>=0)
				{
					wx_string = wx_message_ext.substring(wx_message_ext.indexOf('?')+1);
				}

				if (wx_string != null && wx_string.length() > 0) {
					// Pairs are split on '&' and then on '='. A pair with no value, such as
					// 'scene=', is skipped. A repeated key keeps its last value, values are not
					// URL-decoded, and 'a=b=c' keeps only 'b'.
					String[] ls_pnvs = wx_string.split("&");
					for (int i1 = 0; i1 < ls_pnvs.length; i1++) {
						if (ls_pnvs[i1] == null || "".equals(ls_pnvs[i1]))
							continue;
						String[] ls_nvs = ls_pnvs[i1].split("=");
						if (ls_nvs.length < 2)
							continue;

						if ("wx_internal_resptype".equals(ls_nvs[0])) {
							wx_internal_resptype = ls_nvs[1];
						}

						if ("openid".equals(ls_nvs[0])) {
							openid = ls_nvs[1];
						}
						if ("template_id".equals(ls_nvs[0])) {
							template_id = ls_nvs[1];
						}
						if ("action".equals(ls_nvs[0])) {
							action = ls_nvs[1];
						}
						if ("reserved".equals(ls_nvs[0])) {
							reserved = ls_nvs[1];
						}
						if ("scene".equals(ls_nvs[0])) {
							scene = ls_nvs[1];
						}
					}
				}
				Log.i(EntryActivity.TAG,"准备处理模板消息1");
				// 与SDK的handleIntent一样，只认带微信token且checksum相符的意图
				Intent intent = this.getIntent();
				// lb_fromwx is true only when the token extra equals the message token value and
				// the checksum extra equals the SDK helper's result for the content, SDK version
				// and package extras. Any other intent falls through to handleIntent.
				boolean lb_fromwx = ConstantsAPI.Token.WX_TOKEN_VALUE_MSG.equals(intent.getStringExtra(ConstantsAPI.Token.WX_TOKEN_KEY))
						&& Arrays.equals(intent.getByteArrayExtra(ConstantsAPI.CHECK_SUM), com.tencent.mm.opensdk.channel.a.a.a(
								intent.getStringExtra(ConstantsAPI.CONTENT), intent.getIntExtra(ConstantsAPI.SDK_VERSION, 0), intent.getStringExtra(ConstantsAPI.APP_PACKAGE)));
				// The template comparison here is case-sensitive, while onResp uses
				// equalsIgnoreCase for the same check.
				if(lb_fromwx&&Wechat.ishare_templateID.equals(template_id)&&"subscribemessage".equals(wx_internal_resptype)&&"confirm".equals(action))
				{
					if(openid!=null&&openid.length()>0)
					{
						if(scene!=null&&scene.length()>0)
						{
							// Copied into final locals so the anonymous Runnable can capture them.
							final String final_openid = openid;
							final String final_scene = scene;
							final String final_reserved = reserved;

							Log.i(EntryActivity.TAG,"准备处理模板消息2");
							// The synthetic response is built and delivered on Cordova's thread
							// pool. onCreate then returns, so handleIntent is skipped for this
							// intent, and onResp later runs off the UI thread.
							cordova.getThreadPool().execute(new Runnable() {
								public void run() {
									Log.i(EntryActivity.TAG,"在EntryActivity.onCreate中,模拟调用onResp Start");
									SubscribeMessage.Resp subscribeResp = new SubscribeMessage.Resp();
									subscribeResp.errCode = BaseResp.ErrCode.ERR_OK;
									subscribeResp.openId = final_openid;
									subscribeResp.templateID = Wechat.ishare_templateID;
									// A non-numeric scene such as '10a' makes parseInt throw on
									// the pool thread, outside onCreate's try block.
									subscribeResp.scene = Integer.parseInt(final_scene);
									subscribeResp.action = "confirm";
									subscribeResp.reserved = final_reserved;

									EntryActivity.this.onResp(subscribeResp);
								}
							});

							return;
						}
					}
				}
			}

			try{
				// Every intent not taken by the shortcut above, including one with no extras, goes
				// to the SDK, which dispatches it to onReq or onResp.
				api.handleIntent(this.getIntent(), this);
			}
			catch(Exception e)
			{
				Log.i("",e.getMessage());
			}
		}
		catch (Exception e)
		{
			Log.w("", e);
		}

    }

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// setIntent comes first so that handleIntent below reads the new intent through getIntent.
		// The extras parsing done in onCreate is not repeated here.
		setIntent(intent);
		api = WXAPIFactory.createWXAPI(EntryActivity.cordova.getActivity(), Wechat.appId);
		api.registerApp(Wechat.appId);
		api.handleIntent(this.getIntent(), this);
	}

	public OkHttpClient getOkHttpClient() throws Exception
	{
		// Builds a default client on the first call and returns that same instance afterwards.
		if(client==null) {
			client = new OkHttpClient.Builder()
					.build();
		}
		return  client;
	}

	public void req_svr_send_mess(String lurl_reqtomcat,String ls_tagopenid,String ls_template,String ls_scene,String ls_title,String ls_content,String ls_tagurl)
    {
		try {
			Log.i(TAG, "进入req_svr_send_mess请求tomcat服务器发指令");
			// Builds {touser, template_id, url, scene, title, data:{content:{value, color}}}, with
			// scene kept as the string passed in.
			JSONObject jo = new JSONObject();
			jo.put("touser", ls_tagopenid);
			jo.put("template_id", ls_template);
			jo.put("url", ls_tagurl);
			jo.put("scene",ls_scene);
			jo.put("title",ls_title);
			JSONObject joc = new JSONObject();
			joc.put("value", ls_content);
			joc.put("color", "#000");
			JSONObject jod = new JSONObject();
			jod.put("content", joc);
			jo.put("data", jod);

			Log.i("消息订阅推送Req", "param-->" + jo.toString() + ",url->" + lurl_reqtomcat);
			{
				int li_1_2_3native_4js = 4; //1: java直接走，前两步在app，后发req_tomcat在服务器 2:java直接走，第一步在app，后发require在服务器 3：java直接走，全在服务器 4:java走app后发，js直接走require在服务器
				// Mode 4 hands the JSON to JavaScript through the current Cordova callback.
				// setKeepCallback leaves that callback open for later results.
				if (li_1_2_3native_4js == 4) {
					{
						PluginResult result = new PluginResult(PluginResult.Status.OK, jo);
						result.setKeepCallback(true);
						Wechat.getCurrentCallbackContext().sendPluginResult(result); //向JS发送
					}
				} else if (li_1_2_3native_4js == 3) {
					getHttp2(lurl_reqtomcat, jo);
				} else if (li_1_2_3native_4js == 2) {
					getHttp2(lurl_reqtomcat, jo);
				} else {
					final JSONObject jdata = getHttp(lurl_reqtomcat, jo);
					Log.e("wechat mes subscribe", jdata.toString());
					int li_errcode = -1;
					if (jdata.has("errcode"))
						li_errcode = jdata.getInt("errcode");

					if (li_errcode != 0) {
						Wechat.lst_cordova.getActivity().runOnUiThread(new Runnable() {
							public void run() {
								try {
									Toast.makeText(cordova.getActivity(), "wechat message subscribe error " + (jdata.has("errmsg") ? jdata.getString("errmsg") : "-1"), Toast.LENGTH_LONG).show();
								} catch (Exception e) {

								}
							}
						});
					}
				}
			}
		}
		catch (Exception ex)
		{
			// Any failure while building or delivering the JSON, including one from the callback
			// context, ends in a log entry and a generic toast on the UI thread.
			Log.e("wechat mes subscribe","执行消息推送时异常",ex);
			Wechat.lst_cordova.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					try {
						Toast.makeText(cordova.getActivity(), "wechat message subscribe exception " , Toast.LENGTH_LONG).show();
					} catch (Exception e) {

					}
				}
			});
		}
    }

	/**
	 * Posts the JSON to ls_url as the text 'BASE64;' followed by the Base64 encoding of its UTF-8
	 * bytes, with no media type. An errcode of 0 in the reply returns quietly, and every other
	 * outcome is logged and toasted.
	 */
	public void getHttp2(String ls_url, JSONObject postdata) {
		try
		{
			OkHttpClient client = this.getOkHttpClient();

			String ls_postXML = postdata.toString();
			Log.i(EntryActivity.TAG,"传tomcat请求向指定openid发微信一次性消息: " + ls_postXML);

			RequestBody body = RequestBody.create(null, "BASE64;"+Base64.encode(ls_postXML.getBytes("UTF-8")));

			Request request = new Request.Builder()
					.url(ls_url)
					.post(body)
					.build();

			int li_0sync_1async = 0;
			if(li_0sync_1async==1)
			{
				client.newCall(request).enqueue(new Callback() {
					@Override
					public void onFailure(Call call, IOException e) {
						Log.e(TAG,"向服务端发送指令(指令为:向微信openid发消息)错"+e.getMessage(),e);
						Wechat.promptText(Wechat.lstCallbackContext, "向服务端发送指令(指令为:向微信openid发消息)错,"+e.getMessage());
					}

					@Override
					public void onResponse(Call call, Response response) throws IOException {
						String str;
						try {
							BufferedReader reader = new BufferedReader(new InputStreamReader(response.body().byteStream(), "UTF-8"));
							StringBuilder sb = new StringBuilder();

							while ((str = reader.readLine()) != null) {
								sb.append(str);
							}

							reader.close();
							str = sb.toString();

							JSONObject jdata = new JSONObject(str);
							int li_errcode = -1;
							if (jdata.has("errcode"))
								li_errcode = jdata.getInt("errcode");

							if (li_errcode == 0)
								return;

							final String ls_mess = "向服务端发送指令(指令为:向微信openid发消息)返回错:" + str;
							Log.i(EntryActivity.TAG, ls_mess);

							Wechat.lst_cordova.getActivity().runOnUiThread(new Runnable() {
								public void run() {
									try {
										Toast.makeText(EntryActivity.cordova.getActivity(), ls_mess, Toast.LENGTH_LONG).show();
									} catch (Exception e) {

									}
								}
							});
						} catch (Exception e) {
							e.printStackTrace();
							final String ls_mess = "向服务端发送指令(指令为:向微信openid发消息)接收处理服务器返回错," + e.getMessage();

							Log.e(EntryActivity.TAG, ls_mess, e);

							Wechat.lst_cordova.getActivity().runOnUiThread(new Runnable() {
								public void run() {
									try {
										Toast.makeText(EntryActivity.cordova.getActivity(), ls_mess, Toast.LENGTH_LONG).show();
									} catch (Exception e) {

									}
								}
							});
							return;
						}
						try
						{
						    EntryActivity.this.startMainActivity();
						}
						catch (Exception e)
						{

						}
					}
				});
			}
			else
            {
            	// execute blocks the calling thread until the reply arrives, so callers need to be
            	// off the main thread.
            	Response response = client.newCall(request).execute();
            	if(!response.isSuccessful()){

					Log.i(EntryActivity.TAG,"向服务端发送指令(指令为:向微信openid发消息)返回错:response.is not Successful");

					Wechat.lst_cordova.getActivity().runOnUiThread(new Runnable() {
						public void run() {
							try {
								Toast.makeText(EntryActivity.cordova.getActivity(), "向服务端发送指令(指令为:向微信openid发消息)返回错:response.is not Successful", Toast.LENGTH_LONG).show();
							} catch (Exception e) {

							}
						}
					});
        			return;
        		}
            	String str = response.body().string();

            	// A body that is not a JSON object throws JSONException into the outer catch,
            	// which toasts the message and returns.
            	JSONObject jdata = new JSONObject(str);

            	int li_errcode = -1;
            	// A reply without errcode counts as a failure with -1.
            	if(jdata.has("errcode"))
            		li_errcode = jdata.getInt("errcode");

            	if(li_errcode==0)
            		return;

            	final String ls_mess = "向服务端发送指令(指令为:向微信openid发消息)返回错:" + str;
            	Log.i(EntryActivity.TAG,ls_mess);


            	Wechat.lst_cordova.getActivity().runOnUiThread(new Runnable() {
					public void run() {
						try {
							Toast.makeText(EntryActivity.cordova.getActivity(), ls_mess, Toast.LENGTH_LONG).show();
						} catch (Exception e) {

						}
					}
				});
            }

		} catch (Exception e) {
			e.printStackTrace();
			final String ls_mess = "向服务端发送指令(指令为:向微信openid发消息)错," + e.getMessage();
			Log.e(EntryActivity.TAG,ls_mess,e);

			Wechat.lst_cordova.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					try
					{
						Toast.makeText(cordova.getActivity(), ls_mess, Toast.LENGTH_LONG).show();
					}
					catch (Exception  e)
					{

					}
				}
			});
			return ;
		}
		try
		{
			// Control reaches this only after a parsed reply with a missing or non-zero errcode.
			// An errcode of 0, an unsuccessful status and an exception all return earlier.
			startMainActivity();
		}
		catch (Exception e)
		{

		}
	}

    /**
     * Sends the JSON as a UTF-8 application/json POST and returns the parsed reply. It never
     * returns null: each failure yields {errcode:-1, errmsg:reason} with a short reason picked by
     * the catch that fired.
     */
    public JSONObject getHttp(final String ls_url,JSONObject postdata)
    {
    	String ls_mess;
    	HttpURLConnection httpURLConnection = null;
    	try
    	{
    		byte[] data = postdata.toString().getBytes("UTF-8");

	        URL url = new URL(ls_url);
	        httpURLConnection = (HttpURLConnection)url.openConnection();
	        // Only the connect timeout is set here, at 3000 ms.
	        httpURLConnection.setConnectTimeout(3000); // 连接超时
	        httpURLConnection.setDoInput(true); // 打开输入流，以便从服务器获取数据
	        httpURLConnection.setDoOutput(true); // 打开输出流，以便向服务器提交数据
	        httpURLConnection.setRequestMethod("POST");
	        httpURLConnection.setUseCaches(false); // Post方式不能使用缓存
	        httpURLConnection.setRequestProperty("Content-Type", "application/json");
	        httpURLConnection.setRequestProperty("Content-Length", String.valueOf(data.length));

	        OutputStream outputStream = httpURLConnection.getOutputStream();
	        outputStream.write(data); // 向RequestBody中写数据

	        int response = httpURLConnection.getResponseCode(); // 获得服务器的响应码
	        // Any other status, for example 500, becomes the errmsg '服务器错,500'.
	        if(response == HttpURLConnection.HTTP_OK)
	        {
				BufferedReader reader = new BufferedReader(
				new InputStreamReader(httpURLConnection.getInputStream(), "UTF-8"));
		        StringBuffer sb = new StringBuffer("");
		        String  lines;

				while ((lines = reader.readLine()) != null)
				{
					// Each line is URL-decoded before the lines are joined without separators. A
					// '+' in the reply turns into a space, and a stray '%' throws
					// IllegalArgumentException, which the generic catch reports as '未知错'.
					lines = URLDecoder.decode(lines, "utf-8");
					sb.append(lines);
				}
				System.out.println(sb);
				reader.close();

				return new JSONObject(sb.toString());
	        }
        	ls_mess = "服务器错," + response;
    	}
    	catch (MalformedURLException e) {
            e.printStackTrace();
            ls_mess = "未知URL错";
            Log.e("消息订阅推送Ret",e.getMessage(),e);

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            ls_mess = "字符集转换错";
            Log.e("消息订阅推送Ret",e.getMessage(),e);

        } catch (IOException e) {
            e.printStackTrace();
            ls_mess = "io错";
            Log.e("消息订阅推送Ret",e.getMessage(),e);

        } catch (JSONException e) {
            e.printStackTrace();
            ls_mess = "结果转json错";
            Log.e("结果转json错",e.getMessage(),e);

        } catch (Exception e) {
            e.printStackTrace();
            ls_mess = "未知错";
            Log.e("访问服务器错",e.getMessage(),e);

        } finally {
            // Runs on every path, including after the success return has built its JSON.
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
        }

        JSONObject jo =new JSONObject();
        try {
	        jo.put("errcode", -1);
	        jo.put("errmsg", ls_mess);
        } catch (Exception e) {
        }
        return jo;
    }

    /**
     * With no current callback context, it only relaunches the app and finishes. Otherwise it
     * reports according to errCode and finishes after every branch.
     */
    @Override
    public void onResp(BaseResp resp) {
        Log.d("Cordova.Plugin.Wechat", "进入onResp函数" + resp.toString());

        CallbackContext ctx = Wechat.getCurrentCallbackContext();
        if (ctx == null) {
            startMainActivity();
            finish();
        } else {
            final String ls_mess;

            switch (resp.errCode) {
                case BaseResp.ErrCode.ERR_OK:
                    switch (resp.getType()) {
                        case ConstantsAPI.COMMAND_SENDAUTH: // 授权登录
                            this.auth(resp);
                            break;
                        case ConstantsAPI.COMMAND_SUBSCRIBE_MESSAGE: // 订阅消息
							SubscribeMessage.Resp subs = (SubscribeMessage.Resp) resp;
							// Subscribe confirms for any other template are dropped without
							// sending anything to ctx.
							if(subs.templateID!=null&&subs.templateID.equalsIgnoreCase(Wechat.ishare_templateID)) {

								Wechat jump_source_helper=null;
								if (jump_source_helper != null) {
									jump_source_helper.req_app_to_wx();
								}

								// The int scene becomes a string by concatenation, so 1000 is sent
								// as '1000'.
								req_svr_send_mess(Wechat.ishare_req_tomcat,subs.openId,Wechat.ishare_templateID,subs.scene+"",Wechat.ishare_title,Wechat.ishare_content,Wechat.ishare_tag2url);
							}
							break;
						default:

							// Other successful responses reach JS as {errCode, errStr,
							// transaction, openId}. If a put throws, an empty object is sent
							// instead.
							JSONObject injson = new JSONObject();
							try {
								injson.put("errCode",resp.errCode);
								injson.put("errStr",resp.errStr);
								injson.put("transaction",resp.transaction);
								injson.put("openId",resp.openId);
							} catch (Exception e) {
								injson = new JSONObject();
							}

							{
								{
									PluginResult result = new PluginResult(PluginResult.Status.OK, injson);
									result.setKeepCallback(true);
									ctx.sendPluginResult(result); //向JS发送
								}
							}
                            break;
                    }

                    break;
                // Each failure code maps to a fixed message passed to ctx.error, and codes not
                // listed fall to '未知错误'.
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                    ls_mess = "用户点击取消并返回";
                    ctx.error(ls_mess);
                    break;
                case BaseResp.ErrCode.ERR_AUTH_DENIED:
                    ls_mess = "授权失败";
                    ctx.error(ls_mess);
                    break;
                case BaseResp.ErrCode.ERR_SENT_FAILED:
                    ls_mess = "发送失败";
                    ctx.error(ls_mess);
                    break;
                case BaseResp.ErrCode.ERR_UNSUPPORT:
                    ls_mess = "微信不支持";
                    ctx.error(ls_mess);
                    break;
                case BaseResp.ErrCode.ERR_COMM:
                    ls_mess = "普通错误";
                    ctx.error(ls_mess);
                    break;
                default:
                    ls_mess = "未知错误";
                    ctx.error(ls_mess);
                    break;
            }

            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        // Requests that WeChat starts are not handled; the activity simply closes.
        finish();
    }

    protected void startMainActivity()
	{
		final Intent intent = new Intent();
		// The intent carries only the package name and NEW_TASK, and NEW_TASK is required when
		// starting from the application context.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		intent.setPackage(getApplicationContext().getPackageName());
		getApplicationContext().startActivity(intent);
	}

    protected void auth(BaseResp resp)
	{
	    // The cast relies on onResp calling this only for COMMAND_SENDAUTH.
	    SendAuth.Resp res = (SendAuth.Resp) resp;
        Log.d("Cordova.Plugin.Wechat", res.toString());

        CallbackContext ctx = Wechat.getCurrentCallbackContext();
        if (ctx != null) {
        	JSONObject response = new JSONObject();
        	// If a put throws, that field and the ones after it are missing, but success is still
        	// sent with what was added.
        	try {
        		response.put("code", res.code);
        		response.put("state", res.state);
        		response.put("country", res.country);
        		response.put("lang", res.lang);
        	} catch (JSONException e) {
        		Log.e("Cordova.Plugin.Wechat", e.getMessage());
        	}
        	ctx.success(response);
        }
    }


}
