/*
 * Login request body that carries only the password, empty until set.
 */
package com.beltetor.liverest.Api.Model.UserPasswordLogin;

import androidx.annotation.Keep;

@Keep
public class PasswordLogin {
    public String Password = "";
}
