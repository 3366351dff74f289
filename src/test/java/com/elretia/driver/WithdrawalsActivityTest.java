/*
 * Checks the withdrawal screen. It loads the bank card and the balance from appcash.html, checks
 * the entered amount, asks for the pay password in a dialog and sends everything to appcashfrom.
 * open() waits until the balance reads "100元", so every test starts from a loaded screen. ask and
 * password perform the two steps of one withdrawal.
 */
package com.elretia.driver;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.widget.TextView;

import com.elretia.driver.dialog.ConfirmDialogInputPassword;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WithdrawalsActivityTest {
    @Rule
    public FakeServer server = new FakeServer();
    private WithdrawalsActivity a;

    @Before
    public void open() throws Exception {
        Global.token = "t-7";
        server.reply("appcash.html", true, new JSONObject().put("bank_name", "工商银行")
                .put("bankID", "6222001").put("bank_user_name", "张三").put("money", "100"));
        server.reply("appcashfrom", true, "提现申请已提交");
        a = Robolectric.buildActivity(WithdrawalsActivity.class).setup().get();
        FakeServer.waitFor(() -> text(R.id.withdrawals_tvOwnMoney).equals("100元"));
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Returns the latest dialog, which may be none or an earlier one, so callers check its type.
     */
    private Dialog ask(String amount) {
        ((TextView) a.findViewById(R.id.withdrawals_etWithdwawalsMoney)).setText(amount);
        a.findViewById(R.id.withdrawals_btnSubmit).performClick();
        return ShadowDialog.getLatestDialog();
    }

    private void password(Dialog d, String pwd) {
        ((TextView) d.findViewById(R.id.dialog_confirm_input_pwd_val)).setText(pwd);
        d.findViewById(R.id.dialog_confirm_input_pwd_sure).performClick();
    }

    @Test
    public void withdrawsWithThePayPassword() {
        assertEquals("t-7", server.last("appcash.html").get("token"));
        // The card-number row joins the number and the holder with a comma.
        assertEquals("工商银行 6222001,张三", text(R.id.withdrawals_tvBankName) + " " + text(R.id.withdrawals_tvBankNo));
        password(ask("50"), "123456");
        Map<String, String> sent = server.last("appcashfrom");
        // The card details are sent back as they were loaded, together with the amount and the
        // password.
        assertEquals("50 123456 6222001 工商银行 张三 t-7", sent.get("money") + " " + sent.get("show_password") + " "
                + sent.get("bankID") + " " + sent.get("bank_name") + " " + sent.get("bank_user_name") + " " + sent.get("token"));
        // Success closes the screen and toasts the server's message.
        FakeServer.waitFor(a::isFinishing);
        assertEquals("提现申请已提交", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theAmountMustBeGivenAndWithinTheBalance() {
        // An empty input, a lone dot and an amount above the balance each stop before the password
        // dialog, each with its own toast.
        assertFalse(ask("") instanceof ConfirmDialogInputPassword);
        assertEquals("请输入提现金额!", ShadowToast.getTextOfLatestToast());
        assertFalse(ask(".") instanceof ConfirmDialogInputPassword);
        assertEquals("您输入的不是数字!", ShadowToast.getTextOfLatestToast());
        assertFalse(ask("100.01") instanceof ConfirmDialogInputPassword);
        assertEquals("提现金额不能大于可提现金额!", ShadowToast.getTextOfLatestToast());
        // An amount equal to the balance, 100, is allowed.
        Dialog d = ask("100");
        password(d, "");
        assertEquals("请输入提现密码", ShadowToast.getTextOfLatestToast());
        // An empty password keeps the dialog open and sends nothing.
        assertTrue(d.isShowing());
        assertEquals(0, server.count("appcashfrom"));
    }
}
