/*
 * Compile-time settings that pick the store a build targets: numeric ids for distribution stores,
 * the active store and build flags. APP_STORE holds the Google Play id and the three build flags
 * are false. These are static final primitives with constant initializers, so they are inlined
 * into code that reads them and changing one means recompiling that code.
 */
package com.evromex.utils;

public final class TitanConfig
{
	/**
	 * Ids do not follow declaration order. Across this class they cover 2 through 35, each used
	 * once, so a new store needs an id outside that range.
	 */
	static public final int APP_STORE_GOOGLE_PLAY = 2;
	static public final int APP_STORE_AMAZON = 28;
	static public final int APP_STORE_SAMSUNG = 27;
	static public final int APP_STORE_CAFE_BAZAAR = 29;
	static public final int APP_STORE_TENCENT = 34;
	static public final int APP_STORE_FACEBOOK = 35;

	/**
	 * This flag is set apart from APP_STORE, so switching the target store means updating both.
	 */
	static public final boolean USING_GOOGLE_PLAY = true;

	static public final int APP_STORE = APP_STORE_GOOGLE_PLAY;


	// KUNLUN
	static public final int APP_STORE_KUNLUN_360 = 3;
	static public final int APP_STORE_KUNLUN_UC = 4;
	static public final int APP_STORE_KUNLUN_BAIDU_DUOKU = 5;
	static public final int APP_STORE_KUNLUN_XIAOMI = 6;
	static public final int APP_STORE_KUNLUN_OPPO = 7;
	static public final int APP_STORE_KUNLUN_HUAWEI = 8;
	static public final int APP_STORE_KUNLUN_DOWNJOY = 9;
	static public final int APP_STORE_KUNLUN_WANDOUJIA = 10;
	static public final int APP_STORE_KUNLUN_LENOVO = 11;
	static public final int APP_STORE_KUNLUN_91 = 12;
	static public final int APP_STORE_KUNLUN_TENCENT_YINGYONGBAO = 13;
	static public final int APP_STORE_KUNLUN_LANDING_PAGE = 14;
	static public final int APP_STORE_KUNLUN_ANZHI = 15;
	static public final int APP_STORE_KUNLUN_VIVO = 16;
	static public final int APP_STORE_KUNLUN_AZSC = 17;
	static public final int APP_STORE_KUNLUN_BAIDU_TIEBA = 18;
	static public final int APP_STORE_KUNLUN_BAIDU = 19;
	static public final int APP_STORE_KUNLUN_4399 = 20;
	static public final int APP_STORE_KUNLUN_APP_CHINA = 21;
	static public final int APP_STORE_KUNLUN_YOUKU = 22;
	static public final int APP_STORE_KUNLUN_CHINA_MOBILE = 23;
	static public final int APP_STORE_KUNLUN_CHINA_TELECOM = 24;
	static public final int APP_STORE_KUNLUN_CHINA_UNICOM = 25;
	static public final int APP_STORE_KUNLUN_KINGSOFT = 26;
	static public final int APP_STORE_KUNLUN_MHA = 30;
	static public final int APP_STORE_KUNLUN_GIONEE = 31;
	static public final int APP_STORE_KUNLUN_COOLPAD = 32;
	static public final int APP_STORE_KUNLUN_MEIZU = 33;

	/**
	 * All three flags are false. Because they are constants, an if testing one of them is settled
	 * at compile time.
	 */
	static public final boolean KUNLUN_BUILD = false;
	static public final boolean CHINESE_BUILD = false;
	static public final boolean TENCENT_BUILD = false;
}
