/*
 * Session returned after password login: company, department, employee and user identity, module
 * flags, and lists of rights and printers. With no SerializedName keys, Gson binds JSON keys to
 * these field names as written.
 */
package com.beltetor.liverest.Api.Model.UserPasswordLogin;

import androidx.annotation.Keep;

import java.util.List;
import java.util.UUID;

@Keep
public class SessionModel {
    public int CompanyId;
    public int DepartmentId;
    public long EmployeeId;
    public int RecId;
    public String CompanyType;
    public UUID SessionId;
    public String EntryCode;
    public boolean HasAgile;
    public boolean HasPos;
    public String EmployeeCode;
    public String EmployeeName;
    public String Password;
    public String UserCode;
    public String UserName;
    public List<UserRightModel> UserRightList;
    public List<PrinterModel> PrinterList;
}
