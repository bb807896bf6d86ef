package thai.lava009.casino10;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.appsflyer.AppsFlyerLib;
import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.mingle.widget.LoadingView;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import thai.lava009.casino10.serfwer.Installation;
import thai.lava009.casino10.serfwer.BindAccountInfo;

public class MainActivity extends AppCompatActivity {
    public String uuid = "0";
    // Open flag returned by the server ("1" shows the web page)
    public static volatile String openState;
    // Page URL returned by the server
    public static volatile String jumpUrl;
    // Back end's address: the system property casino10.server, which runs and tests point at this machine
    public static String server = System.getProperty("casino10.server", "http://203.0.113.10:9080");

    public WebView webView;
    public ImageView imageView;
    public LoadingView loadingView;

    // Decides again once a back-end answer is in, as onCreate's tianzhuan runs before they come
    private final Runnable tianzhuanLater = new Runnable() {
        @Override
        public void run() {
            if (!isDestroyed() && imageView.getVisibility() == View.VISIBLE) tianzhuan();
        }
    };

    private WebViewClient webViewClient = new WebViewClient(){
        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setMessage("ssl error");
            builder.setPositiveButton("continue", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handler.proceed();
                }
            });
            builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handler.cancel();
                }
            });
            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK){
                        handler.cancel();
                        dialog.dismiss();
                        return true;
                    }
                    return false;
                }
            });
            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
        @Override
        public void onPageFinished(WebView view, String url) {
            Log.i("sdfasdasdwf", "dfwrfs123asdasdadfsdf: ");
        }
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.e("main",url);
            if (url.endsWith(".apk") || url.contains(".apk?")) {
                String dialog_show_time = System.currentTimeMillis()+"";
                Map<String, Object> eventValue = new HashMap<String, Object>();
                eventValue.put("dialog_show_time", dialog_show_time);
                AppsFlyerLib.getInstance().trackEvent(getApplicationContext(),"af_lava_downLoad", eventValue);
                Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(it);
            }
            if (url.contains("m.casino.example/login?id=")) {
                String dialog_show_time = System.currentTimeMillis()+"";
                Map<String, Object> eventValue = new HashMap<String, Object>();
                eventValue.put("dialog_show_time", dialog_show_time);
                AppsFlyerLib.getInstance().trackEvent(getApplicationContext(),"af_lava_LoginView", eventValue);
                Log.e("main520","yes");
            }
            if (url.endsWith("dashboard")) {
                String dialog_show_time = System.currentTimeMillis()+"";
                Map<String, Object> eventValue = new HashMap<String, Object>();
                eventValue.put("dialog_show_time", dialog_show_time);
                AppsFlyerLib.getInstance().trackEvent(getApplicationContext(),"af_lava_MianView", eventValue);
                Log.e("main520","yes");
            }
            if (url.contains("game.example/?token=")) {
                String dialog_show_time = System.currentTimeMillis()+"";
                Map<String, Object> eventValue = new HashMap<String, Object>();
                eventValue.put("dialog_show_time", dialog_show_time);
                AppsFlyerLib.getInstance().trackEvent(getApplicationContext(),"af_lava_GameView", eventValue);
                Log.e("main520","yes");
            }

            if (url.startsWith("http") || url.startsWith("https")) {
                view.loadUrl(url);
                return false;
            } else {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                } catch (Exception e) {

                }
                return true;
            }
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fetchJumpUrl();
        fetchOpenState();
        uuid = Installation.id(getApplicationContext());
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_main);
        FacebookSdk.setIsDebugEnabled(true);

        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
        initdata();
    }


    public void initdata() {
        initView();
        youkeToServer();
    }

    public void initView(){
        BindAccountInfo bindAccountInfo = new BindAccountInfo();
        bindAccountInfo.setAccount("azzgafafafexczx");
        System.out.println(bindAccountInfo.getAccount());

        System.out.println("biasdasdasfdsfrhdfdasdasdn");
        System.out.println("asasdasretrettrthhdaddzc");

        bindAccountInfo.setId("52asdsgdgsewsdsgsdgdgsasdasd0");
        System.out.println(bindAccountInfo.getId());



        webView = findViewById(R.id.wv);
        WebSettings setting = webView.getSettings();

        setting.setJavaScriptEnabled(true);
        webView.setVerticalScrollbarOverlay(true);

        imageView = findViewById(R.id.bg);
        loadingView = findViewById(R.id.loadView);
        webView = findViewById(R.id.wv);

        webView.setVerticalScrollbarOverlay(true);
        settings(webView);
        tianzhuan();
    }

    private void settings(WebView webView) {
        WebSettings setting = webView.getSettings();
        setting.setJavaScriptEnabled(true);

        System.out.println("nanzuoasafsdrdsghdfdsffsdasddasdxczc");
        setting.setSupportZoom(true);

        System.out.println("anasdasdanqwtqwrhrtjgfqweqwzuosdasdxczc");

        setting.setBuiltInZoomControls(false);
        setting.setSavePassword(false);
        setting.setCacheMode(WebSettings.LOAD_DEFAULT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setting.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        setting.setTextZoom(100);

        System.out.println("shwqwewqeaingqweqwrwqrwqasdodxczc");
        setting.setDatabaseEnabled(true);

        System.out.println("shwqwewqeaingdwanaczc");
        setting.setAppCacheEnabled(true);

        System.out.println("shwqwewqeaingdwaasdxczc");
        setting.setLoadsImagesAutomatically(true);

        System.out.println("shwqwewqeaingdwasdxnanoczc");

        setting.setSupportMultipleWindows(false);

        System.out.println("shwqwewqeaingdwasdasdxczc");
        setting.setBlockNetworkImage(false);

        System.out.println("shwqwewqeaingdwasasuozc");

        setting.setAllowFileAccess(true);

        System.out.println("shwqwewqeaingdwanzuo");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            setting.setAllowFileAccessFromFileURLs(false);
            setting.setAllowUniversalAccessFromFileURLs(false);
        }

        setting.setJavaScriptCanOpenWindowsAutomatically(true);

        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
            setting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        }else {
            setting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        }

        setting.setLoadWithOverviewMode(false);

        System.out.println("shwqwewqeaingdwdxczc");

        System.out.println("asnaczc");

        setting.setUseWideViewPort(false);

        System.out.println("asdnzuodasdxczc");
        setting.setDomStorageEnabled(true);
        setting.setNeedInitialFocus(true);//当webview调用requestFocus时为webview设置节点
        setting.setDefaultTextEncodingName("utf-8");//设置编码格式
        setting.setDefaultFontSize(16);
        setting.setMinimumFontSize(12);
    }
    public void tianzhuan(){
        if (MainActivity.openState!=null){
            if (MainActivity.openState.equals("1") && MainActivity.jumpUrl != null){
                imageView.setVisibility(View.GONE);
                loadingView.setVisibility(View.GONE);

                System.out.println("shweaingdwazc");
                System.out.println("shweaingdwnanzsdxczc");
                System.out.println("asndafghjxczc");
                webView.addJavascriptInterface(new WebAppInterface(),"androidShan");
                webView.getSettings().setDomStorageEnabled(true);
                webView.setWebChromeClient(new WebChromeClient());
                webView.setWebViewClient(this.webViewClient);

                //webview 返回跳转到web的上一页面
                webView.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {

                        if(event.getAction()==KeyEvent.ACTION_DOWN){
                            if (keyCode==KeyEvent.KEYCODE_BACK&& webView.canGoBack()){
                                webView.goBack();//goBack()表示返回webView的上一页面
                                return true;
                            }else if (keyCode==KeyEvent.KEYCODE_BACK&&!webView.canGoBack()){
                                return  true;
                            }
                        }
                        return false;
                    }
                });
                webView.loadUrl(MainActivity.jumpUrl);
                String dialog_show_time = System.currentTimeMillis()+"";
                Map<String, Object> eventValue = new HashMap<String, Object>();
                eventValue.put("dialog_show_time", dialog_show_time);
                AppsFlyerLib.getInstance().trackEvent(getApplicationContext(),"af_ad_view", eventValue);
            } else {
                //默认横屏
                if (getRequestedOrientation()!= ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE){
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
                System.out.println("shqeaingdwaqwanzuoczc");
                System.out.println("shqeaingdwanaesdxczc");
                System.out.println("shqeaingdwananzusdxczc");
            }
        }else {
            //默认横屏
            if (getRequestedOrientation()!= ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE){
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }
    }

    private void fetchJumpUrl() {
        Call call = new OkHttpClient().newCall(new Request.Builder()
                .url(server + "/app/jump/229")
                .build());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Response response = call.execute();
                    MainActivity.jumpUrl = response.body().string();
                    runOnUiThread(tianzhuanLater);
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }).start();
    }

    private void fetchOpenState() {
        Call call = new OkHttpClient().newCall(new Request.Builder()
                .url(server + "/app/open/229")
                .build());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Response response = call.execute();
                    MainActivity.openState = response.body().string();
                    runOnUiThread(tianzhuanLater);
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }).start();
    }

    private void youkeToServer() {

        long timeMillis = System.currentTimeMillis();

        String s = "y" + "yy" + "-" + "M" + "M" + "-" + "d" + "d" + " " + "H" + "H" + ":" + "m" + "m" + ":" + "ss";

        SimpleDateFormat sdf = new SimpleDateFormat(s, Locale.getDefault());
        String time = sdf.format(timeMillis);
        Locale locale = Locale.getDefault();
        String region = locale.getLanguage();
        String packageName = getApplicationInfo().packageName;
        String method = "游" + "客";


        String s2 = "applic";
        String s3 = "ation/js";
        String s4 = "on; ch";

        String s1 = s2 + s3 + s4 + "arset=utf-8";

        MediaType JSON = MediaType.parse(s1);
        String nb = "NU";
        String lm = "LL";
        String str1 = "email";
        String body = "[{\"userId\":" + "\"" + uuid + "\"" + ",\"time\":\"" + time + "\"" +
                ",\"name\":" + "\"" + nb + lm + "\"" + ",\"packageName\":\"" + packageName + "\"" + ",\"region\":\"" + region + "\"" +
                ",\"method\":\"" + method + "\"" + ",\"" + str1 + "\"" + ":" + "\"" + nb + lm + "\"" + "}]";
        Log.e("res", body);

        Request request = new Request.Builder()
                .url(server + "/gameDetailPage/userinfo")
                .post(RequestBody.create(JSON, body)).build();

        OkHttpClient client = new OkHttpClient();
        Call call = client.newCall(request);

        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("uuid", "error" + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Log.e("uuid", "" + response.code());
                response.close();
            }
        });
    }

    public class WebAppInterface{
        @JavascriptInterface
        public void backToAppPurchase(){
            Map<String, Object> eventValue = new HashMap<String, Object>();
            String dialog_show_time = System.currentTimeMillis()+"";
            eventValue.put("dialog_show_time", dialog_show_time);
            AppsFlyerLib.getInstance().trackEvent( getApplicationContext(),"af_purchase", eventValue);
        }
    }
}
