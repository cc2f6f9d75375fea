package com.example.mi_oauth_kit

import com.xiaomi.account.openauth.AuthorizeActivity

/** The sign-in screen that MiOauthKitPlugin hands to the Xiaomi account sign-in. */
class CustomizedAuthorizedActivity : AuthorizeActivity()
