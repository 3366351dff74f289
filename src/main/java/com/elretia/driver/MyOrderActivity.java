/*
 * Hosts the driver's order lists as three swipeable pages (all, not finished, finished) under a
 * tab bar, and keeps the shown page, the highlighted tab and the tag field in step. onCreate reads
 * an optional "tag" extra, builds the pager adapter, wires the tab and search clicks, then opens
 * the page the extra asks for. Tab clicks, swipes and the search callback all go through getAll,
 * getNotFinished, getFinished or the page-change listener. Each of these sets tag and recolours
 * the tabs through setSelected. onStart sends the user to the login screen whenever Global.token
 * is null.
 */
package com.elretia.driver;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 我的订单
 */
public class MyOrderActivity extends FragmentActivity {
	/**
	 * 返回
	 */
	private LinearLayout llBack;
	/**
	 * 全部/未完成/已完成 订单切页面
	 */
	private ViewPager viewPager;
	/**
	 * 顶部导航，全部/未完成/已完成 按钮
	 */
	private TextView tvAllOrder,tvFinishedOrder,tvNotFinishedOrder;
	/**
	 * 全部/未完成/已完成 按钮layout，包含图标/描述
	 */
	private LinearLayout llAllOrder,llNotFinishedOrder,llFinishedOrder;
	/**
	 * 订单搜索
	 */
	private ImageView imgSearch;
	/**
	 * 类型：全部/未完成/已完成
	 */
	private String tag;
	
	/**
	 * Set only by the one-argument constructor.
	 */
	private Context context;
	public MyOrderActivity(){
		
	}
	/**
	 * MyOrderAll creates an instance with this constructor as a plain object, so that instance
	 * never goes through the activity lifecycle.
	 */
	public MyOrderActivity(Context context){
		this.context = context;
	}
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_my_order);
        super.onCreate(savedInstanceState);
        
        // The extra uses the values "notfinished" and "finished", while the tag field afterwards
        // holds "incomplete" or "TRADE_FINISHED", as set by the get methods.
        Intent intent = this.getIntent();
        if(intent.hasExtra("tag")){
        	tag = intent.getStringExtra("tag");
        }else{//全部
        	tag = "all";
        }
        
        llBack = (LinearLayout)findViewById(R.id.myorder_llBack);
    	viewPager = (ViewPager)findViewById(R.id.myOrder_viewpager);//全部/未完成/已完成 订单切页面
        tvAllOrder = (TextView)findViewById(R.id.myOrder_tvAllOrder);
        tvFinishedOrder = (TextView)findViewById(R.id.myOrder_tvFinishedOrder);
        tvNotFinishedOrder = (TextView)findViewById(R.id.myOrder_tvNotFinishedOrder);
        
        llAllOrder = (LinearLayout)findViewById(R.id.myOrder_allOrder);
        llNotFinishedOrder = (LinearLayout)findViewById(R.id.myOrder_notFinishedOrder);
        llFinishedOrder = (LinearLayout)findViewById(R.id.myOrder_finishedOrder);
        
        imgSearch = (ImageView)findViewById(R.id.myOrder_imgSearch);
        
        viewPager.addOnPageChangeListener(new ViewPagerOnChangeListener());//切换事件
        
        llBack.setOnClickListener(new BackClickListener());
        llAllOrder.setOnClickListener(new AllOrderClickListener());
        llNotFinishedOrder.setOnClickListener(new NotFinishedOrderClickListener());
        llFinishedOrder.setOnClickListener(new FinishedOrderClickListener());
        imgSearch.setOnClickListener(new SearchClickListener());
        
        // The adapter has to be in place before the get methods below run, because they call
        // setCurrentItem.
        viewPageAdapter();
        // A missing, empty or "all" tag opens page 0, "notfinished" opens page 1 and "finished"
        // opens page 2. Any other value calls nothing here, so the pager stays on page 0 and no
        // tab is recoloured.
        if(tag !=null && !tag.equals("") && !tag.equals("all")){
        	if(tag.equals("notfinished")){
        		getNotFinished();
        	}else if(tag.equals("finished")){
        		getFinished();
        	}
        }else{
        	getAll();
        }
	}
    /**
     * 订单列表
     */
    private MyOrderAll allFragment;
    /**
     * 未完成订单列表
     */
    private MyOrderNotFinished notFinishedFragment;
    /**
     * 已完成订单列表
     */
    private MyOrderFinished finishedFragment;
    /**
     * viewpage 适配器
     */
    private void viewPageAdapter(){
    	// A fragment is added only while its field is null, and the order of the addFragment calls
    	// fixes the page indexes 0, 1 and 2 that the get methods and onPageSelected rely on. On
    	// the first call all three fields are null.
    	ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
    	//fragment
		if(allFragment == null){
			allFragment = new MyOrderAll();
			adapter.addFragment(allFragment);
		}
		if(notFinishedFragment == null){
			notFinishedFragment = new MyOrderNotFinished();
			adapter.addFragment(notFinishedFragment);
		}
		if(finishedFragment == null){
			finishedFragment = new MyOrderFinished();
			adapter.addFragment(finishedFragment);
		}
        
        viewPager.setAdapter(adapter);//添加Adapter
    }
    
	/**
	 * 返回事件
	 */
	private class BackClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			MyOrderActivity.this.onBackPressed();
			MyOrderActivity.this.finish();
		}
	}
	@Override
	protected void onStart() {
		// This runs on every start, including a return from another screen, so a user without a
		// token is sent to LoginActivity each time while this activity stays underneath.
		if(Global.token == null){//未登录
			Intent intent = new Intent();
			intent.setClass(MyOrderActivity.this, LoginActivity.class);
			startActivity(intent);
		}
		super.onStart();
	}
	/**
     * 选中tab
     * @param status
     */
    private void setSelected(String status){
    	// The comparison is by reference. Every caller passes one of the literals set in the get
    	// methods or onPageSelected, and Java interns literals, so they match. The chosen tab gets
    	// cFF6609 and the other two get c2e2e2e. Any other status changes no colour.
    	if(status == "all"){
    		//全部
        	tvAllOrder.setTextColor(getResources().getColor(R.color.cFF6609));
        	tvNotFinishedOrder.setTextColor(getResources().getColor(R.color.c2e2e2e));
        	tvFinishedOrder.setTextColor(getResources().getColor(R.color.c2e2e2e));
    	}else if(status == "incomplete"){
    		//未完成
        	tvNotFinishedOrder.setTextColor(getResources().getColor(R.color.cFF6609));
        	tvAllOrder.setTextColor(getResources().getColor(R.color.c2e2e2e));
        	tvFinishedOrder.setTextColor(getResources().getColor(R.color.c2e2e2e));
    	}else if(status == "TRADE_FINISHED"){
    		//已完成
        	tvFinishedOrder.setTextColor(getResources().getColor(R.color.cFF6609));
        	tvAllOrder.setTextColor(getResources().getColor(R.color.c2e2e2e));
        	tvNotFinishedOrder.setTextColor(getResources().getColor(R.color.c2e2e2e));
    	}
    }
    private class AllOrderClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			getAll();
		}
    }
    /**
     * 全部订单
     */
    private void getAll(){
    	tag = "all";
    	setSelected(tag);
    	// When the page actually changes, setCurrentItem also fires onPageSelected, which sets the
    	// same tag again.
    	viewPager.setCurrentItem(0);
    }
    private class NotFinishedOrderClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			getNotFinished();
		}
    }
    /**
     * 未完成订单
     */
    private void getNotFinished(){
    	tag = "incomplete";
    	setSelected(tag);
    	viewPager.setCurrentItem(1);
    }
    private class FinishedOrderClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			getFinished();
		}
    }
    /**
     * 已完成订单
     */
    private void getFinished(){
    	tag = "TRADE_FINISHED";
    	setSelected(tag);
    	viewPager.setCurrentItem(2);
    }
    class ViewPagerOnChangeListener implements ViewPager.OnPageChangeListener {

	    @Override
	    public void onPageScrollStateChanged(int state) {
	
	    }
	
	    @Override
	    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	
	    }
	
	    @Override
	    public void onPageSelected(int pageIndex) {
	    	// Indexes 0, 1 and 2 follow the add order in viewPageAdapter. Any other index keeps
	    	// the previous tag.
	    	if(pageIndex == 0){//全部
	    		tag = "all";
	    	}else if(pageIndex == 1){//未完成
	    		tag = "incomplete";
	    	}else if(pageIndex == 2){//已完成
	    		tag = "TRADE_FINISHED";
	    	}
	
	        setSelected(tag);//设置该选中状态
	        // This asks for the page the pager has just selected.
	        viewPager.setCurrentItem(pageIndex);
	    }
    }
    
    /**
     * 搜索
     */
    private class SearchClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			// The dialog reports the chosen key type and keyword through this callback, and
			// MyOrderAll.getData turns them into a request filter.
			OrderSearchActivity ordersearch = new OrderSearchActivity(MyOrderActivity.this, new OrderSearchCallback() {
				
				@Override
				public void callback(String keyType, String keyword) {
					// Search results are shown only in the All list, so that tab is selected
					// first. Then the filter is stored on its fragment and its first page loaded.
					getAll();
					// allFragment is created in viewPageAdapter during onCreate, so it is non-null
					// by the time a click arrives.
					allFragment.keyType = keyType;
					allFragment.keyword = keyword;
					allFragment.page = 1;
					allFragment.getData();
				}
			});
			if(allFragment.keyword !=null){//把上次搜索词带回去
				ordersearch.setSearchWord(allFragment.keyword);
			}
			ordersearch.show();
		}
    }
}
