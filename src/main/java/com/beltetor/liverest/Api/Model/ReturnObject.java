/*
 * Generic wrapper that reads a reply whose payload sits under the key r.
 */
package com.beltetor.liverest.Api.Model;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public class ReturnObject<T> {
    @SerializedName("r")
    public T Return;
}
