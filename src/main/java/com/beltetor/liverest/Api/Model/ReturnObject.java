package com.beltetor.liverest.Api.Model;

import androidx.annotation.Keep;

import serialization.JsonField;

/**
 * Generic envelope; the payload sits under key "r" and may be null.
 */
@Keep
public class ReturnObject<T> {
    @JsonField("r")
    public T Return;
}
