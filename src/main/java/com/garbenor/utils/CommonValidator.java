/*
 * Checks that a string is a whole mobile number: eleven digits, starting with 1 and then 3, 4, 5
 * or 8.
 */
package com.garbenor.utils;

public class CommonValidator {
	
	public static String mobileExp = "[1][3458]\\d{9}";

	// 验证手机号
	public static boolean validateMobile(String str) {
		if(str!=null && str.length()>0){
			if(str.matches(mobileExp)){
				return true;
			}else{
				return false; // 格式有误
			}
		}else{
			return false;  // 未输入号码
		}
	}
}
