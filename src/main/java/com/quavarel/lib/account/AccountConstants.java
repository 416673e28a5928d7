/*
 * Declares a single shared string constant used as the key for the user account.
 */
package com.quavarel.lib.account;

public class AccountConstants {
    /**
     * 用户账号
     */
    public static final String USER_ACCOUNT = "user_account";
}
