// Stand-in for the Xiaomi account sign-in SDK's failure of a sign-in.
package com.xiaomi.account.openauth;

public class XMAuthericationException extends Exception {}
