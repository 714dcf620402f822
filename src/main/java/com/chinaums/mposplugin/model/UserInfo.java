package com.chinaums.mposplugin.model;

/**
 * 用户信息
 */
public class UserInfo {
    /**
     * Plain holder of user profile fields. Every value, including times, counts and flags, is an
     * unparsed string, and nothing here is validated.
     */
    public String loginGreeting; //登陆问候语
    public String loginName;//;	登陆名称
    public String instNo;//;		所属机构
    public String departNo;//;		部门编号
    public String bankId;//;		银行编号
    public String accountNo;//;	银行帐号
    public String userSource;//;	用户来源
    public String cardNo;//;		身份证编号
    public String userType;//;		用户类型
    public String dcType;//;		借贷类型 借记卡(d) 信用卡(c) 身份证(i)
    public String userStat;//;		用户状态
    public String activeTime;//;	激活时间
    public String regTime; //注册时间
    public String regIp;//;		注册IP地址
    public String lstSuccTime;//;	最近登陆成功时间
    public String lstSuccIp;//;	最近登陆成功的IP
    public String lstFailTime;//	最近登陆失败时间
    public String lstFailIp;//;	最近登陆失败的IP
    public String accountStat;//	银行帐户状态
    public String failCount;//;	登陆失败的次数
    public String emailLoginStat;
    public String mobileLoginStat;
    public String identityValidStat;
    public String mobileValidStat;
    public String emailValidStat;
    public String nameLoginStat;
    public String realName;//	真实姓名
    public String gender; //性别
    public String certType; //证件类型
    public String certNo;	//证件号码
    public String bornDate;//;		出生日期
    public String email;//;		电子邮件
    public String mobile;//;		手机号码
    public String zip;//;			邮政编码
    public String address; //		 	地址
    public String usrsysid;
    /**
     * state and province each have a matching code field; this class does not keep the two pairs
     * in sync.
     */
    public String state; //所在省
    public String stateCode; //所在省ID
    public String city; //所在市
    public String cityCode; //所在市ID
    public String district; //所在地区
    public String districtCode; //所在地区ID
    public String nickname; //昵称
    public String prop1;
    public String name;
    public String bankName;//	公司名称
    public String province;// 	所属省
    public String provinceCode; //所属省ID

}
