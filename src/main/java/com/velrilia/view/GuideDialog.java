/*
 * Shows a three-page, non-cancelable guide in a dialog with a ViewPager and a row of three dot
 * indicators. The constructor builds the page data, sizes the dialog from the first guide image's
 * aspect ratio, and then wires the adapter and listeners. Turning a page checks the matching radio
 * item, and that check swaps the dot drawables. Only the last page enables its confirm button,
 * which closes the dialog and calls the sure listener.
 */
package com.velrilia.view;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.BitmapFactory;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.velrilia.R;
import com.velrilia.config.Config;

import java.util.ArrayList;
import java.util.List;

public class GuideDialog {
	private Activity mActivity;
	private Dialog mDialog;
	private ViewPager mViewPager;
	private RadioGroup mRadioGroup;
	private ImageView mRedio1;
	private ImageView mRedio2;
	private ImageView mRedio3;
	/**
	 * Holds one entry per page, indexed by pager position; its size has to stay in step with the
	 * adapter's fixed count of 3.
	 */
	private List<InfoData> infoDatas;
	private View rootView;
	private int imageW = 0;
	private int imageH = 0;
	private onSurelistener surelistener;
	public GuideDialog(Activity activity) {
		mActivity = activity;
		mDialog = new Dialog(activity, R.style.dialog_notitle_nobeside);
		rootView = activity.getLayoutInflater().inflate(
				R.layout.dialog_guide, null);
		mDialog.setContentView(rootView);
		mDialog.getWindow().setWindowAnimations(R.style.dialog_guide_animation);
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.setCancelable(false);
		// Order matters: the page data and the image size have to exist before init() installs the
		// adapter that reads them.
		infoDatas=getInfoDatas();
		setSize();
		init();
	}
	private void setSize()
	{
		int screenw = Config.getDisplayWidth(mActivity);
		Config.getDisplayHeight(mActivity);
		// only the bounds of the first guide image are read to get its aspect ratio
		BitmapFactory.Options options1 = new BitmapFactory.Options();
		options1.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(mActivity.getResources(),
				R.drawable.guide1, options1);
		int iw=options1.outWidth;
		int ih=options1.outHeight;
		// The image is 100 px narrower than the screen, and its height keeps the source ratio with
		// integer division. For example, a 1080 px screen and an 800x600 image give 980 and
		// 980*600/800 = 735.
		imageW=screenw-100;
		imageH=imageW*ih/iw;
		WindowManager.LayoutParams lp=mDialog.getWindow().getAttributes();
		lp.width=imageW;
		// The window is twice the image height, which leaves room below the picture for the title,
		// content and button.
		lp.height=imageH*2;
		mDialog.getWindow().setAttributes(lp);
	}
	private void init()
	{
		mViewPager=(ViewPager) mDialog.findViewById(R.id.dialog_guide_viewpager);
		mRadioGroup=(RadioGroup) mDialog.findViewById(R.id.dialog_guide_radiogroup);
		mRedio1=(ImageButton) mDialog.findViewById(R.id.dialog_guide_image_1);
		mRedio2=(ImageButton) mDialog.findViewById(R.id.dialog_guide_image_2);
		// These fields are typed ImageView but cast to ImageButton, so the layout has to declare
		// these ids as ImageButton.
		mRedio3=(ImageButton) mDialog.findViewById(R.id.dialog_guide_image_3);
		
		mViewPager.setAdapter(new PagerAdapter() {
			
			@Override
			public boolean isViewFromObject(View arg0, Object arg1) {
				return arg0 == arg1;
			}
			
			@Override
			public int getCount() {
				// Fixed at three pages, matching the three entries built in getInfoDatas; adding
				// an entry without changing this leaves it unreachable.
				return 3;
			}
			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				// Each page is inflated fresh and sized to the computed image dimensions, so every
				// picture matches the dialog width set in setSize.
				View picView=mActivity.getLayoutInflater().inflate(R.layout.dialog_guide_pager_item, null);
				ImageView picviewImageView=(ImageView) picView.findViewById(R.id.dialog_guide_pager_item_image);
				LinearLayout.LayoutParams lp=(LinearLayout.LayoutParams) picviewImageView.getLayoutParams();
				lp.width=imageW;
				lp.height=imageH;
				picviewImageView.setLayoutParams(lp);
				TextView titleTextView=(TextView) picView.findViewById(R.id.dialog_guide_pager_item_text_title);
				TextView contentTextView=(TextView) picView.findViewById(R.id.dialog_guide_pager_item_text_content);
				Button sureBtn=(Button) picView.findViewById(R.id.dialog_guide_pager_item_button_sure);
				InfoData infoData=infoDatas.get(position);
				picviewImageView.setImageResource(infoData.getImageId());
				titleTextView.setText(infoData.getTitle());
				contentTextView.setText(infoData.getContent());
				// Only entries with canSure get a visible button with a click handler; on the
				// others the button keeps whatever visibility the layout gives it.
				if (infoData.isCanSure()) {
					sureBtn.setVisibility(View.VISIBLE);
					sureBtn.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// The dialog closes before onSure runs, and the callback is skipped
							// when no listener is set.
							dismiss();
							if (surelistener!=null) {
								surelistener.onSure();
							}
						}
					});
				}
				container.addView(picView);
				return picView;
			}
			@Override
			public void destroyItem(ViewGroup container, int position,
					Object object) {
				// Removes the view that instantiateItem added, so the pager releases pages it is
				// no longer keeping.
				container.removeView((View) object);
			}
		});
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int arg0) {
				// Page selection only changes the checked radio id; the dot images are updated by
				// the checked-change listener below.
				switch (arg0) {
				case 0:
					mRadioGroup.check(mRedio1.getId());
					break;
				case 1:
					mRadioGroup.check(mRedio2.getId());
					break;
				case 2:
					mRadioGroup.check(mRedio3.getId());
					break;

				default:
					break;
				}
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
				
			}
		});
		mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// The dot for the checked page is drawn black and the other two grey.
				if (checkedId==mRedio1.getId()) {
					mRedio1.setImageResource(R.drawable.solid_circle_black);
					mRedio2.setImageResource(R.drawable.solid_circle_grey);
					mRedio3.setImageResource(R.drawable.solid_circle_grey);
				}else if (checkedId==mRedio2.getId()) {
					mRedio1.setImageResource(R.drawable.solid_circle_grey);
					mRedio2.setImageResource(R.drawable.solid_circle_black);
					mRedio3.setImageResource(R.drawable.solid_circle_grey);
				}else if (checkedId==mRedio3.getId()) {
					mRedio1.setImageResource(R.drawable.solid_circle_grey);
					mRedio2.setImageResource(R.drawable.solid_circle_grey);
					mRedio3.setImageResource(R.drawable.solid_circle_black);
				}
			}
		});
	}
	

	public onSurelistener getSurelistener() {
		return surelistener;
	}
	/**
	 * Returns this, so the listener can be set in the same expression that creates the dialog.
	 */
	public GuideDialog setSurelistener(onSurelistener surelistener) {
		this.surelistener = surelistener;
		return this;
	}
	public void show()
	{
		mDialog.show();
	}
	public void dismiss(){
		mDialog.dismiss();
	}
	public interface onSurelistener{
		public void onSure();
	}
	/**
	 * Builds three pages in display order. Only the third sets canSure, which makes it the only
	 * page with a working confirm button.
	 */
	private List<InfoData> getInfoDatas(){
		List<InfoData> datas=new ArrayList<GuideDialog.InfoData>();
		InfoData infoData=new InfoData();
		infoData.setCanSure(false);
		infoData.setImageId(R.drawable.guide1);
		infoData.setTitle("在家练得还不过瘾？");
		infoData.setContent("乐动空间健身一卡通帮您任性体验全城健身房");
		datas.add(infoData);
		InfoData infoData1=new InfoData();
		infoData1.setCanSure(false);
		infoData1.setImageId(R.drawable.guide2);
		infoData1.setTitle("练器械太单调？");
		infoData1.setContent("瑜伽、普拉提、搏击操...花样课程任你选择");
		datas.add(infoData1);
		InfoData infoData2=new InfoData();
		infoData2.setCanSure(true);
		infoData2.setImageId(R.drawable.guide3);
		infoData2.setTitle("轻松购买，一键预约");
		infoData2.setContent("移步电脑打开网站gymcard.example购买“一卡通”\n手握乐动空间app即可随时预约");
		datas.add(infoData2);
		return datas;
	}
	private class InfoData{
		public InfoData() {
		}
		/**
		 * Defaults are -1 for the image and empty strings, so an entry that is never set shows no
		 * text.
		 */
		private int imageId=-1;
		private String title=new String();
		private String content=new String();
		private boolean canSure=false;
		
		public int getImageId() {
			return imageId;
		}
		public void setImageId(int imageId) {
			this.imageId = imageId;
		}
		public String getTitle() {
			return title;
		}
		public void setTitle(String title) {
			this.title = title;
		}
		public String getContent() {
			return content;
		}
		public void setContent(String content) {
			this.content = content;
		}
		public boolean isCanSure() {
			return canSure;
		}
		public void setCanSure(boolean canSure) {
			this.canSure = canSure;
		}
		
	}
}
