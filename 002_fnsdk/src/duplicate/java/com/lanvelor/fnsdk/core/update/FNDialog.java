/*
 * Wraps an Android Dialog in a borderless, full-screen window and builds its content in a fixed
 * order. The constructor caches the context, resources, package name and orientation. It then
 * creates the dialog and attaches a dismiss listener that calls release(). Last it lays out the
 * content: a layout from getResId() is inflated, the subclass's inflate() hook runs, and whatever
 * view is left in the view field is stretched into a FrameLayout that becomes the dialog content.
 * The static fullScreen and noTitleBar switches are read only when a dialog is created. Because
 * all of this runs inside the base constructor, subclass hooks run before subclass field
 * initializers.
 */
package com.lanvelor.fnsdk.core.update;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * 提示界面基类* 通过 Dialog 形式来实现的布局及设置相关操作。
 * 对Dialog 进行 封装
 * inflate 添加布局
 */
public abstract class FNDialog {
	
	/** 上下文 */
	protected Context context;
	/** 视图对象 */
	protected View view;
	/** 全局对话框 */
	protected Dialog dialog;
	/** 横向还是竖向**/
	protected int orientation ;
	/** 所属包名 **/
	protected String packageName;
	/** 资源 **/
	protected Resources resources ;

	protected FrameLayout layoutAll ;
	
	public FNDialog(Context context){
		this.context = context;
		this.orientation = context.getResources().getConfiguration().orientation;
		this.resources = context.getResources();
		this.packageName = context.getPackageName();
		this.initDialog();
	}
	
	/** 初始化对话框 */
	private void initDialog(){
		dialog = getDialog(context);
		// Any dismissal, whether by dismiss(), a back press hook or a touch outside, ends in
		// release(), so context is null afterwards.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				release();
			}
		});
		initLayout();
	}
	
	/** 布局 布局文件*/
	private void initLayout(){
		layoutAll = new FrameLayout(context){
			@Override
			public void onWindowFocusChanged(boolean hasWindowFocus) {
				super.onWindowFocusChanged(hasWindowFocus);
				// On every focus gain, not just the first, the window is set back to MATCH_PARENT
				// width and height.
				if(hasWindowFocus){
					if (dialog != null){
						//用于拉大dialog尺寸
						WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
						lp.width = LayoutParams.MATCH_PARENT;
						lp.height = LayoutParams.MATCH_PARENT;
						dialog.getWindow().setAttributes(lp);
					}
				}
			}
		};
		//初始化 视图
		int res = getResId();
		// A zero id means there is no layout resource, and inflate() must then build view itself.
		if(res != 0){
			//把view set 到 dialog 上
			view = LayoutInflater.from(context).inflate(res, null); //此处view 为全屏布局
		}
		inflate();
		
		// If neither step produced a view, the dialog shows an empty FrameLayout.
		if(view != null){
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
			layoutAll.addView(view,params);
		}
		//设置 dialog
		dialog.setContentView(layoutAll);
	}


	private static boolean fullScreen = true;
	private static boolean noTitleBar = true;

	//是否全屏
	public static void setFullScreen(boolean fullScreen){
		FNDialog.fullScreen = fullScreen;
	}

	//是否去掉标题栏
	public static void setNoTitleBar(boolean noTitleBar){
		FNDialog.noTitleBar = noTitleBar;
	}

	/** 初始dialog */
	protected Dialog getDialog(Context context){
		int themeInd = 0;
		int gravity = Gravity.CENTER; // 默认中间位置
		final Dialog dialog = new Dialog(context, themeInd){

			@Override
			public void onBackPressed() {
				// Back presses go to the subclass hook instead of Dialog's default cancel, so the
				// dialog closes only if the hook dismisses it.
				FNDialog.this.onBackPressed();
			}
		};
		Window window = dialog.getWindow();

		// Dialog requires the no-title feature to be requested before content is set;
		// setContentView only runs later, in initLayout().
		if(noTitleBar)
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		if(fullScreen)
			window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);

		if(themeInd > 0)
			dialog.getContext().setTheme(themeInd);
		WindowManager.LayoutParams params = window.getAttributes();
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		params.height = ViewGroup.LayoutParams.MATCH_PARENT;
		params.gravity = gravity;
		params.horizontalMargin = 0;
		params.verticalMargin = 0;
		params.horizontalWeight = 0;
		params.verticalWeight = 0;
		params.alpha = 1;
		window.setAttributes(params);
		// A null window background and a transparent, unpadded decor view leave only the content
		// view visible, edge to edge.
		window.setBackgroundDrawable(null);

		dialog.onWindowAttributesChanged(params);
		dialog.setCanceledOnTouchOutside(true);
		View view = window.getDecorView();
		view.setBackgroundColor(0);
		view.setPadding(0, 0, 0, 0);
		return dialog;
	}

	/** 返回资源ID */
	protected abstract int getResId();
	/** 构建视图 */
	protected abstract void inflate();
	protected abstract void onBackPressed();
	
	/** 设置dialog的窗口类型，默认为2即WindowManager.LayoutParams.TYPE_APPLICATION  */
	protected int getDialogWindowType(){
		return WindowManager.LayoutParams.TYPE_APPLICATION;
	}
	
	/** 根据ID获取控件 */
	protected <T extends View> T findViewById(int id){
		// Searches only inside view, not layoutAll. It returns null when no view was built or the
		// id is absent, and the unchecked cast means a wrong T fails at the caller.
		View target = null;
		if (null != view){
			target = view.findViewById(id);
		}
		return (T) target;
	}

	/** 显示dialog */
	public void show(){
		if (null != dialog){
			dialog.show();
		}
	}
	
	/** 隐藏dialog */
	public void hide(){
		// hide() keeps the dialog object, so show() can display it again.
		if (null != dialog && dialog.isShowing()){
			dialog.hide();
		}
	}
	
	/** 关闭dialog */
	public void dismiss(){
		if (null != dialog && dialog.isShowing()){
			dialog.dismiss();
		}
		// Once dialog is cleared, show() does nothing and isShowing() returns false, so this
		// instance cannot be reopened.
		dialog = null;
	}

	/** 检查dialog是否显示 */
	public boolean isShowing(){
		boolean ret = false;
		if (dialog != null){
			ret =  dialog.isShowing();
		}
		return ret;
	}
	
	/** 释放变量 */
	protected void release(){
		context = null;
	}
	
}
