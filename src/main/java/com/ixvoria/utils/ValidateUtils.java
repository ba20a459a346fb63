/*
 * Validation helpers: is* methods report whether a value passes a rule, and assert* methods throw
 * ErrorMessage with an error code and message when it fails. Format checks use precompiled regular
 * expressions. isValidIdNum and isValidUnifiedSocialCreditCode also compute a checksum over the
 * first 17 characters and compare it with the last one.
 */
package com.ixvoria.utils;

import com.ixvoria.base.bean.ErrorMessage;
import com.ixvoria.base.bean.account.BaseAccountBean;

import java.util.Collection;
import java.util.regex.Pattern;

public class ValidateUtils {
	/** 统一社会信用代码 */
	private static final Pattern unifiedSocialCreditCodePattern = Pattern
			.compile("[0-9A-HJ-NPQRTUWXY]{2}\\d{6}[0-9A-HJ-NPQRTUWXY]{10}");
	/** 手机号 */
	private static final Pattern cellphonePattern = Pattern.compile("1\\d{10}");
	/**
	 * Allows 6 to 10 ASCII letters or digits, not all digits and not all letters: "abc123" passes,
	 * while "123456" and "abcdef" fail.
	 */
	private static final Pattern passwordPattern = Pattern.compile("^(?![0-9]+$)(?![a-zA-Z]+$)[0-9A-Za-z]{6,10}$");
	/**
	 * Used inside a regex character class: a plate starts with one of these characters or A-Z,
	 * then has 6 or 7 upper-case letters or digits, so 7 or 8 characters in all.
	 */
	private static final String vehicleValidChars = "京津沪渝冀豫云辽黑湘皖鲁新苏浙赣鄂桂甘晋蒙陕吉闽贵粤青藏川宁琼使领军A-Z";
	/** 车牌号 */
	private static final Pattern vehicleNumberPattern = Pattern
			.compile(String.format("^[%s]{1}[A-Z0-9]{6,7}$", vehicleValidChars));
	/** url地址 */
	private static final Pattern urlPattern = Pattern.compile("http[s]{0,1}://.{2,}$");

	private static final int PASSWORD_MIN_LENGTH = 6;
	/**
	 * Weight for each of the first 17 positions; IdNumValidate gives the required last character
	 * for each weighted sum mod 11.
	 */
	private static final int[] IdNumWeight = new int[] { 7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2 };
	private static final char[] IdNumValidate = new char[] { '1', '0', 'X', '9', '8', '7', '6', '5', '4', '3', '2' };
	private static final int IdNumLen = 18;

	/** 统一社会信用代码 */
	private static final String uniCodes = "0123456789ABCDEFGHJKLMNPQRTUWXY";

	public static void assertValidId(Long id) throws ErrorMessage {
		if (!isValidId(id)) {
			throw new ErrorMessage(ErrorMessage.ERR_INVALID_ID);
		}
	}

	public static boolean isValidId(Long id) {
		// Null and 0 are invalid; negative ids pass.
		return id != null && id != 0;
	}

	public static void assertEquals(String message, Object expected, Object actual) throws ErrorMessage {
		// expected must be non-null, since the comparison calls expected.equals.
		if (!expected.equals(actual)) {
			throw new ErrorMessage(message);
		}
	}

	public static boolean isEmpty(Collection collection) {
		return collection == null || collection.size() == 0;
	}

	public static void assertParaNotNull(Object obj, String objName) throws ErrorMessage {
		if (obj == null) {
			throw new ErrorMessage(ErrorMessage.ERR_INVALID_PARA, objName + "不能为空!");
		}
	}

	public static void assertNotNull(Object obj, String errorMessage) throws ErrorMessage {
		if (obj == null) {
			throw new ErrorMessage(ErrorMessage.ERR_INTERNAL_PROCESS, errorMessage);
		}
	}

	public static boolean isValidMobile(String mobile) {
		if (StringUtils.isEmpty(mobile)) {
			return false;
		} else {
			if (mobile == null || mobile.trim().length() == 0) {
				return false;
			}
		}
		// matches() needs the whole string: a 1 plus ten digits, eleven in all, with no
		// surrounding spaces.
		return cellphonePattern.matcher(mobile).matches();
	}

	public static boolean isValidPassword(String password) {
		if (StringUtils.isEmpty(password) || password.length() < PASSWORD_MIN_LENGTH) {
			return false;
		}
		return passwordPattern.matcher(password).matches();
	}

	/**
	 * Weighted sum of the first 17 digits mod 11 picks the check character. A non-digit among
	 * those 17 makes the number invalid. Lower-case 'x' is accepted through toUpperCase.
	 */
	public static boolean isValidIdNum(String idNum) {
		if (idNum == null || idNum.length() != IdNumLen) {
			return false;
		}
		idNum = idNum.toUpperCase();
		int sum = 0;
		int mode = 0;
		for (int i = 0; i < IdNumLen - 1; i++) {
			if (!Character.isDigit(idNum.charAt(i))) {
				return false;
			}
			sum += Integer.parseInt(String.valueOf(idNum.charAt(i))) * IdNumWeight[i];
		}
		// Example: a weighted sum of 100 gives 100 % 11 = 1, so the last character must be '0'; a
		// remainder of 2 requires 'X'.
		mode = sum % 11;
		return IdNumValidate[mode] == idNum.charAt(IdNumLen - 1);
	}

	public static void assertValidIdNum(String idNum) throws ErrorMessage {
		if (!isValidIdNum(idNum)) {
			throw new ErrorMessage(ErrorMessage.ERR_INVALID_IDNUM, "idNum=" + idNum);
		}
	}

	public static void assertNotEmpty(String str) throws ErrorMessage {
		if (StringUtils.isEmpty(str)) {
			throw new ErrorMessage(ErrorMessage.ERR_INVALID_PARA, "参数不能为空");
		}
	}

	/**
	 * A call with exactly two strings resolves to assertNotEmpty(str, strName), so this overload
	 * is reached with three or more strings or an explicit array; a null or empty array also
	 * throws.
	 */
	public static void assertNotEmpty(String... strs) throws ErrorMessage {
		if (strs == null || strs.length == 0) {
			throw new ErrorMessage(ErrorMessage.ERR_INVALID_PARA);
		}
		for (String str : strs) {
			assertNotEmpty(str);
		}
	}

	public static void assertNotEmpty(String str, String strName) throws ErrorMessage {
		if (StringUtils.isEmpty(str)) {
			throw new ErrorMessage(ErrorMessage.ERR_INVALID_PARA, strName + "不能为空");
		}
	}

	public static void assertNotEmpty(Collection<?> collection) throws ErrorMessage {
		if (collection == null || collection.size() == 0) {
			throw new ErrorMessage(ErrorMessage.ERR_INVALID_PARA);
		}
	}

	public static void assertValidMobile(String mobile) throws ErrorMessage {
		if (!isValidMobile(mobile)) {
			throw new ErrorMessage(ErrorMessage.ERR_INVALID_MOBILE);
		}
	}

	public static void assertAccessIsUser(Long userId) throws ErrorMessage {
		if (userId == null) {
			throw new ErrorMessage("请使用用户Token访问");
		}
	}

	public static void assertAccessIsUser(BaseAccountBean user) throws ErrorMessage {
		assertAccessIsUser(user == null ? null : user.getId());
	}

	public static boolean isValidVehicleNumber(String number) {
		if (StringUtils.isEmpty(number)) {
			return false;
		} else {
			if (number == null || number.trim().length() == 0) {
				return false;
			}
		}
		return vehicleNumberPattern.matcher(number).matches();
	}

	public static boolean isValidUrl(String url) {
		if (StringUtils.isEmpty(url)) {
			return false;
		}
		return urlPattern.matcher(url).matches();
	}

	public static boolean isValidUnifiedSocialCreditCode(String code) {
		if (StringUtils.isEmpty(code)) {
			return false;
		}
		if (!unifiedSocialCreditCodePattern.matcher(code).matches()) {
			return false;
		}
		int[] uniCodeVals = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24,
				25, 26, 27, 28, 29, 30 };
		int[] uniCodeWeights = { 1, 3, 9, 27, 19, 26, 16, 17, 20, 29, 25, 13, 8, 24, 10, 30, 28 };
		int calcValue = 0;
		// Each of the first 17 characters is mapped to its position in uniCodes (0 to 30),
		// multiplied by its weight and added to the sum.
		for (int i = 0; i < code.length() - 1; i++) {
			int index = uniCodes.indexOf(code.substring(i, i + 1));
			if (index == -1) {
				return false;
			}
			int codeValue = uniCodeVals[index];
			int codeWeight = uniCodeWeights[i];
			int multValue = codeValue * codeWeight;
			calcValue += multValue;
		}
		// The check value is 31 minus the sum mod 31, with remainder 0 giving 0: a sum of 100
		// leaves 7, so the last character must map to 24, which is 'Q' in uniCodes.
		int modValue = calcValue % 31;
		if (modValue == 0) {
			calcValue = 0;
		} else if (modValue == 1) {
			calcValue = 30;
		} else {
			calcValue = 31 - modValue;
		}
		int validateIndex = uniCodes.indexOf(code.substring(code.length() - 1));
		if (validateIndex == -1) {
			return false;
		}
		int validateValue = uniCodeVals[validateIndex];
		if (validateValue != calcValue) {
			return false;
		}
		return true;
	}
}
