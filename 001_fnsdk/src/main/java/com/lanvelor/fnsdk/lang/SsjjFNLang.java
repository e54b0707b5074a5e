/*
 * Holds process-wide static tables of service addresses and user-facing messages. Addresses come
 * in two tiers: base addresses set by initInland, and endpoint addresses that initSubUrl derives
 * from those bases, partly rerouted through concat when enableMulti is on. The static block builds
 * both tiers once at class load. setLang swaps in a subclass by instantiating it, rebuilding the
 * derived tier and then calling its afterInit hook, so changes made in the subclass's construction
 * reach the endpoints. Every value is a shared public static with no locking, so callers see
 * whatever the last setLang left behind.
 */
package com.lanvelor.fnsdk.lang;

import android.util.Log;

import com.lanvelor.fnsdk.core.LogUtil;
import com.lanvelor.fnsdk.core.SsjjFNUtility;

/**
 * 语言及网址配置
 * 
 * <p>子类通过 {@link #setLang(String)} 或 {@link #setLang(Class)} 加载, 
 * 加载后会重新生成子网址并调用 {@link #afterInit()}</p>
 */
public class SsjjFNLang 
{
	//简中-大陆
	public static String LANG_ZH_CN = "";	
	//繁中-台湾
	public static String LANG_ZH_TW = "";
	//繁中-香港
	public static String LANG_ZH_HK = "";
	//英语
	public static String LANG_EN = "";	
	
	public static boolean isHW = false;

	//基础网址
	public static String URL_UDP;
	public static String URL_SHARE;
	public static String URL_FNS;
	public static String URL_FNSS;
	public static String URL_FNAPI;
	public static String URL_FNAPIS;
	public static String URL_FXD;
	public static String URL_FXD_TEST;
	public static String URL_API;
	
	//多服模式 部分接口改用URL_FNAPI
	public static boolean enableMulti = true;

	static {
		// Static initializers run in textual order, so this runs before the initializers further
		// down. Fields below that have no initializer keep what initSubUrl assigns here; giving
		// one of them an initializer would silently overwrite it.
		initInland();
		// Must follow initInland, since every derived address reads the base fields it sets.
		initSubUrl();
	}
	
	//BGP网址
	public static String[][] URL_BGPS = {
		{SsjjFNUtility.dd(""), SsjjFNUtility.dd("")},		
		{SsjjFNUtility.dd(""), SsjjFNUtility.dd("")}
	};
	
	//日志
	public static String URL_LOG;
	public static String URL_INIT_INFO;
	//进游戏
	public static String URL_ENTER_GAME;	
	
	//获取分享
	public static String URL_GET_SHARE;
	public static String URL_GET_SHARE_CFG;
	public static String URL_SHARE_STAT;
	
	
	//获取配置
	public static String URL_CFG;
	//第二套配置
	public static String URL_CFG2;
	public static String URL_LON;
	//下单
	public static String URL_ORDER;
	public static String URL_ORDER_SPECIAL;
	//更新
	public static String URL_UPDATE;
	//游客登陆
	public static String URL_TEMPLOGIN;
	//游客绑定
	public static String URL_TEMPBIND;
	public static String URL_UP;
	//上报角色信息
	public static String URL_ROLE;
	public static String URL_SINGLE_O;
	public static String URL_CHECK;
	//上报
	public static String URL_REPOET;

	//查询邀请码 (邀请码)
	public static String URL_GET_INVITE;
	public static String URL_GET_INVITE_TEST;
	//查询拼图 (邀请码)
	public static String URL_GET_PUZZLE;
	public static String URL_GET_PUZZLE_TEST;
	//获取我的分享信息 (邀请码)
	public static String URL_GET_SHARE_DATA;
	public static String URL_GET_SHARE_DATA_TEST;
	public static String URL_GET_SHARE_PRICE_CFG;
	public static String URL_INIT_SHARE_PRICE;
	public static String URL_POST_LINK_TEST;
	public static String URL_POST_LINK;

	//更新fcode
	public  static String URL_UP_FCODE;	
	//获取公网地址
	public static String URL_GET_IP;

	/**
	 * 日志前缀
	 */
	public static String TAG = "";
	
	/**
	 * 更新界面
	 */
	public static String MSG_NEW_UPDATE = "有最新的软件包哦，亲快下载吧~";
	public static String MSG_FORCE_UPDATE = "亲，由于添加了新的功能，需要下载新的包才能使用哦~";
	public static String MSG_VERSION_UPDATE = "";
	public static String MSG_FOUND_NEW_VERSION = "";
	public static String MSG_UID_IS_INVAILID = "";
	public static String MSG_UPDATING = "";
    public static String MSG_UPDATING2 = "";
    public static String MSG_DOWNLOAD_FINISH = "";    
    public static String MSG_DOWNLOAD_FINISH_AND_INSTALL = "下载完成，请安装";
    public static String MSG_INSTALL_NOW = "";   
    public static String MSG_PLEASE_INSTALL = "您已下载完最新版本，请安装。";	
    
    public static String MSG_LOGIN_FAIL = "";
    
    public static String MSG_I_KNOW = "";
    
    public static String MSG_NEXT_TIME = "";
    public static String MSG_INSTALL = "";    
    public static String MSG_CLICK_TO_INSTALL = "";
    
    public static String MSG_UPDATE = "";
    public static String MSG_EXIT = "";
    public static String MSG_CANCEL = "";
    
    public static String MSG_NET_ERROR = "";
    public static String MSG_NET_BREAK = "";
    public static String MSG_NOT_FOUND_SDCARD = "没有找到可用的存储卡";
		
	public static void initInland() {
		
		URL_UDP = SsjjFNUtility.dd("");		
		// URL_SHARE copies the current value rather than tracking URL_UDP, so code that later
		// changes URL_UDP must set URL_SHARE too if shared endpoints should move with it.
		URL_SHARE = URL_UDP;
		URL_FNS = SsjjFNUtility.dd("");
		URL_FNSS = SsjjFNUtility.dd("");
		URL_FNAPI = SsjjFNUtility.dd("");
		URL_FNAPIS = SsjjFNUtility.dd("");
		URL_FXD = SsjjFNUtility.dd("");
		URL_FXD_TEST = SsjjFNUtility.dd("");
		URL_API = SsjjFNUtility.dd("");
	}
	
	/**
	 * Rebuilds every derived address from the current base fields, so it has to run again whenever
	 * a base field changes; setLang does this after creating its subclass.
	 */
	public static void initSubUrl() {
		// Unlike the others, the log endpoint is the bare URL_UDP base with no suffix.
		URL_LOG = URL_UDP;
		URL_INIT_INFO = URL_UDP + SsjjFNUtility.dd("");
		URL_ENTER_GAME =  URL_SHARE + SsjjFNUtility.dd("");		
		URL_GET_SHARE =  URL_SHARE + SsjjFNUtility.dd("");
		URL_GET_SHARE_CFG =  URL_SHARE + SsjjFNUtility.dd("");
		URL_SHARE_STAT = URL_SHARE + SsjjFNUtility.dd("");		
		URL_CFG = URL_FNS + SsjjFNUtility.dd("");
		URL_LON = URL_FNS + SsjjFNUtility.dd("");		
		URL_ORDER = URL_FNS + SsjjFNUtility.dd("");
		URL_ORDER_SPECIAL = URL_FNS + SsjjFNUtility.dd("");
		URL_UPDATE= URL_FNS + SsjjFNUtility.dd("");
		URL_TEMPLOGIN = URL_FNS + SsjjFNUtility.dd("");
		URL_TEMPBIND = URL_FNS + SsjjFNUtility.dd("");
		URL_UP = URL_FNS + SsjjFNUtility.dd("");
		URL_ROLE = URL_FNS + SsjjFNUtility.dd("");
		URL_CHECK = URL_API +  SsjjFNUtility.dd("");
		URL_REPOET = URL_FNS + SsjjFNUtility.dd("");
		
		URL_CFG2 = URL_FNSS + SsjjFNUtility.dd("");
		URL_SINGLE_O = URL_FNSS + SsjjFNUtility.dd("");

		URL_GET_INVITE = URL_FXD + SsjjFNUtility.dd("");
		URL_GET_INVITE_TEST = URL_FXD_TEST + SsjjFNUtility.dd("");

		URL_GET_PUZZLE = URL_FXD + SsjjFNUtility.dd("");
		URL_GET_PUZZLE_TEST = URL_FXD_TEST + SsjjFNUtility.dd("");

		URL_GET_SHARE_DATA = URL_FXD + SsjjFNUtility.dd("");
		URL_GET_SHARE_DATA_TEST = URL_FXD_TEST + SsjjFNUtility.dd("");

		URL_GET_SHARE_PRICE_CFG = URL_FXD + SsjjFNUtility.dd("");
		URL_INIT_SHARE_PRICE = URL_FXD + SsjjFNUtility.dd("");

		URL_POST_LINK_TEST = URL_FXD_TEST + SsjjFNUtility.dd("");
		URL_POST_LINK = URL_FXD + SsjjFNUtility.dd("");
		
		URL_UP_FCODE = URL_API + SsjjFNUtility.dd("");

		URL_GET_IP = SsjjFNUtility.dd("");
		
		// When on, these six endpoints are rebuilt on URL_FNAPI, replacing the values just
		// assigned above. Changing enableMulti only takes effect at the next initSubUrl call.
		if(enableMulti) {
			URL_CFG = concat(URL_FNAPI, SsjjFNUtility.dd(""));
			URL_CFG2 = concat(URL_FNAPI, SsjjFNUtility.dd(""));
			URL_UPDATE = concat(URL_FNAPI, SsjjFNUtility.dd(""));
			URL_LON = concat(URL_FNAPI, SsjjFNUtility.dd(""));
			URL_UP = concat(URL_FNAPI, SsjjFNUtility.dd(""));
			URL_ROLE = concat(URL_FNAPI, SsjjFNUtility.dd(""));
		}		
	}
	
	/**
	 * Joins two address parts with exactly one slash between them. Null counts as empty, and an
	 * empty side returns the other side unchanged.
	 */
	public static String concat(String l, String r) {
		if(l == null) {
			l = "";
		}
		
		if(r == null) {
			r = "";
		}
		
		if(l.length() == 0) {
			return r;
		}
		
		if(r.length() == 0) {
			return l;
		}
		
		boolean beginLeft = l.endsWith("/");
		boolean beginRight = r.startsWith("/");
		
		// Examples: concat("a/", "/b") drops one slash to give "a/b"; concat("a", "b") inserts one
		// to give "a/b"; concat("a/", "b") just appends to give "a/b".
		if( beginLeft && beginRight) {
			return l + r.substring(1);
		} else if(!beginLeft && !beginRight) {
			return l + "/" + r;
		} else {
			return l + r;
		}
		
	}

	/**
	 * Hook called by setLang after the derived addresses are rebuilt, so overrides can read or
	 * adjust the final endpoint values.
	 */
	public void afterInit()
	{
	}
	
	/**
	 * 按类名加载定制化子类
	 * 
	 * @param value	定制化类名
	 */
	public static void setLang(String value) {	
		// String concatenation turns a null value into the text "null", so Class.forName fails and
		// the catch below logs it instead of throwing.
		String name = "" + value;
		
		LogUtil.i("setLang: " + value);

		try {
			// Class.forName also initializes the class, running any static initializers in the
			// subclass before its constructor. The class needs a public no-argument constructor.
			SsjjFNLang lang = (SsjjFNLang) Class.forName(name).getConstructor().newInstance();
			
			SsjjFNLang.initSubUrl();
			lang.afterInit();
		} catch (Exception e) {
			// Any failure, including a bad cast, a missing constructor or an exception thrown by
			// the constructor, is only logged. After such a failure the addresses are not rebuilt.
			Log.e("", "not found " +value);
		}
	}
	
	/**
	 * 加载定制化子类
	 * 
	 * @param langSubClass	定制化类
	 */
	public static void setLang(Class<? extends SsjjFNLang> langSubClass) {
		
		// A null class is ignored without logging.
		if(langSubClass != null) {
			
			LogUtil.i("setLang: " + langSubClass.getSimpleName());
			
			try {		
				SsjjFNLang lang = langSubClass.getConstructor().newInstance();
				// Runs after construction so base addresses assigned by the subclass are picked
				// up, and before afterInit so the hook sees the rebuilt endpoints.
				SsjjFNLang.initSubUrl();
				lang.afterInit();
			} catch (Exception e) {
				// Failures are printed and swallowed, leaving the previous address tables in
				// place.
				e.printStackTrace();
			}
		}		
	}
}
