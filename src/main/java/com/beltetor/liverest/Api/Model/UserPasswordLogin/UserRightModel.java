package com.beltetor.liverest.Api.Model.UserPasswordLogin;

import androidx.annotation.Keep;

@Keep
public class UserRightModel {
    /**
     * These fields carry no SerializedName keys, unlike the Api models.
     */
    public String Name;
    public boolean UserRight;
}
