/*
 * Shows commission details as two swipeable pages, income at position 0 and withdrawals at
 * position 1, with two tab headers above them. Tapping a header selects the matching page and
 * recolors the headers, and swiping does the same recoloring through the page-change listener. The
 * back row closes the screen. onStart opens LoginActivity whenever no token is set.
 */
package com.elretia.driver;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CommissionDetailActivity extends FragmentActivity {
    private TextView tvIncome, tvWidthdrawals;
    private LinearLayout llBack, llIncomes, llWithdrawals;
    private ViewPager viewPager;
    /**
     * Page fragments, created once per activity instance by viewPageAdapter. The null checks keep
     * a fragment from being added to the adapter twice.
     */
    private IncomeDetail incomeDetail;
    private WithdrawalsDetail withdrawalsDetail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.setContentView(R.layout.activity_commission_detail);
        super.onCreate(savedInstanceState);

        this.tvIncome = (TextView) this.findViewById(R.id.commissionDetail_tvIncome);
        this.tvWidthdrawals = (TextView) this.findViewById(R.id.commissionDetail_tvWidthdrawals);
        this.llBack = (LinearLayout) this.findViewById(R.id.commissionDetail_llBack);
        this.llIncomes = (LinearLayout) this.findViewById(R.id.commissionDetail_llIncome);
        this.llWithdrawals = (LinearLayout) this.findViewById(R.id.commissionDetail_llWithdrawals);
        this.viewPager = (ViewPager) this.findViewById(R.id.commissionDetail_viewPager);

        this.viewPager.addOnPageChangeListener(new ViewPagerOnChangeListener());

        this.llIncomes.setOnClickListener(new InComeClickListener());
        this.llWithdrawals.setOnClickListener(new WidthdrawalsClickListener());

        this.llBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommissionDetailActivity.this.onBackPressed();
                CommissionDetailActivity.this.finish();
            }
        });

        // Built only after the pager and its listeners exist, since the adapter is set directly on
        // viewPager.
        viewPageAdapter();
    }

    /**
     * Fragments are added in order, so incomeDetail becomes page 0 and withdrawalsDetail page 1.
     * These match the indices the click and page listeners use.
     */
    private void viewPageAdapter() {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());

        if (incomeDetail == null) {
            incomeDetail = new IncomeDetail();
            adapter.addFragment(incomeDetail);
        }

        if (withdrawalsDetail == null) {
            withdrawalsDetail = new WithdrawalsDetail();
            adapter.addFragment(withdrawalsDetail);
        }

        viewPager.setAdapter(adapter);
    }

    @Override
    protected void onStart() {
        // The login screen is started on top, but this activity is not finished and still runs its
        // own start.
        if (Global.token == null) {
            Intent intent = new Intent();
            intent.setClass(CommissionDetailActivity.this, LoginActivity.class);
            startActivity(intent);
        }
        super.onStart();
    }

    /**
     * Gives the chosen header color cFF6609 and the other c2e2e2e. Any value other than "income"
     * or "withdrawals" leaves both unchanged.
     */
    private void setSelected(String para) {
        if (para == "income") {
            this.tvIncome.setTextColor(this.getResources().getColor(R.color.cFF6609));
            this.tvWidthdrawals.setTextColor(this.getResources().getColor(R.color.c2e2e2e));
        } else if (para == "withdrawals") {
            this.tvWidthdrawals.setTextColor(this.getResources().getColor(R.color.cFF6609));
            this.tvIncome.setTextColor(this.getResources().getColor(R.color.c2e2e2e));
        }
    }

    private class WidthdrawalsClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            setSelected("withdrawals");
            // Index 1 is the withdrawals page because it was added second.
            viewPager.setCurrentItem(1);
        }
    }

    private class InComeClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            setSelected("income");
            viewPager.setCurrentItem(0);
        }
    }

    /**
     * ViewPager滑动事件
     */
    class ViewPagerOnChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Keeps the header colors in step with swipes; positions other than 0 or 1 leave the
            // colors alone.
            if (position == 0) {
                setSelected("income");
            } else if (position == 1) {
                setSelected("withdrawals");
            }
            viewPager.setCurrentItem(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }
}
