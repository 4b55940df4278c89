/*
 * Keeps the HTTP endpoints as static strings made by appending fixed paths to baseUrl, plus a few
 * int status codes and two sticker drawable tables. The endpoint strings are evaluated once when
 * the class loads. Assigning baseUrl later changes nothing until rebuildUrls runs, which is why
 * ServerList.setServer sets baseUrl first and then rebuilds.
 */
package com.ralvono.util;

import com.ralvono.R;

public final class Urls {
	/**
	 * Must end with a slash, because every path below is appended without one; for example,
	 * baseUrl plus "api/uploadimg" gives uploadImageUrl.
	 */
	public static String baseUrl = "https://web.example/public_html/";
	public static String forgotPasswordUrl = baseUrl + "user/forgotpassword";
	public static String facebookRegisterUrl = baseUrl + "registerviafacebook";
	public static String facebookCheckUrl = baseUrl
			+ "registerviafacebook/check";
	public static String facebookAvatarUrl = baseUrl
			+ "registerviafacebook/saveavatar";
	public static String stickerUrl = baseUrl + "sticker/";
	public static String termsUrl = baseUrl + "dieukhoan/";
	public static String phoneRegisterUrl = baseUrl + "registerviaphone";
	public static String phoneActivateUrl = baseUrl + "registerviaphone/active";
	public static String phoneForgotUrl = baseUrl + "forgotpassviaphone";
	public static String phoneChangePassUrl = baseUrl
			+ "forgotpassviaphone/changepass";
	public static String uploadImageUrl = baseUrl + "api/uploadimg";
	public static String uploadFileUrl = baseUrl + "api/uploadmessagefile";
	/**
	 * Plain int codes with no behavior attached here; they are static and not final, so other code
	 * can reassign them.
	 */
	public static int statusUpdatingChats = 3;
	public static int statusChatsUpdated = 4;
	public static int statusChatsAndFilesUpdated = 10;

	/**
	 * Recomputes every endpoint field above from the current baseUrl. Each path must match its
	 * initializer, or values before and after a rebuild would differ. ServerList.uploadTempUrl is
	 * final and lives in ServerList, so it is not updated here.
	 */
	public static void rebuildUrls() {
		forgotPasswordUrl = baseUrl + "user/forgotpassword";
		facebookRegisterUrl = baseUrl + "registerviafacebook";
		facebookCheckUrl = baseUrl + "registerviafacebook/check";
		facebookAvatarUrl = baseUrl + "registerviafacebook/saveavatar";
		stickerUrl = baseUrl + "sticker/";
		termsUrl = baseUrl + "dieukhoan/";
		phoneRegisterUrl = baseUrl + "registerviaphone";
		phoneActivateUrl = baseUrl + "registerviaphone/active";
		phoneForgotUrl = baseUrl + "forgotpassviaphone";
		phoneChangePassUrl = baseUrl + "forgotpassviaphone/changepass";
		uploadImageUrl = baseUrl + "api/uploadimg";
		uploadFileUrl = baseUrl + "api/uploadmessagefile";
	}

	/**
	 * Two parallel tables listing the same fifty drawables in the same order, so index i names
	 * sticker st_(i+1) in both; for example, index 0 is azstack_st_01.
	 */
	public static final class StickerResources  {
		/**
		 * Not final, so the array reference can be replaced at run time, unlike stickerIdsLarge;
		 * the entries of either array can still be changed.
		 */
		public static int[] stickerIdsSmall = {
				R.drawable.azstack_st_01, R.drawable.azstack_st_02, R.drawable.azstack_st_03,
				R.drawable.azstack_st_04, R.drawable.azstack_st_05, R.drawable.azstack_st_06,
				R.drawable.azstack_st_07, R.drawable.azstack_st_08, R.drawable.azstack_st_09,
				R.drawable.azstack_st_10, R.drawable.azstack_st_11, R.drawable.azstack_st_12,
				R.drawable.azstack_st_13, R.drawable.azstack_st_14, R.drawable.azstack_st_15,
				R.drawable.azstack_st_16, R.drawable.azstack_st_17, R.drawable.azstack_st_18,
				R.drawable.azstack_st_19, R.drawable.azstack_st_20, R.drawable.azstack_st_21,
				R.drawable.azstack_st_22, R.drawable.azstack_st_23, R.drawable.azstack_st_24,
				R.drawable.azstack_st_25, R.drawable.azstack_st_26, R.drawable.azstack_st_27,
				R.drawable.azstack_st_28, R.drawable.azstack_st_29, R.drawable.azstack_st_30,
				R.drawable.azstack_st_31, R.drawable.azstack_st_32, R.drawable.azstack_st_33,
				R.drawable.azstack_st_34, R.drawable.azstack_st_35, R.drawable.azstack_st_36,
				R.drawable.azstack_st_37, R.drawable.azstack_st_38, R.drawable.azstack_st_39,
				R.drawable.azstack_st_40, R.drawable.azstack_st_41, R.drawable.azstack_st_42,
				R.drawable.azstack_st_43, R.drawable.azstack_st_44, R.drawable.azstack_st_45,
				R.drawable.azstack_st_46, R.drawable.azstack_st_47, R.drawable.azstack_st_48,
				R.drawable.azstack_st_49, R.drawable.azstack_st_50 };
		
		/**
		 * A new sticker must be added at the same index here and in stickerIdsSmall to keep the
		 * two tables aligned.
		 */
		public static final int[] stickerIdsLarge = {
				R.drawable.azstack_st_01, R.drawable.azstack_st_02, R.drawable.azstack_st_03,
				R.drawable.azstack_st_04, R.drawable.azstack_st_05, R.drawable.azstack_st_06,
				R.drawable.azstack_st_07, R.drawable.azstack_st_08, R.drawable.azstack_st_09,
				R.drawable.azstack_st_10, R.drawable.azstack_st_11, R.drawable.azstack_st_12,
				R.drawable.azstack_st_13, R.drawable.azstack_st_14, R.drawable.azstack_st_15,
				R.drawable.azstack_st_16, R.drawable.azstack_st_17, R.drawable.azstack_st_18,
				R.drawable.azstack_st_19, R.drawable.azstack_st_20, R.drawable.azstack_st_21,
				R.drawable.azstack_st_22, R.drawable.azstack_st_23, R.drawable.azstack_st_24,
				R.drawable.azstack_st_25, R.drawable.azstack_st_26, R.drawable.azstack_st_27,
				R.drawable.azstack_st_28, R.drawable.azstack_st_29, R.drawable.azstack_st_30,
				R.drawable.azstack_st_31, R.drawable.azstack_st_32, R.drawable.azstack_st_33,
				R.drawable.azstack_st_34, R.drawable.azstack_st_35, R.drawable.azstack_st_36,
				R.drawable.azstack_st_37, R.drawable.azstack_st_38, R.drawable.azstack_st_39,
				R.drawable.azstack_st_40, R.drawable.azstack_st_41, R.drawable.azstack_st_42,
				R.drawable.azstack_st_43, R.drawable.azstack_st_44, R.drawable.azstack_st_45,
				R.drawable.azstack_st_46, R.drawable.azstack_st_47, R.drawable.azstack_st_48,
				R.drawable.azstack_st_49, R.drawable.azstack_st_50 };

	}

}
