/*
 * Holds the process-wide settings that the app's screens read and write: the server host, relative
 * API paths, form and reply field names, role and order-status constants, preference keys and the
 * logged-in session. hostUrl and the session fields are filled by InitActivity at launch. Screens
 * build a request URL by appending an API path to hostUrl. On a failed reply they pass the server
 * message to checkLogin, which either sends the user back to login or shows the message.
 */
package com.elretia.driver;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * 全局配置
 */

public class Global {
    /**
     * Set from the httpHost string resource in InitActivity.onCreate; before that it is null, and
     * concatenating it with a path gives a URL that starts with the text "null".
     */
    public static  String hostUrl;

    // 请求路径
    // 登录
    public static final String API_LOGIN = "/public/index.php/shop/passport/login-app-signin.html";
    // 登出
    public static final String API_LOGIN_OUT = "/public/index.php/shop/passport/logoutapp.html";
    // 发送验证码
    public static final String API_SEND_VCODE = "/public/index.php/shop/sendcodeapp.html";
    // 获取用户信息
    public static final String API_GET_USER_INFO = "/public/index.php/shop/setting/appunpdate.html";
    // 修改用户信息
    public static final String API_UPDATE_USER_INFO = "/public/index.php/shop/setting/appsave.html";
    // 获取订单列表
    public static final String API_ORDER_GET_LIST = "/public/index.php/shop/trade/inmyorder.html";
    // 获取订单详情
    public static final String API_ORDER_GET_DETAIL = "/public/index.php/shop/trade/inmydetails.html";
    // 邦夫扫描
    public static final String API_ORDER_BANFU_SCAN = "/public/index.php/shop/trade/saogoods.html";
    // 注册
    public static final String API_JOIN_INFO = "/public/index.php/wap/appsave.html";
    // 司机上传.
    public static final String API_ORDER_DRIVER_UPLOAD = "/public/index.php/shop/setting/appwuliu.html";
    // 司机扫描
    public static final String API_ORDER_DRIVER_SCAN = "/public/index.php/shop/trade/drisaogoods.html";
    // 客户评价
    public static final String API_USER_COMMENT = "/public/index.php/shop/rate-comment.html";
    // 修改登录密码
    public static final String API_UPDATE_LOGIN_PWD = "/public/index.php/shop/passport/appupdate.html";
    // 用户协议
    public static final String API_PLAETE_INTRO = "/public/index.php/wap/content-info.html?article_id=1";
    // 修改支付密码
    public static final String API_UPDATE_PAY_PWD = "/public/index.php/shop/apply/appgetmoney.html";
    // 添加运费
    public static final String API_ORDER_ADD_FREIGHT = "/public/index.php/wap/apppassport-udpaterepair";
    // 提现
    public static final String API_Widhdrawals = "/public/index.php/shop/shop/appcash.html";
    // 提现提交
    public static final String API_WIDHDRAWALS_SUBMIT = "/public/index.php/shop/shop/appcashfrom.html";
    // 银行列表
    public static final String API_BANK_LIST = "/public/index.php/shop/apply/appadmin.html";
    // 修改更换银行卡
    public static final String API_BANK_UPDATE = "/public/index.php/shop/apply/appupdatenew.html";
    // 绑定银行卡
    public static final String API_BANK_BIND = "/public/index.php/shop/apply/appupdate.html";
    // 服务范围
    public static final String API_SERVICE_AREA = "/public/index.php/wap/appservi.html";
    // 验证忘记登录密码验证码
    public static final String API_FORGET_LOGIN_PWD_VALIDATE_VCODE = "/public/index.php/wap/checkinfoapp.html";
    // 忘记登录密码发送验证码
    public static final String API_FORGET_LOGIN_PWD_SEND_VCODE = "/public/index.php/wap/sendcode.html";
    // 设置登录密码
    public static final String API_SETTTING_NEW_LOGIN_PWD = "/public/index.php/shop/find/resetpwdapp.html";
    // 访问获取服务商佣金提现统计主页.
    public static final String API_COMMISSION_Index ="/public/index.php/shop/shop/appsettlement.html";
    // 访问获取服务商佣金提现统计
    public static final String API_COMMISSION_LIST ="/public/index.php/shop/shop/settlement_appdetail.html";
    //访问服务商提现列表
    public static final String API_COMMISSION_WITHDRA_LIST ="/public/index.php/shop/shop/appcashdetail.html";
    // 新版本安装包下载
    public static final String API_APP_DOWNLOAD = "/public/download/driver.apk";

    // Http post方法的参数名称（统一）
    public static final String POST_PARAMETER = "parameter";

    // 参数串 "k=v&k=v" 中的值按 UTF-8 URL 编码, 值里的 & = + % 不会拆开或改变参数
    public static String encode(Object value) {
        // String.valueOf turns a null value into the word "null" instead of dropping it, and other
        // objects go through toString first; for example "a&b=c" becomes "a%26b%3Dc" and a space
        // becomes "+".
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this branch is not expected
            // to run; rethrowing unchecked spares callers a try block.
            throw new IllegalStateException(e);
        }
    }

    // http 请求返回数据 state message的名称
    public static final String RESPONSE_STATE = "state";
    public static final String RESPONSE_MESSAGE = "message";

    /**
     * IncomeDetail treats only an exact "success" as success; "error", any other value or a
     * missing state all take the failure path.
     */
    public static final String RESPONSE_STATE_SUCCESS = "success";
    public static final String RESPONSE_STATE_FAIL = "error";

    // 用户角色
    public static final String USER_ROLE_BANFU_NNAME = "banfu";
    public static final String USER_ROLE_DRIVER_NAME = "driver";
    /**
     * The role is stored as a decimal string under SHARED_PREFERENCES_USERROLE; InitActivity
     * parses it with a default of "0", which matches neither role.
     */
    public static final int USER_ROLE_BANFU = 1;
    public static final int USER_ROLE_DRIVER = 2;

    public static final String send_vcode_type = "send_vcode";
    public static final String send_vcode_forget_loginpwd = "forget_pass";
    public static final String send_vcode_forget_paypwd = "forget_pass_money";
    public static final String send_vcode_bind_bank = "ban_binding";
    public static final String send_vcode_rebind_bank = "ban_modify";


    /**
     * Name of the private preferences file whose entries InitActivity reads to restore a session;
     * the user name is stored after Des.encrypt and the role as a string.
     */
    public static final String SHARED_PREFERENCES_USERINFO = "userinfo";
    public static final String SHARED_PREFERENCES_TOKEN = "token";
    public static final String SHARED_PREFERENCES_USERNAME = "userName";
    public static final String SHARED_PREFERENCES_PASSWORD = "password";
    public static final String SHARED_PREFERENCES_USERROLE = "userRole";
    public static final String SHARED_PREFERENCES_USERROLENAME = "userRoleName";

    /**
     * InitActivity overwrites this initial value with "" at launch, and an empty token there means
     * no session and leads to the login screen.
     */
    public static String token="1212";

    public static String userName;
    public static String umDeviceId;
    public static int userRole;
    public static String userRoleName ="";

    // 订单状态 邦夫推送 WAIT_SELLER_SEND_GOODS：等待 买家付款、卖家发货 ； 司机推送： WAIT_BUYER_CONFIRM_GOODS: 等待买家确认收货
    public static final String ORDER_STATUS_ORDERED = "WAIT_SELLER_SEND_GOODS";
    public static final String ORDER_STATUS_BANFU = "WAIT_SELLER_SEND_GOODS_BAN";
    public static final String ORDER_STATUS_DRIVER = "WAIT_BUYER_CONFIRM_GOODS";
    public static final String ORDER_STATUS_FINISHED = "TRADE_FINISHED";
    // 订单状态对应的显示颜色
    public static Map<String, Object> mapOrderStatuColor = new HashMap<String, Object>() {
        {
            // The values are R.color resource ids, not resolved colors, so a caller must look them
            // up through resources; double-brace initialization fills an anonymous HashMap
            // subclass once when Global loads, and the public field leaves it mutable.
            put(ORDER_STATUS_ORDERED, R.color.c66cc99);
            put(ORDER_STATUS_BANFU, R.color.ff3e18);
            put(ORDER_STATUS_DRIVER, R.color.dbc4b5);
            put(ORDER_STATUS_FINISHED, R.color.ff3e18);
        }
    };

    public static String driverGoodNum="";

    /**
     * A null object does nothing. The exact, case-sensitive texts nosignin, nouser and illegaluser
     * mean the session is gone: a toast is shown, LoginActivity is started and the current
     * activity is finished so Back does not return to it. Any other text is shown as a toast
     * unchanged.
     */
    public static void checkLogin(Activity activity, Object object){
        if (object != null){
            String msg = object.toString();
            if(msg.equals("nosignin") || msg.equals("nouser") || msg.equals("illegaluser")){
                Toast.makeText(activity,"您未登录或登录失效，请重新登录!",Toast.LENGTH_SHORT).show();
                Intent intent = new Intent();
                intent.setClass(activity, LoginActivity.class);
                activity.startActivity(intent);
                activity.finish();
            }else{
                Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
