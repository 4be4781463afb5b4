/*
 * Printer code and name pair, listed inside a session reply.
 */
package com.beltetor.liverest.Api.Model.UserPasswordLogin;

import androidx.annotation.Keep;

@Keep
public class PrinterModel {
    public String PrinterCode;
    public String PrinterName;
}
