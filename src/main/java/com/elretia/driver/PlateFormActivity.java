/*
 * Shows a platform information screen as a fragment. It sizes the header image to the display
 * width, wires three rows to open a web page, a version screen and a contact screen, and starts an
 * update check. The update check first fills the version label with the installed version name. A
 * background thread then posts to the server and compares the returned service_version number with
 * the installed versionCode. Only when the server number is larger does it post back to the main
 * thread to restyle the label as a new-version notice. The two static version helpers need no
 * instance, and the server one blocks its calling thread.
 */
package com.elretia.driver;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elretia.driver.util.JsonUtil;

import java.util.Map;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class PlateFormActivity extends Fragment {

    private ImageView imgBg;
    private LinearLayout llPlateIntro;
    private LinearLayout llVersion;
    private LinearLayout llContact;

    private LinearLayout llCustomerService;
    private TextView tvVersion;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_plate_form, container, false);
        WindowManager wm = (WindowManager) this.getContext().getSystemService(Context.WINDOW_SERVICE);
        Point outSize = new Point();
        wm.getDefaultDisplay().getSize(outSize);
        int screenWidth = outSize.x;

        // 背景图高度按屏幕宽度比例设置
        imgBg = (ImageView) rootView.findViewById(R.id.plate_imgBg);
        ViewGroup.LayoutParams params = imgBg.getLayoutParams();
        // The height is 0.46 of the display width: a 1080 px wide display gives (int) 496.8 = 496
        // px. The width comes from getDefaultDisplay().getSize, not from the fragment's own size.
        params.height = (int) (screenWidth * 0.46);
        imgBg.setLayoutParams(params);

        llPlateIntro = (LinearLayout) rootView.findViewById(R.id.plate_llPlateIntro);
        llVersion = (LinearLayout) rootView.findViewById(R.id.plate_llVersion);
        llContact = (LinearLayout) rootView.findViewById(R.id.plate_llContact);

        tvVersion = (TextView) rootView.findViewById(R.id.plate_tvVersion);

        //检测版本更新
        hasUpdate();


        llPlateIntro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the path is passed here; openWebUrl hands it to WebviewActivity unchanged
                // as the url extra, without prefixing Global.hostUrl.
                openWebUrl("/public/index.php/wap/content-info.html?article_id=1");
            }
        });

        llVersion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(getContext(), VersionActivity.class);
                startActivity(intent);
            }
        });

        llContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(getContext(), ContactActivity.class);
                startActivity(intent);
            }
        });

        return rootView;
    }

    /**
     * Makes a synchronous network call that blocks until the POST completes. It returns 0 on any
     * thrown error, on a non-success state, or when the message lacks service_version. The message
     * field is itself parsed as JSON from its toString form.
     */
    public static int getAPPServerVersion(){
        OkHttpClient client = new OkHttpClient();
        FormBody.Builder params = new FormBody.Builder();
        params.add("type", "service");
        FormBody postBody = params.build();
        Request request = new Request.Builder()
                .url(Global.hostUrl + "/public/index.php/wap/updata-androidupdata")
                .post(postBody)
                .build();
        
        try {
            Response resp = client.newCall(request).execute();
            String results = resp.body().string();
            Map<String,Object> map = JsonUtil.Json2Map(results);

            Object state = map.get("state");
            if(state.equals("success")) {
                Map<String, Object> msgJson = JsonUtil.Json2Map(map.get("message").toString());
                String key = "service_version";
                if(msgJson.containsKey(key)){
                    return Integer.parseInt(msgJson.get(key).toString());
                }
            }
        }catch (Throwable th){
        }
        return 0;
    }

    /**
     * Reads the installed versionCode and returns 0 if the package lookup throws, after printing
     * the stack trace.
     */
    public static int getAppLocalVersion(Context context) {
        int versionCode =0;
        PackageManager packageManager = context.getPackageManager();

        PackageInfo packageInfo;
        try {
            packageInfo = packageManager.getPackageInfo(
                    context.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    private void hasUpdate(){
        tvVersion.setText(getVersionName());
        // The context is read once here on the main thread and then used by the worker thread for
        // the local version lookup.
        final Context context = getContext();
        new Thread(new Runnable() {
            @Override
            public void run()
            {
                int serverVersion = getAPPServerVersion();
                int localVersion = getAppLocalVersion(context);
                
                Handler mainHandler = new Handler(Looper.getMainLooper());
                // With a server value of 12 and a local value of 11, the label update is posted.
                // Equal values, or a server value of 0 from a failed call, post nothing.
                if(serverVersion > localVersion){
                    /**弹出新版本提示**/
                    mainHandler.post(new Runnable() {
                        public void run() {
                            // 页面已离开: 不再显示
                            if (getActivity() == null) {
                                return;
                            }
                            // Past the getActivity check the fragment is attached, so getResources
                            // can be called. The label switches to 14 sp in the ff3e18 color
                            // resource.
                            tvVersion.setTextSize(14);
                            tvVersion.setTextColor(getResources().getColor(R.color.ff3e18));
                            tvVersion.setText("有新版本");
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Returns null when the package lookup throws; TextView.setText with null then shows an empty
     * label.
     */
    protected String getVersionName(){
        try {
            return getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
        } catch (Exception e) {
        }
        return null;
    }

    private void openWebUrl(String path){
        Intent intent = new Intent();
        intent.setClass(getContext(), WebviewActivity.class);
        intent.putExtra("url", path);
        startActivity(intent);
    }
}
