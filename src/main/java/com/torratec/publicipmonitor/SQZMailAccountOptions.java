/*
 * SMTP account settings that SQZMail reads: host, port, SSL mode as one of three constants, sender
 * address and login credentials.
 */
package com.torratec.publicipmonitor;

/**
 * SQZ MailClient library
 *
 * SMTP发件帐号配置: 服务器、端口、SSL类型、发件人、登录帐号和密码。
 */
public class SQZMailAccountOptions {

    static final int SSLTYPE_DISABLED = 0;//关闭SSL
    static final int SSLTYPE_SSLTLS = 1;//开启SSL
    static final int SSLTYPE_STARTTLS = 2;//开启STARTTLS

    String strHostName;
    int iPort;
    /**
     * Expected to be one of the SSLTYPE constants; any other value gets no encryption settings.
     */
    int iSSLType;
    String strSendFrom;
    String strLoginID;
    String strLoginPassword;

}
