/*
 * Holds the app's shared constants: ad slot identifiers, three ad-type codes, the key strings for
 * each setting, and the HTTP endpoints whose responses other classes fetch and parse. All of them
 * are static final primitives or string literals, so Java copies their values into the classes
 * that use them at compile time, and changing a value means recompiling those classes as well.
 */
package com.quasarix.mm.model;

public class Constants
{
	// 广点通
	public static final String GDT_APPID = "YOUR_GDT_APP_ID";
	/**
	 * Slot identifiers for the page, launch and bar positions, grouped with the app id above.
	 */
	public static final String GDT_PAGE = "YOUR_GDT_PAGE_POS_ID";
	public static final String GDT_LAUNCH = "YOUR_GDT_LAUNCH_POS_ID";
	public static final String GDT_BAR = "YOUR_GDT_BAR_POS_ID";
	
	// 百度
	public static final String BD_APPID = "YOUR_BD_APP_ID";
	
	/**
	 * Three ad-type codes; each value must stay distinct so an equality check or switch on a
	 * stored type can still tell the sources apart.
	 */
	public static final int AD_TYPE_GDT = 0;
	public static final int AD_TYPE_BD = 1;
	public static final int AD_TYPE_WEB = 2;

	
	/****************************** SETTING *********************************/
	// 广告类型
	public static final String SETTING_INDEXADTYPE = "setting_indexAdType";
	/**
	 * Per-position ad-type keys that parallel the page, launch and bar slot ids above; the strings
	 * themselves are the lookup keys, so renaming one makes any value saved under the old string
	 * unreachable.
	 */
	public static final String SETTING_ADTYPEPAGE = "setting_adTypePage";
	public static final String SETTING_ADTYPELAUNCH = "setting_adTypeLaunch";
	public static final String SETTING_ADTYPEBAR = "setting_adTypeBar";
	// 广告显示频率
	public static final String SETTING_INDEXADTIME = "setting_indexAdTime";
	/**
	 * Paired with the interval key above, since frequency control needs both how often to show and
	 * when it was last shown.
	 */
	public static final String SETTING_INDEXADSHOWLASTTIME = "setting_indexAdShowLastTime";
	// 全站广告开关
	public static final String SETTING_ADFLAG = "setting_adFlag";
	// 开屏广告
	public static final String SETTING_LAUNCHADTIME = "setting_launchADTime";
	// 内容页广告
	public static final String SETTING_INDEXAD = "setting_indexAd";
	// 列表广告
	public static final String SETTING_INDEXBARAD = "setting_indexBarAd";
	/**
	 * Companion to the list-ad key above, kept next to it under the same heading.
	 */
	public static final String SETTING_BARREFRESH = "setting_barRefresh";
	// 内容页图片底部广告
	public static final String SETTING_PHOTOBAR = "setting_photoBar";
	// 底部横幅广告
	public static final String SETTING_BARAD = "setting_barAd";
	
	
	// WIFI下载
	public static final String SETTING = "setting";
	/**
	 * The plain "setting" string is grouped with the download and launch-time keys rather than
	 * acting as a prefix for them.
	 */
	public static final String SETTING_WIFI_DOWNLOAD = "setting_wifi_down";
	public static final String SETTING_LAUNCHTIME = "setting_launchTime";

	/****************************** URL *********************************/
	public static final String URL_FOCUS = "http://api.picapp.example:832/action/iso_action.php?action=focus";
	/**
	 * These endpoints call one script and differ only in the action query parameter; LoaderModel
	 * sends whatever string it is given as a GET without altering it.
	 */
	public static final String URL_RECOMMEND = "http://api.picapp.example:832/action/iso_action.php?action=recommend";
	public static final String URL_LIST = "http://api.picapp.example:832/action/iso_action.php?action=list";
	public static final String URL_PAGE = "http://api.picapp.example:832/action/iso_action.php?action=article";
	public static final String URL_CATE = "http://api.picapp.example:832/action/iso_action.php?action=cate";
	public static final String URL_SETTING = "http://api.picapp.example:832/action/iso_action.php?action=setting";
	/**
	 * The only endpoint served from a different host from the rest.
	 */
	public static final String URL_SETTING_RECOMMEND = "http://m.apprecommend.example/api/app_recommend.php?type=android";
	public static final String URL_FEEDBACK = "http://api.picapp.example:832/action/iso_action.php?action=feedback";
	/**
	 * Carries a fixed extra query parameter after the action.
	 */
	public static final String URL_UPDATE = "http://api.picapp.example:832/action/iso_action.php?action=update&qudao=umei";
	/**
	 * Ad endpoints use a separate script and are selected by the type parameter.
	 */
	public static final String URL_AD_LAUNCH ="http://api.picapp.example:832/action/pageAd.php?type=adLaunch";
	public static final String URL_AD_PAGE ="http://api.picapp.example:832/action/pageAd.php?type=adPage";
	public static final String URL_AD_BAR ="http://api.picapp.example:832/action/pageAd.php?type=adBar";
	/**
	 * Points at a PNG image rather than JSON, so passing it to LoaderModel would make its JSON
	 * parsing fail and report an exception.
	 */
	public static final String URL_ABOUT_PIC = "http://api.picapp.example:832/action/2vm.png";
}
