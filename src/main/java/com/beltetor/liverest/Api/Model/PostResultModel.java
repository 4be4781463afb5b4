/*
 * Result of posting a POS record: a status byte, the returned entity and error text, each with a
 * default.
 */
package com.beltetor.liverest.Api.Model;

import androidx.annotation.Keep;

import com.beltetor.liverest.database.model.entities.Erp_Pos;

@Keep
public class PostResultModel {

    public byte Status = 0;

    public Erp_Pos PosModel = null;

    public String ErrorMessage = "";

}
