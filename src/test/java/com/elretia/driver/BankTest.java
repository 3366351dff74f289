/*
 * Robolectric tests for the bank card list screen and the add/edit card screen, run against a
 * FakeServer rule whose stubbed replies and recorded requests are looked up by a path string. Each
 * test uses the token set in @Before, stubs replies, builds an activity, and waits with
 * FakeServer.waitFor for background requests before checking views, toasts and sent fields. The
 * card helper stubs the 'appadmin' reply that both screens read the saved card from. Because of
 * this, a test can change the stub between reloads and see the new number appear.
 */
package com.elretia.driver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** BankListActivity and BankAddActivity. */
@RunWith(RobolectricTestRunner.class)
public class BankTest {
    @Rule
    public FakeServer server = new FakeServer();
    /**
     * Input ids in the order the add screen validates them; the empty-field test relies on this
     * order, and bindsANewCard fills them by index from its values array.
     */
    private static final int[] FIELDS = {R.id.bankAdd_etAccountNumber, R.id.bankAdd_etPhone, R.id.bankAdd_etBankNo,
            R.id.bankAdd_etBankName, R.id.bankAdd_etPayPwd, R.id.bankAdd_etSuresPayPwd, R.id.bankAdd_etVCode};

    @Before
    public void login() {
        // Both screens are expected to send this token, and the tests check it in the recorded
        // form fields.
        Global.token = "t-7";
    }

    /**
     * Stubs a successful 'appadmin' reply whose shop_info holds the given card number, with fixed
     * holder, bank and mobile values.
     */
    private void card(String no) throws Exception {
        server.reply("appadmin", true, new JSONObject().put("mobile", "13800000002").put("shop_info",
                new JSONObject().put("bank_user_name", "张三").put("bankID", no).put("bank_name", "工商银行")));
    }

    private static TextView view(Activity a, int id) {
        return (TextView) a.findViewById(id);
    }

    private static String submit(Activity a) {
        a.findViewById(R.id.bankAdd_btnSubmit).performClick();
        // Returns the latest toast, which is the validation message when the submit is refused.
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void listsTheCardAndReloadsAfterEditOrPull() throws Exception {
        card("6222001");
        BankListActivity a = Robolectric.buildActivity(BankListActivity.class).setup().get();
        // Waits for the text instead of asserting at once, because the list loads the card through
        // a background request.
        FakeServer.waitFor(() -> view(a, R.id.bank_tvBankNum).getText().toString().equals("6222001"));
        assertEquals("t-7", server.last("appadmin").get("token"));
        assertEquals("张三  工商银行", view(a, R.id.bank_tvBankName).getText().toString());
        // While a card is shown, the add-card row stays hidden.
        assertEquals(View.GONE, a.findViewById(R.id.bank_llBankAdd).getVisibility());

        a.findViewById(R.id.bank_btnBankDel).performClick();
        // The edit button opens BankAddActivity for a result, with type 'edit'.
        IntentForResult edit = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(BankAddActivity.class.getName(), edit.intent.getComponent().getClassName());
        assertEquals("edit", edit.intent.getStringExtra("type"));
        // The stub is changed before the result is delivered, so the reload that result code 1
        // triggers shows the new number.
        card("6222002");
        shadowOf(a).receiveResult(edit.intent, 1, new Intent());
        FakeServer.waitFor(() -> view(a, R.id.bank_tvBankNum).getText().toString().equals("6222002"));

        card("6222003");
        // A pull-down refresh also reloads the card, shown by the third number.
        Pull.down(a.findViewById(R.id.bankList_pcfContent));
        FakeServer.waitFor(() -> view(a, R.id.bank_tvBankNum).getText().toString().equals("6222003"));
    }

    @Test
    public void withoutACardTheListOffersToAddOne() throws Exception {
        // An empty shop_info means no card is bound.
        server.reply("appadmin", true, new JSONObject().put("shop_info", new JSONObject()));
        BankListActivity a = Robolectric.buildActivity(BankListActivity.class).setup().get();
        FakeServer.waitFor(() -> a.findViewById(R.id.bank_llBankListItem).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, a.findViewById(R.id.bank_llBankAdd).getVisibility());
        a.findViewById(R.id.bank_llBankAdd).performClick();
        Intent add = shadowOf(a).getNextStartedActivity();
        assertEquals(BankAddActivity.class.getName(), add.getComponent().getClassName());
        // The add entry starts without a type extra, which the add screen treats as a new card.
        assertFalse(add.hasExtra("type"));
    }

    @Test
    public void bindsANewCardWithACode() {
        // started without a type, or with one other than edit
        for (Intent start : new Intent[] {new Intent(), new Intent().putExtra("type", "add")}) {
            bindsANewCard(start);
        }
    }

    private void bindsANewCard(Intent start) {
        // reply calls chain, so the code request and the bind request are stubbed together.
        server.reply("sendcodeapp", true, "验证码已发送").reply("apply/appupdate.html", true, "绑定成功");
        BankAddActivity a = Robolectric.buildActivity(BankAddActivity.class, start).setup().get();
        assertEquals("新增提现银行卡", view(a, R.id.title_tvTitle).getText().toString());
        // Values line up with FIELDS by index; the pay password and its confirmation are both
        // 123456.
        String[] values = {"张三", "13800000002", "6222001", "工商银行", "123456", "123456", "4321"};
        for (int i = 0; i < FIELDS.length; i++) {
            view(a, FIELDS[i]).setText(values[i]);
        }
        // Counts are taken before the clicks because this helper runs twice against the same
        // server, so the waits look for a rise instead of a fixed number.
        int codes = server.count("sendcodeapp"), binds = server.count("apply/appupdate.html");
        a.findViewById(R.id.bankAdd_btnSendVcode).performClick();
        FakeServer.waitFor(() -> server.count("sendcodeapp") > codes);
        // A new card's code request carries type ban_binding; edit mode sends ban_modify.
        assertEquals("ban_binding", server.last("sendcodeapp").get("type"));
        FakeServer.waitFor(() -> "验证码已发送".equals(ShadowToast.getTextOfLatestToast()));

        submit(a);
        FakeServer.waitFor(() -> server.count("apply/appupdate.html") > binds);
        Map<String, String> sent = server.last("apply/appupdate.html");
        // show_password carries the pay password and find_code carries the SMS code typed into the
        // last field.
        assertEquals("张三 13800000002 6222001 工商银行 123456 4321 t-7", sent.get("bank_user_name") + " "
                + sent.get("mobile") + " " + sent.get("bankID") + " " + sent.get("bank_name") + " "
                + sent.get("show_password") + " " + sent.get("find_code") + " " + sent.get("token"));
        // After success the screen finishes itself with result code 1, the code the list screen
        // reloads on.
        FakeServer.waitFor(a::isFinishing);
        assertEquals("绑定成功", ShadowToast.getTextOfLatestToast());
        assertEquals(1, shadowOf(a).getResultCode());
    }

    @Test
    public void eachEmptyFieldAndUnequalPasswordsAreRefused() {
        BankAddActivity a = Robolectric.buildActivity(BankAddActivity.class).setup().get();
        // With every field empty, the code button complains about the phone number before sending
        // any request.
        a.findViewById(R.id.bankAdd_btnSendVcode).performClick();
        assertEquals("请输入手机号码！", ShadowToast.getTextOfLatestToast());
        // Each submit reports the first field still empty by its hint, then that field is filled,
        // so the next submit moves on to the next field.
        for (int id : FIELDS) {
            assertEquals(view(a, id).getHint() + "不能为空!", submit(a));
            view(a, id).setText("123456");
        }
        view(a, R.id.bankAdd_etSuresPayPwd).setText("123457");
        assertEquals("两次密码不一致!", submit(a));
        // With '/' as the path, this checks that none of the refused actions sent any request.
        assertEquals(0, server.count("/"));
    }

    @Test
    public void editModePrefillsTheCardAndSendsTheChange() throws Exception {
        card("6222001");
        server.reply("sendcodeapp", true, "验证码已发送").reply("appupdatenew", true, "修改成功");
        BankAddActivity a = Robolectric.buildActivity(BankAddActivity.class,
                new Intent().putExtra("type", "edit")).setup().get();
        FakeServer.waitFor(() -> view(a, R.id.bankAdd_etBankNo).getText().toString().equals("6222001"));
        assertEquals("修改提现银行卡", view(a, R.id.title_tvTitle).getText().toString());
        // In edit mode the two pay-password rows are hidden and the phone field is locked to the
        // saved number.
        assertEquals(View.GONE, ((View) a.findViewById(R.id.bankAdd_etPayPwd).getParent()).getVisibility());
        assertEquals(View.GONE, ((View) a.findViewById(R.id.bankAdd_etSuresPayPwd).getParent()).getVisibility());
        assertEquals("张三 工商银行 13800000002", view(a, R.id.bankAdd_etAccountNumber).getText() + " "
                + view(a, R.id.bankAdd_etBankName).getText() + " " + view(a, R.id.bankAdd_etPhone).getText());
        assertFalse(a.findViewById(R.id.bankAdd_etPhone).isEnabled());
        a.findViewById(R.id.bankAdd_btnSendVcode).performClick();
        assertEquals("ban_modify", server.last("sendcodeapp").get("type"));
        FakeServer.waitFor(() -> "验证码已发送".equals(ShadowToast.getTextOfLatestToast()));
        // Edit mode still needs the SMS code, while the hidden password fields are not checked, so
        // the code message comes first.
        assertEquals("验证码不能为空!", submit(a));

        view(a, R.id.bankAdd_etBankName).setText("建设银行");
        view(a, R.id.bankAdd_etVCode).setText("4321");
        submit(a);
        Map<String, String> sent = server.last("appupdatenew");
        // Edit requests go to appupdatenew and carry the changed bank name together with the
        // unchanged holder and card number.
        assertEquals("张三 6222001 建设银行 4321 t-7", sent.get("bank_user_name") + " " + sent.get("bankID") + " "
                + sent.get("bank_name") + " " + sent.get("find_code") + " " + sent.get("token"));
        FakeServer.waitFor(a::isFinishing);
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
    }
}
