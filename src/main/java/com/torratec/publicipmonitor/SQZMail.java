/*
 * Wraps JavaMail SMTP sending, and supplies its own login by extending Authenticator. The
 * constructor turns SQZMailAccountOptions into session properties and registers MIME content
 * handlers. startSend builds the message from SQZMailSendOptions and gets the SMTP transport.
 * connectServer, sendData and closeConnection then use that transport, so they must run after
 * startSend and in that order, because only startSend sets mTransport. The multipart body and its
 * first body part are created once per instance, and startSend and addAttachment both add to them.
 */
package com.torratec.publicipmonitor;

import java.io.File;
import java.util.Date;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.activation.CommandMap;
import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.activation.MailcapCommandMap;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * SQZ MailClient library
 *
 * 文件功能概述:
 * 本Java文件SQZMail.java是Android平台使用JavaMail SMTP相关API的封装。
 * 标准使用步骤:
 * 1 new SQZMail(帐号配置) 初始化;
 * 2 startSend 生成邮件内容;
 * 3 connectServer 连接邮件服务器;
 * 4 sendData 发送邮件;
 * 5 closeConnection 关闭连接.
 */
public class SQZMail extends Authenticator {

    SQZMailAccountOptions msqzMailAccountOptions = null;
    Multipart mMultipart = null;
    BodyPart mBodyPart = null;
    Transport mTransport = null;
    InternetAddress marrayInternetAddress[] = null;
    SQZMailSendOptions msqzMailSendOptions = null;
    Properties mProperties = null;
    Session mSession = null;
    MimeMessage mMimeMessage = null;

    public  SQZMail(SQZMailAccountOptions adMailAccountOptions)
    {
        msqzMailAccountOptions = adMailAccountOptions;
        mMultipart = new MimeMultipart();
        mBodyPart = new MimeBodyPart();

        //注册邮件内容类型的处理器
        MailcapCommandMap mc = (MailcapCommandMap) CommandMap.getDefaultCommandMap();
        // Maps each MIME type to the handler class that writes it, so DataHandler can serialize
        // text, multipart and message parts. setDefaultCommandMap installs the map for the whole
        // process, so every construction registers the same entries again.
        mc.addMailcap("text/html;; x-java-content-handler=com.sun.mail.handlers.text_html");
        mc.addMailcap("text/xml;; x-java-content-handler=com.sun.mail.handlers.text_xml");
        mc.addMailcap("text/plain;; x-java-content-handler=com.sun.mail.handlers.text_plain");
        mc.addMailcap("multipart/*;; x-java-content-handler=com.sun.mail.handlers.multipart_mixed");
        mc.addMailcap("message/rfc822;; x-java-content-handler=com.sun.mail.handlers.message_rfc822");
        CommandMap.setDefaultCommandMap(mc);

        mProperties = new Properties();
        // JavaMail reads these values with getProperty, which ignores values that aren't Strings,
        // so the port is converted to text. The socket factory uses the same port as SMTP.
        mProperties.put("mail.smtp.host", msqzMailAccountOptions.strHostName);
        mProperties.put("mail.smtp.port", String.valueOf(msqzMailAccountOptions.iPort));
        mProperties.put("mail.smtp.socketFactory.port", String.valueOf(msqzMailAccountOptions.iPort));
        // With auth enabled, the Session asks getPasswordAuthentication for the login.
        mProperties.put("mail.smtp.auth", "true");

        // SSLTYPE_SSLTLS makes the socket TLS from the first byte, while SSLTYPE_STARTTLS connects
        // in plain text and then upgrades. Any value other than the three constants matches no
        // case and behaves like SSLTYPE_DISABLED.
        switch (msqzMailAccountOptions.iSSLType) {
            case SQZMailAccountOptions.SSLTYPE_DISABLED:
                //关闭SSL
                break;
            case SQZMailAccountOptions.SSLTYPE_SSLTLS:
                //开启SSL
                mProperties.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
                break;
            case SQZMailAccountOptions.SSLTYPE_STARTTLS:
                //开启STARTTLS
                mProperties.put("mail.smtp.starttls.enable", "true");
                break;
        }

        // With fallback off, a failed connect through the configured socket factory is not retried
        // over a plain socket.
        mProperties.put("mail.smtp.socketFactory.fallback", "false");

        // All three timeouts are 10 * 1000 = 10000 milliseconds.
        mProperties.setProperty("mail.smtp.connectionpooltimeout", String.format("%d", 10 * 1000));
        mProperties.setProperty("mail.smtp.connectiontimeout", String.format("%d", 10 * 1000));
        mProperties.setProperty("mail.smtp.timeout", String.format("%d", 10 * 1000));

    }


    /*************************************************************************
     *
     * 方法名称:
     * startSend
     * 功能描述:
     * 生成邮件主体对象：设置收件人、标题、附件、发件人、发件时间、配置信息等.
     *
     * 入口参数:
     * SQZMailSendOptions adMailSendOptions
     *
     * 出口参数:
     * 无
     *
     *************************************************************************/
    public void startSend(SQZMailSendOptions adMailSendOptions) throws Exception {

        String sendto = adMailSendOptions.strSendTo;
        Pattern pattern = Pattern.compile("[\\w[.-]]+@[\\w[.-]]+\\.[\\w]+");
        Matcher matcherS = pattern.matcher(sendto);
        int count = 0;

        // The first pass only counts matches to size the array; the second pass uses a fresh
        // matcher so the scan starts over from the beginning.
        while (matcherS.find()) {
            count++;
        }

        String sendtoAddres[] = new String[count];

        Matcher matcherH = pattern.matcher(sendto);
        int indexS = 0;
        while (matcherH.find()) {
            sendtoAddres[indexS] = matcherH.group();
            indexS++;
        }

        //生成邮件主体对象：设置收件人、标题、附件、发件人、发件时间、配置信息等
        msqzMailSendOptions = adMailSendOptions;

        //创建会话session
        mSession = Session.getInstance(mProperties, this);

        //创建邮件实体mailText
        mMimeMessage = new MimeMessage(mSession);
        // The session was created with this object as its Authenticator. The From address comes
        // from the account options, not from the send options.
        mMimeMessage.setFrom(new InternetAddress(msqzMailAccountOptions.strSendFrom));

        // If strSendTo holds no address-shaped text, the recipient array is empty.
        InternetAddress[] address = new InternetAddress[sendtoAddres.length];
        for (int i = 0; i < sendtoAddres.length; i++) {
            address[i] = new InternetAddress(sendtoAddres[i]);
        }
        mMimeMessage.setRecipients(MimeMessage.RecipientType.TO, address);

        //标题subject
        mMimeMessage.setSubject(msqzMailSendOptions.strSubject);
        mMimeMessage.setSentDate(new Date());

        mBodyPart.setText(msqzMailSendOptions.strContents);
        // mMultipart is created in the constructor and only ever appended to, so parts added by
        // earlier startSend or addAttachment calls stay in the message.
        mMultipart.addBodyPart(mBodyPart);

        //构造附件关键部分：获取附件列表中的附件，添加到MimeBodyPart对象中
        for (int i = 0; i < adMailSendOptions.arrayAttachments.size(); i++) {
            BodyPart messageBodyPart = new MimeBodyPart();
            String strFilename = adMailSendOptions.arrayAttachments.get(i);

            // The part's displayed file name is the last segment of the trimmed path, e.g. "
            // /sdcard/log.txt" gives log.txt.
            File file = new File(strFilename.trim());
            FileDataSource fds = new FileDataSource(strFilename);
            messageBodyPart.setDataHandler(new DataHandler(fds));
            messageBodyPart.setFileName(file.getName());
            mMultipart.addBodyPart(messageBodyPart);
        }

        //将附件添加到邮件主体中
        mMimeMessage.setContent(mMultipart);
        // saveChanges updates the message headers to match the content set above; the transport
        // obtained next is not connected until connectServer runs.
        mMimeMessage.saveChanges();

        //协议mailprotocol
        mTransport = mSession.getTransport("smtp");
    }

    /***************************************************************************************
     *
     * 方法名称:
     * connectServer
     *
     * 功能描述:
     * 连接邮件服务器
     *
     * 入口参数:
     * 无
     *
     * 出口参数:
     * 无
     *
     ***************************************************************************************/
    public void connectServer() throws Exception {

        //connect服务器
        //帐号username
        //密码password
        mTransport.connect(msqzMailAccountOptions.strHostName, msqzMailAccountOptions.strLoginID, msqzMailAccountOptions.strLoginPassword);
    }

    /*************************************************************************
     *
     * 方法名称:
     * sendData
     *
     * 功能描述:
     * 发送邮件
     *
     * 入口参数:
     * 无
     *
     * 出口参数:
     * 无
     *
     **************************************************************************/
    public void sendData() throws Exception {

        //获取所有收件人。把邮件发送到所有地址（收件人+抄送人+密送人）
        //发送mailtext和收件人列表
        mTransport.sendMessage(mMimeMessage, mMimeMessage.getAllRecipients());
    }

    /**********************************************************************************
     *
     * 方法名称:
     * closeConnection
     *
     * 功能描述:
     * 关闭连接服务器
     *
     * 入口参数:
     * 无
     *
     * 出口参数:
     * 无
     *
     *********************************************************************************/
    public void closeConnection() throws Exception {

        //对象关闭
        mTransport.close();
    }


    /**********************************************************************************
     *
     * 方法名称:
     * addAttachment
     *
     * 功能描述:
     * 添加邮件附件
     *
     * 入口参数:
     * 附件文件名
     *
     * 出口参数:
     * 无
     *
     *********************************************************************************/
    public void addAttachment(String filename) throws Exception {
        // Unlike in startSend, the part's file name is the path exactly as passed, and the part
        // goes into the same multipart.
        BodyPart bp = new MimeBodyPart();
        FileDataSource fileds = new FileDataSource(filename);
        bp.setDataHandler(new DataHandler(fileds));
        bp.setFileName(filename);
        mMultipart.addBodyPart(bp);
    }

    /**
     * Called by the Session because mail.smtp.auth is true; it returns the login ID and password
     * from the account options.
     */
    @Override
    public PasswordAuthentication getPasswordAuthentication() {
        return new PasswordAuthentication(msqzMailAccountOptions.strLoginID, msqzMailAccountOptions.strLoginPassword);
    }

}
