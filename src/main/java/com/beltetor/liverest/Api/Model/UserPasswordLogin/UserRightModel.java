package com.beltetor.liverest.Api.Model.UserPasswordLogin;

import androidx.annotation.Keep;

@Keep
public class UserRightModel {
    /**
     * These fields carry no JsonField keys, unlike the Api models.
     */
    public String Name;
    public boolean UserRight;
}
