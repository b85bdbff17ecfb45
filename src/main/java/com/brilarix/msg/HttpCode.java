package com.brilarix.msg;

/**
 * Enumerate all Http output status code.
 */
public class HttpCode {

    /**
     * The first group reuses standard HTTP status numbers; codes from 1000 up are
     * application-level results. Those skip 1005 and 1009, and GENERAL_FAIL (1000) is declared
     * after 1012, so the list is not in numeric order.
     */
    public static final int LOGIN_PWD_ERR = 401;
    public static final int USER_NOT_EXIST = 404;
    public static final int USER_EXIST = 405;
    public static final int SUCCESS = 200;
    public static final int SYSTEM_ERROR = 500;
    /**
     * Matches HTTP 400 Bad Request.
     */
    public final static int ERROR_REQUEST = 400;

	/**
	 * user authorization failed
	 */
	public static final int AUTH_FAIL = 1001;

	/**
	 * E-mail register failed
	 */
	public static final int MAILBOX_OCCUPIED = 1002;

	/**
	 * Mobile phone register failed
	 */
	public static final int MOBILE_OCCUPIED = 1003;

	/**
	 * Verification code already exists
	 */
	public static final int VERIFYCODE_EXIST = 1004;

	/**
	 * Verification code expired
	 */
	public static final int VERIFYCODE_EXPIRED = 1006;

	/**
	 * User is being screened
	 */
	public static final int BE_SCREENED = 1007;

	/**
	 * Push message register failed
	 */
	public static final int PUSH_MESSAGE_FAIL = 1008;
	
	/**
	 * Blocked account
	 */
	public static final int BLOCKED_ACCOUNT = 1010;

    
    
	/**
	 * Blocked device
	 */
	public static final int BLOCKED_DEVICE = 1011;
	
	/**
	 * Login forbidden
	 */
	public static final int FORBIDDEN_LOGIN = 1012;	

	/**
	 * General operation failed
	 */
	public static final int GENERAL_FAIL = 1000;

	/**
	 * Password change attempts reached the maximum
	 */
	public static final int CHANGE_PWD_REACH_MAX = 1021;
	
	/**
	 * The app version is too low.
	 */
	public static final int VERSION_LOW = 1022;
	
	
	/**
	 * Only VIP is allowed to operate this function.
	 */
	public static final int ERR_NON_VIP = 1100;
	
	/**
	 * The information completeness rate is insufficient.
	 */
	public static final int ERR_INFO_RATE = 1101;
	
	/**
	 * The head portrait is not up to standard.
	 */
	public static final int NONE_HEAD_PHOTO = 1102;
	
	/**
	 * The status is not correct.
	 */
	public static final int ERROR_STATUS = 1103;
	
	/**
	 * Incentive money is required for matchmaking
	 */
	public static final int IB_NEEDED = 1104;

	/**
	 * The information completeness rate is too low
	 */
	public static final int LOW_INFO_RATE = 1105;

	/**
	 * There is a matchmaking meeting in progress
	 */
	public static final int APPOINT_ONGOING = 1106;

	/**
	 * No conversation capabilities
	 */
	public static final int NO_CHAT_CAPABILITY = 1107;

}
