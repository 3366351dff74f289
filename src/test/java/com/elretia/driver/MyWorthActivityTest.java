/*
 * Robolectric tests for MyWorthActivity, which loads the balance and a bank flag from
 * appsettlement, and for ChangePayActivity, which changes the pay password with an SMS code.
 * open() queues the settlement reply and waits until the balance shows before any tap. The is_bank
 * flag decides whether the pay-password row is shown and where the bank and balance rows lead. The
 * form is checked both for a full change and for each empty or mismatched field.
 */
package com.elretia.driver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MyWorthActivityTest {
    @Rule
    public FakeServer server = new FakeServer();

    @Before
    public void login() {
        Global.token = "t-7";
        Global.userName = "13800000002";
    }

    private MyWorthActivity open(boolean bank) throws Exception {
        // is_bank is put as a JSON boolean here, unlike the string flag in the index reply.
        server.reply("appsettlement", true, new JSONObject().put("money", "88.50").put("is_bank", bank));
        MyWorthActivity a = Robolectric.buildActivity(MyWorthActivity.class).setup().get();
        // The balance string is expected exactly as sent, "88.50".
        FakeServer.waitFor(() -> text(a, R.id.worth_tvBalance).equals("88.50"));
        return a;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String tap(Activity a, int id) {
        a.findViewById(id).performClick();
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    private static String submit(Activity a) {
        a.findViewById(R.id.changePayPwd_btnSubmit).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void showsTheBalanceAndOpensTheMoneyScreens() throws Exception {
        MyWorthActivity a = open(true);
        assertEquals("t-7", server.last("appsettlement").get("token"));
        assertEquals(BankListActivity.class.getName(), tap(a, R.id.worth_llBank));
        assertEquals(CommissionDetailActivity.class.getName(), tap(a, R.id.worth_llDetail));
        assertEquals(WithdrawalsActivity.class.getName(), tap(a, R.id.worth_llBalance));
        // With a card, the pay-password row is visible and opens ChangePayActivity.
        assertEquals(View.VISIBLE, a.findViewById(R.id.worth_llPayPwd).getVisibility());
        assertEquals(ChangePayActivity.class.getName(), tap(a, R.id.worth_llPayPwd));
    }

    @Test
    public void withoutACardBothRowsAskToBindOne() throws Exception {
        MyWorthActivity a = open(false);
        // Without a card that row is hidden, and both the bank and balance rows open
        // BankAddActivity; the bank tap also toasts.
        assertEquals(View.GONE, a.findViewById(R.id.worth_llPayPwd).getVisibility());
        assertEquals(BankAddActivity.class.getName(), tap(a, R.id.worth_llBank));
        assertEquals("您还没有绑定银行卡，请先绑定!", ShadowToast.getTextOfLatestToast());
        assertEquals(BankAddActivity.class.getName(), tap(a, R.id.worth_llBalance));
    }

    @Test
    public void changesThePayPasswordWithACode() throws Exception {
        // reply returns the server, so replies for both paths are queued in one chain before the
        // screen opens.
        server.reply("sendcodeapp", true, "验证码已发送").reply("appgetmoney", true, "修改成功");
        MyWorthActivity a = open(true);
        a.findViewById(R.id.worth_llPayPwd).performClick();
        // The form is built from the intent the pay-password row started, as the app would start
        // it.
        ChangePayActivity c = Robolectric.buildActivity(ChangePayActivity.class,
                shadowOf(a).getNextStartedActivity()).setup().get();
        // The mobile field is prefilled from Global.userName.
        assertEquals("13800000002", text(c, R.id.changPayPwd_etMobile));
        c.findViewById(R.id.changePayPwd_btnSendVcode).performClick();
        // The code request is sent with type forget_pass_money.
        assertEquals("forget_pass_money", server.last("sendcodeapp").get("type"));
        FakeServer.waitFor(() -> "验证码已发送".equals(ShadowToast.getTextOfLatestToast()));
        // After a code is sent the button is disabled, and a second tap only shows the
        // once-a-minute toast.
        assertFalse(c.findViewById(R.id.changePayPwd_btnSendVcode).isEnabled());
        c.findViewById(R.id.changePayPwd_btnSendVcode).performClick();
        assertEquals("一分钟内只能发送一次短信!", ShadowToast.getTextOfLatestToast());

        ((TextView) c.findViewById(R.id.changPayPwd_etVCode)).setText("4321");
        ((TextView) c.findViewById(R.id.changPayPwd_etNewPwd)).setText("654321");
        ((TextView) c.findViewById(R.id.changPayPwd_etSurePwd)).setText("654321");
        submit(c);
        Map<String, String> sent = server.last("appgetmoney");
        // The four sent fields are joined into one string so a single assertion checks the new
        // password, the code, the mobile and the token.
        assertEquals("654321 4321 13800000002 t-7", sent.get("show_password") + " " + sent.get("find_code")
                + " " + sent.get("mobile") + " " + sent.get("token"));
        // The form closes itself after a successful change.
        FakeServer.waitFor(c::isFinishing);
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void thePayPasswordFormAsksForEachField() {
        ChangePayActivity c = Robolectric.buildActivity(ChangePayActivity.class).setup().get();
        int[] ids = {R.id.changPayPwd_etMobile, R.id.changPayPwd_etVCode, R.id.changPayPwd_etNewPwd, R.id.changPayPwd_etSurePwd};
        for (int id : ids) {
            ((TextView) c.findViewById(id)).setText("");
        }
        c.findViewById(R.id.changePayPwd_btnSendVcode).performClick();
        assertEquals("请输入手机号码", ShadowToast.getTextOfLatestToast());
        // Each submit toasts the hint of the first empty field. Filling that field moves the check
        // to the next one, so the ids array is in the order of the checks.
        for (int id : ids) {
            assertEquals(((TextView) c.findViewById(id)).getHint().toString(), submit(c));
            ((TextView) c.findViewById(id)).setText("123456");
        }
        ((TextView) c.findViewById(R.id.changPayPwd_etSurePwd)).setText("123457");
        // Passwords that differ in one digit are refused.
        assertEquals("两次输入的密码不一致!", submit(c));
        // None of these refused attempts sent a request.
        assertEquals(0, server.count("sendcodeapp") + server.count("appgetmoney"));
    }
}
