/*
 * Reports event verification as failed on every call by returning false.
 */
package kr.soltadex.wechat.mp.util;

public class VerifyEventEncrypt {
	public static boolean verifyEncrypt(){
		return false;
	}
}
